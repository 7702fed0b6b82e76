/*
 * Turns the forum's HTML pages into model lists (Topic, Reply, PMessage, History) using
 * precompiled DOTALL regexes, and reads an RSS feed into Flash items with the DOM parser. It also
 * fetches pages with up to three attempts, posts the login form and pulls the session cookies out
 * of its reply, and converts user-typed bracket tags into escaped HTML for posting. A static
 * initializer loads four embedded X.509 certificates into public fields and builds the shared
 * TrustManagerFactory tmf; verifyCert depends on the public keys it stores. urlEncode produces the
 * single-byte percent escapes that match the windows-1255 decoding getPage uses by default.
 */
package adam.bhol.util;

import adam.bhol.BHOLApplication;
import adam.bhol.R;
import adam.bhol.model.Flash;
import adam.bhol.model.ForumRequest;
import adam.bhol.model.History;
import adam.bhol.model.PMessage;
import adam.bhol.model.Reply;
import adam.bhol.model.Topic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static. Each parser makes its own Matcher from a shared compiled Pattern, so
 * parsers keep no state between calls apart from the static fields.
 */
public class BholUtil {

	/**
	 * Group 2 is the query text after the cat_id digits, and group 6 is the rest of the cell.
	 * parseForums takes the forum number as group 2 from index 10, so a group 2 such as
	 * "&forum_id=37" gives 37.
	 */
	static String forumsRegex = "class=.fnames. href=.([f|c].*?)\\.asp\\?cat_id=\\d*(.*?).>(<strong>)?(.*?)(</strong>)?</a>(.*?)</td>";

	/**
	 * forbidden, forbidden2 and forbidden3 are read in parallel by index, so all three must keep
	 * the same length and order. Each entry is inserted into a regex after "(?i)", so an entry
	 * with regex metacharacters would change what matches. Entries are applied in array order, so
	 * "exec" has already split any "execute" before the "execute" entry is tried; the same happens
	 * with "sys" and "char".
	 */
	public final static String[] forbidden = { "begin", "cast", "create",
			"declare", "delete", "drop", "end", "exec", "execute", "fetch",
			"insert", "Kill", "open", "select", "sys", "update", "onload",
			"script", "redirect", "from", "where", "split", "shift", "string",
			"sleep", "sysobjects", "syscolumns", "--", "@@", "char", "nchar",
			"varchar", "nvarchar", "exe", "vbs", "cgi", "java" };

	/**
	 * Each entry is the matching forbidden word with an empty <b></b> inside it, so the text
	 * renders unchanged in HTML but the raw word no longer appears. The replacement keeps this
	 * fixed case, so "SELECT" in a message becomes "sel<b></b>ect".
	 */
	public final static String[] forbidden2 = { "beg<b></b>in", "ca<b></b>st",
			"crea<b></b>te", "decl<b></b>are", "de<b></b>lete", "dr<b></b>op",
			"e<b></b>nd", "ex<b></b>ec", "ex<b></b>ecute", "fe<b></b>tch",
			"in<b></b>sert", "Ki<b></b>ll", "op<b></b>en", "sel<b></b>ect",
			"s<b></b>ys", "upd<b></b>ate", "onl<b></b>oad", "scr<b></b>ipt",
			"redi<b></b>rect", "fr<b></b>om", "wh<b></b>ere", "spl<b></b>it",
			"sh<b></b>ift", "st<b></b>ring", "sle<b></b>ep",
			"s<b></b>ysobjects", "s<b></b>yscolumns", "-<b></b>-<b></b>",
			"@<b></b>@<b></b>", "c<b></b>har", "nc<b></b>har", "varc<b></b>har",
			"nvarc<b></b>har", "e<b></b>xe", "v<b></b>bs", "c<b></b>gi",
			"ja<b></b>va" };

	/**
	 * Each entry is the matching forbidden word with some characters written as percent escapes,
	 * so URL-decoding it gives the word back. encodeForbidden uses it for text that will be sent
	 * URL-encoded.
	 */
	public final static String[] forbidden3 = { "b%65gin", "c%61st",
			"cr%65ate", "d%65clare", "d%65lete", "%64rop", "%65nd",
			"ex%65c", "ex%65cute", "f%65tch", "ins%65rt", "K%69ll",
			"op%65n", "s%65lect", "s%79s", "upd%61te", "onlo%61d",
			"scr%69pt", "r%65dir%65ct", "fr%6Fm", "wh%65re", "spl%69t",
			"sh%69ft", "str%69ng", "sl%65ep", "s%79sobjects",
			"s%79scolumns", "%2D%2D", "%40%40", "ch%61r", "nch%61r",
			"v%61rch%61r", "nv%61rch%61r", "ex%65", "v%62s", "%63gi",
			"j%61va" };

	/**
	 * getPage joins lines without separators, so DOTALL only matters for text that still contains
	 * line breaks.
	 */
	static Pattern forumsPattern = Pattern.compile(forumsRegex, Pattern.DOTALL);

	/**
	 * The index list below is one less than the Matcher group numbers. group(1) is the date,
	 * group(12) is the image name that marks pinned or locked rows, and group(14) is the optional
	 * avatar tail. Counts may contain commas, for example "1,234", so they are kept as strings,
	 * and the optional minus sign before the reply count is left outside the capture.
	 */
	static String forumRegex = "<span class=\"par2_sub\" style=\"white-space: nowrap;\">(.*?)</span>.*?usercard\\.asp\\?uid=(\\d*)\">(.*?)</a>.*?main_td2.{0,4}\"><span class=\"par2\">[\\-]?([\\d,]*)</span>.*?<span class=\"par2\">([\\d,]+)</span>.*?title=\"(.*?)\".*?usercard\\.asp\\?uid=(\\d*)\">(.*?)</a>.*?topic_id=(\\d*)&amp;whichpage=(\\d*)#R_(\\d*)\"><img.*?images/(.*?)\\.(gif|jpg)(.{120,150}src=\"images/atav)?";
	// 0=date, 1=uid, 2=text, 3=replies, 4=views, 5=lastdate, 6=lastuid,
	// 7=lasttext, 8=topicid, 9=pages, 10=lastid, 11=img, 12=gif, 13=avatar

	static Pattern forumPattern = Pattern.compile(forumRegex, Pattern.DOTALL);

	/**
	 * As with the forum regex, the listed indices are group numbers minus one. Each match runs
	 * from a poster's userid link through that post's right-aligned footer cell, and the post id
	 * comes from its R_ anchor.
	 */
	static String topicRegex = "\\?userid=(\\d*).*?menubar(\\d+)\\.addItem\\(\"1\", \"(.*?)\", .*?a name='R_(\\d*)'.*?8pt; color: gray'>(.*?)</td>.*?<b><u>(.*?)</u></b></font><br /><font size='2'><b></b></font><p><font size='2'>(.*?)</font><br /></p><br><br><table width=\"100.*?<td width='50%' align='right'>(.*?)</td>";
	// 0=uid, 1=menu, 2=text, 3=id, 4=date, 5=text2, 6=message, 7=footer

	static Pattern topicPattern = Pattern.compile(topicRegex, Pattern.DOTALL);

	/**
	 * Group 6 captures "topic" plus at most four more characters. parseInbox treats the exact
	 * value "topic_new" as the unread marker.
	 */
	static String messageRegex = "<span class='par2_sub'>(.*?)</span>.*?usercard\\.asp\\?uid=(\\d*)\">(.*?)</a>.*?msgid=(\\d*)\".*?>(.*?)</.*?(topic.{0,4})\\.gif";
	// 0=date, 1=uid, 2=text, 3=messageId, 4=subject , 5=new

	static Pattern messagePattern = Pattern.compile(messageRegex,
			Pattern.DOTALL);

	/**
	 * The lazy gap after "forum" keeps expanding until a digit run followed by a quote can match,
	 * so group 1 gets that whole digit run.
	 */
	static String historyRegex = "<a href='forum.*?(\\d*)'>(.*?)</a>.*?size='2'>(.*?)</td>.*?userid=(\\d*)'>(.*?)</a>.*?topic_id=(\\d*)'>.*?size='2'>(.*?)</a>";
	// 0=forumId, 1=forum, 2=date, 3=uid, 4=text, 5=topicid, 6=topic

	static Pattern historyPattern = Pattern.compile(historyRegex,
			Pattern.DOTALL);

	/**
	 * Captures date, link, title and author from each list item, in that order.
	 */
	static String flashRegex = "<li>.*?<time datetime=.*?>(.*?)</time>.*?<a href=.(.*?).>(.*?)</a>.*?<span class=.author.>(.*?)<";
	// 0=date, 1=href, 2=title, 3=author

	static Pattern flashPattern = Pattern.compile(flashRegex, Pattern.DOTALL);

	/**
	 * Takes the number in the last option before a closing select tag; getNumPages reads it as the
	 * page count.
	 */
	static String pagesRegex = ">\\s*(\\d+)</option>\\s*</select>";
	// 0=pages

	static Pattern pagePattern = Pattern.compile(pagesRegex);

	/**
	 * The id is the v parameter after "?" or "&", taken up to the next "&" or the end of input.
	 * For example, "watch?v=abc&t=5" gives "abc".
	 */
	static String youtubeRegex = "[\\?&]v=(.*?)($|&)";
	// 0=id

	static Pattern youtubePattern = Pattern.compile(youtubeRegex);

	static String youtubeRegex2 = "https://youtu.be/(.*)";
	// 0=id

	static Pattern youtubePattern2 = Pattern.compile(youtubeRegex2);

	/**
	 * Group 1 is the first table after the 200-wide cell. Group 2 runs from the right-aligned cell
	 * through the sixth closing table tag after it.
	 */
	static String usercardRegex = "<td width='200'.*?(<table cellspacing.*?</table>).*?<td class='width573' valign='top' align='right'>(.*?</table>.*?</table>.*?</table>.*?</table>.*?</table>.*?</table>)";
	// 0=avatar, 1=info

	static Pattern usercardPattern = Pattern.compile(usercardRegex,
			Pattern.DOTALL);

	static String usernameRegex = "<span style='font-size: 14pt; font-weight: bold'>(.*?)</span>";
	// 0=username

	static Pattern usernamePattern = Pattern.compile(usernameRegex);

	/**
	 * getUpload takes only the first image source on the page.
	 */
	static String uploadRegex = "<img src=\"(.*?)\"";
	// 0=url

	static Pattern uploadPattern = Pattern.compile(uploadRegex);

	/**
	 * Groups are msg_to, fname and the numeric fid, ending at a quote. findRequest passes them to
	 * ForumRequest in reverse order.
	 */
	static String requestRegex = "msgbox_post.asp\\?msg_to=(.*?)&toadmin=1&fname=(.*?)&fid=(\\d+)['\"]";
	// 0=uid, 1=group, 2=forumId

	static Pattern requestPattern = Pattern.compile(requestRegex);

	/**
	 * The lazy match runs from the first "HydeUser" to the first FID value with its digits and one
	 * terminating character, so any attributes between them are kept.
	 */
	static String cookieRegex = "HydeUser.*?FID=\\d+[;$]";

	static Pattern cookiePattern = Pattern.compile(cookieRegex);

	/**
	 * Matches the pool cookie up to and including the semicolon after its three dot-separated
	 * numbers.
	 */
	static String cookieRegex2 = "BIGip.*?pool=\\d+\\.\\d+\\.\\d+;";

	static Pattern cookiePattern2 = Pattern.compile(cookieRegex2);

	/**
	 * getArticleTitle trims the captured text that follows the mainTitle marker.
	 */
	static String articleTitleRegex = "mainTitle.*?>(.*?)<";

	static Pattern articleTitlePattern = Pattern.compile(articleTitleRegex,
			Pattern.DOTALL);

	/**
	 * Captures the value attribute of the topic_title field, as used by getTopicTitle.
	 */
	static String topicTitleRegex = "name=.topic_title.*?value=.(.*?). />";

	static Pattern topicTitlePattern = Pattern.compile(topicTitleRegex);

	/**
	 * Uses an English locale so month abbreviations parse on any device. parseArticles first
	 * removes a five-character prefix, such as a three-letter weekday with a comma and a space.
	 */
	private static DateFormat dateParser = new SimpleDateFormat(
			"dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	/**
	 * Uses the device default locale; the output is day/month/two-digit year with hours and
	 * minutes.
	 */
	private static DateFormat dateFormatter = new SimpleDateFormat(
			"dd/MM/yy HH:mm");

	/**
	 * These certificate and key fields are set once by the static initializer below. If any step
	 * there throws, the exception is discarded, and every field assigned after that point stays
	 * null.
	 */
	public static X509Certificate caCert;
	public static PublicKey caCertKey;
    public static X509Certificate comodoCert;
    public static PublicKey comodoKey;
	public static X509Certificate netsparkCert;
	public static PublicKey netsparkKey;
	public static X509Certificate gtsR1Cert;
	public static PublicKey gtsR1Key;

    /**
     * Initialized from a keystore that holds exactly the four embedded certificates, under the
     * aliases caCert to caCert4.
     */
    public static TrustManagerFactory tmf;
	static {
	    // Each certificate goes through the same steps: PEM text, then bytes, then an
	    // X509Certificate, then its public key. The keystore can be built only after all four
	    // exist.
	    try {
            

				//Sectigo
				String ca = 
					"-----BEGIN CERTIFICATE-----\n"+
					"MIIGEzCCA/ugAwIBAgIQfVtRJrR2uhHbdBYLvFMNpzANBgkqhkiG9w0BAQwFADCB\n" +
					"iDELMAkGA1UEBhMCVVMxEzARBgNVBAgTCk5ldyBKZXJzZXkxFDASBgNVBAcTC0pl\n" +
					"cnNleSBDaXR5MR4wHAYDVQQKExVUaGUgVVNFUlRSVVNUIE5ldHdvcmsxLjAsBgNV\n" +
					"BAMTJVVTRVJUcnVzdCBSU0EgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTgx\n" +
					"MTAyMDAwMDAwWhcNMzAxMjMxMjM1OTU5WjCBjzELMAkGA1UEBhMCR0IxGzAZBgNV\n" +
					"BAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEYMBYGA1UE\n" +
					"ChMPU2VjdGlnbyBMaW1pdGVkMTcwNQYDVQQDEy5TZWN0aWdvIFJTQSBEb21haW4g\n" +
					"VmFsaWRhdGlvbiBTZWN1cmUgU2VydmVyIENBMIIBIjANBgkqhkiG9w0BAQEFAAOC\n" +
					"AQ8AMIIBCgKCAQEA1nMz1tc8INAA0hdFuNY+B6I/x0HuMjDJsGz99J/LEpgPLT+N\n" +
					"TQEMgg8Xf2Iu6bhIefsWg06t1zIlk7cHv7lQP6lMw0Aq6Tn/2YHKHxYyQdqAJrkj\n" +
					"eocgHuP/IJo8lURvh3UGkEC0MpMWCRAIIz7S3YcPb11RFGoKacVPAXJpz9OTTG0E\n" +
					"oKMbgn6xmrntxZ7FN3ifmgg0+1YuWMQJDgZkW7w33PGfKGioVrCSo1yfu4iYCBsk\n" +
					"Haswha6vsC6eep3BwEIc4gLw6uBK0u+QDrTBQBbwb4VCSmT3pDCg/r8uoydajotY\n" +
					"uK3DGReEY+1vVv2Dy2A0xHS+5p3b4eTlygxfFQIDAQABo4IBbjCCAWowHwYDVR0j\n" +
					"BBgwFoAUU3m/WqorSs9UgOHYm8Cd8rIDZsswHQYDVR0OBBYEFI2MXsRUrYrhd+mb\n" +
					"+ZsF4bgBjWHhMA4GA1UdDwEB/wQEAwIBhjASBgNVHRMBAf8ECDAGAQH/AgEAMB0G\n" +
					"A1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjAbBgNVHSAEFDASMAYGBFUdIAAw\n" +
					"CAYGZ4EMAQIBMFAGA1UdHwRJMEcwRaBDoEGGP2h0dHA6Ly9jcmwudXNlcnRydXN0\n" +
					"LmNvbS9VU0VSVHJ1c3RSU0FDZXJ0aWZpY2F0aW9uQXV0aG9yaXR5LmNybDB2Bggr\n" +
					"BgEFBQcBAQRqMGgwPwYIKwYBBQUHMAKGM2h0dHA6Ly9jcnQudXNlcnRydXN0LmNv\n" +
					"bS9VU0VSVHJ1c3RSU0FBZGRUcnVzdENBLmNydDAlBggrBgEFBQcwAYYZaHR0cDov\n" +
					"L29jc3AudXNlcnRydXN0LmNvbTANBgkqhkiG9w0BAQwFAAOCAgEAMr9hvQ5Iw0/H\n" +
					"ukdN+Jx4GQHcEx2Ab/zDcLRSmjEzmldS+zGea6TvVKqJjUAXaPgREHzSyrHxVYbH\n" +
					"7rM2kYb2OVG/Rr8PoLq0935JxCo2F57kaDl6r5ROVm+yezu/Coa9zcV3HAO4OLGi\n" +
					"H19+24rcRki2aArPsrW04jTkZ6k4Zgle0rj8nSg6F0AnwnJOKf0hPHzPE/uWLMUx\n" +
					"RP0T7dWbqWlod3zu4f+k+TY4CFM5ooQ0nBnzvg6s1SQ36yOoeNDT5++SR2RiOSLv\n" +
					"xvcRviKFxmZEJCaOEDKNyJOuB56DPi/Z+fVGjmO+wea03KbNIaiGCpXZLoUmGv38\n" +
					"sbZXQm2V0TP2ORQGgkE49Y9Y3IBbpNV9lXj9p5v//cWoaasm56ekBYdbqbe4oyAL\n" +
					"l6lFhd2zi+WJN44pDfwGF/Y4QA5C5BIG+3vzxhFoYt/jmPQT2BVPi7Fp2RBgvGQq\n" +
					"6jG35LWjOhSbJuMLe/0CjraZwTiXWTb2qHSihrZe68Zk6s+go/lunrotEbaGmAhY\n" +
					"LcmsJWTyXnW0OMGuf1pGg+pRyrbxmRE1a6Vqe8YAsOf4vmSyrcjC8azjUeqkk+B5\n" +
					"yOGBQMkKW+ESPMFgKuOXwIlCypTPRpgSabuY0MLTDXJLR27lk8QyKGOHQ+SwMj4K\n" +
					"00u/I5sUKUErmgQfky3xxzlIPK1aEn8=\n" +
					"-----END CERTIFICATE-----";
				// CertificateFactory accepts PEM text between BEGIN and END markers; the text is
				// plain ASCII, so the default charset of getBytes does not change it.
				ByteArrayInputStream caInput= new ByteArrayInputStream(ca.getBytes());
				caCert =  (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(caInput);
				caCertKey = caCert.getPublicKey();
			

			

				//comodo
				String ca2 = 
					"-----BEGIN CERTIFICATE-----\n" +
					"MIIGCDCCA/CgAwIBAgIQKy5u6tl1NmwUim7bo3yMBzANBgkqhkiG9w0BAQwFADCB\n" +
					"hTELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4G\n" +
					"A1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxKzApBgNV\n" +
					"BAMTIkNPTU9ETyBSU0EgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTQwMjEy\n" +
					"MDAwMDAwWhcNMjkwMjExMjM1OTU5WjCBkDELMAkGA1UEBhMCR0IxGzAZBgNVBAgT\n" +
					"EkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMR\n" +
					"Q09NT0RPIENBIExpbWl0ZWQxNjA0BgNVBAMTLUNPTU9ETyBSU0EgRG9tYWluIFZh\n" +
					"bGlkYXRpb24gU2VjdXJlIFNlcnZlciBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEP\n" +
					"ADCCAQoCggEBAI7CAhnhoFmk6zg1jSz9AdDTScBkxwtiBUUWOqigwAwCfx3M28Sh\n" +
					"bXcDow+G+eMGnD4LgYqbSRutA776S9uMIO3Vzl5ljj4Nr0zCsLdFXlIvNN5IJGS0\n" +
					"Qa4Al/e+Z96e0HqnU4A7fK31llVvl0cKfIWLIpeNs4TgllfQcBhglo/uLQeTnaG6\n" +
					"ytHNe+nEKpooIZFNb5JPJaXyejXdJtxGpdCsWTWM/06RQ1A/WZMebFEh7lgUq/51\n" +
					"UHg+TLAchhP6a5i84DuUHoVS3AOTJBhuyydRReZw3iVDpA3hSqXttn7IzW3uLh0n\n" +
					"c13cRTCAquOyQQuvvUSH2rnlG51/ruWFgqUCAwEAAaOCAWUwggFhMB8GA1UdIwQY\n" +
					"MBaAFLuvfgI9+qbxPISOre44mOzZMjLUMB0GA1UdDgQWBBSQr2o6lFoL2JDqElZz\n" +
					"30O0Oija5zAOBgNVHQ8BAf8EBAMCAYYwEgYDVR0TAQH/BAgwBgEB/wIBADAdBgNV\n" +
					"HSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwGwYDVR0gBBQwEjAGBgRVHSAAMAgG\n" +
					"BmeBDAECATBMBgNVHR8ERTBDMEGgP6A9hjtodHRwOi8vY3JsLmNvbW9kb2NhLmNv\n" +
					"bS9DT01PRE9SU0FDZXJ0aWZpY2F0aW9uQXV0aG9yaXR5LmNybDBxBggrBgEFBQcB\n" +
					"AQRlMGMwOwYIKwYBBQUHMAKGL2h0dHA6Ly9jcnQuY29tb2RvY2EuY29tL0NPTU9E\n" +
					"T1JTQUFkZFRydXN0Q0EuY3J0MCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5jb21v\n" +
					"ZG9jYS5jb20wDQYJKoZIhvcNAQEMBQADggIBAE4rdk+SHGI2ibp3wScF9BzWRJ2p\n" +
					"mj6q1WZmAT7qSeaiNbz69t2Vjpk1mA42GHWx3d1Qcnyu3HeIzg/3kCDKo2cuH1Z/\n" +
					"e+FE6kKVxF0NAVBGFfKBiVlsit2M8RKhjTpCipj4SzR7JzsItG8kO3KdY3RYPBps\n" +
					"P0/HEZrIqPW1N+8QRcZs2eBelSaz662jue5/DJpmNXMyYE7l3YphLG5SEXdoltMY\n" +
					"dVEVABt0iN3hxzgEQyjpFv3ZBdRdRydg1vs4O2xyopT4Qhrf7W8GjEXCBgCq5Ojc\n" +
					"2bXhc3js9iPc0d1sjhqPpepUfJa3w/5Vjo1JXvxku88+vZbrac2/4EjxYoIQ5QxG\n" +
					"V/Iz2tDIY+3GH5QFlkoakdH368+PUq4NCNk+qKBR6cGHdNXJ93SrLlP7u3r7l+L4\n" +
					"HyaPs9Kg4DdbKDsx5Q5XLVq4rXmsXiBmGqW5prU5wfWYQ//u+aen/e7KJD2AFsQX\n" +
					"j4rBYKEMrltDR5FL1ZoXX/nUh8HCjLfn4g8wGTeGrODcQgPmlKidrv0PJFGUzpII\n" +
					"0fxQ8ANAe4hZ7Q7drNJ3gjTcBpUC2JD5Leo31Rpg0Gcg19hCC0Wvgmje3WYkN5Ap\n" +
					"lBlGGSW4gNfL1IYoakRwJiNiqZ+Gb7+6kHDSVneFeO/qJakXzlByjAA6quPbYzSf\n" +
					"+AZxAeKCINT+b72x\n" +
					"-----END CERTIFICATE-----";
				ByteArrayInputStream caInput2= new ByteArrayInputStream(ca2.getBytes());
				comodoCert =  (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(caInput2);
				comodoKey = comodoCert.getPublicKey();

				//netspark
				String ca3 = 
					"-----BEGIN CERTIFICATE-----\n" +
					"MIIGWjCCBEKgAwIBAgIJALdIQzPrsJTCMA0GCSqGSIb3DQEBDQUAMIGdMQswCQYD\n" +
					"VQQGEwJVUzERMA8GA1UECAwITmV3IFlvcmsxETAPBgNVBAcMCE5ldyBZb3JrMREw\n" +
					"DwYDVQQKDAhOZXRzcGFyazEVMBMGA1UECwwMTmV0c3BhcmsgUklNMRkwFwYDVQQD\n" +
					"DBB3d3cubmV0c3BhcmsuY29tMSMwIQYJKoZIhvcNAQkBFhRzdXBwb3J0QG5ldHNw\n" +
					"YXJrLmNvbTAeFw0xNjA3MTQxNDA2NTBaFw0zNjA3MDkxNDA2NTBaMIGdMQswCQYD\n" +
					"VQQGEwJVUzERMA8GA1UECAwITmV3IFlvcmsxETAPBgNVBAcMCE5ldyBZb3JrMREw\n" +
					"DwYDVQQKDAhOZXRzcGFyazEVMBMGA1UECwwMTmV0c3BhcmsgUklNMRkwFwYDVQQD\n" +
					"DBB3d3cubmV0c3BhcmsuY29tMSMwIQYJKoZIhvcNAQkBFhRzdXBwb3J0QG5ldHNw\n" +
					"YXJrLmNvbTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBALhZiRxaWomK\n" +
					"qBw+lzZdzRCn58YWfxmxy3wnjHAe3UYScvUFRzIxt7YfumDXgONvi2WXOkkvux1y\n" +
					"QI90uBaJz5+t1E991H8Ome1YuUxxnXpR2dx1lKy4c6JGwost49B0D0XcYwXjEuay\n" +
					"8JRaVy6bs7ICPSlSjPntpIthgW2iBLaGrQYBSN1tfav5TuvJEEIuI8O4b/qHiEOE\n" +
					"vLgyTnSus1kKhXO648f0lM3rb3xYn3pwDcctUmllp7jxZKb7KoaWdayixPvR1/XA\n" +
					"CHOk/QzzF1zbrdKryvdgPlphrGgg0VTousK75CMPXX/JBLYhDSXZuAKUXdbswSfn\n" +
					"Qx7D5o56F0sjlnsLzOgApu5kOcOgLNcviMtGx2YQ38Y5T7wN0QXD52pRK8fcAMLH\n" +
					"pFtDdO9H8wMl+V2/WwnNvmKeEtDA8gnP7jPpRuxgM0fQzjEbTo7TOGTV2N2lHJd6\n" +
					"XgojjV/5MTobEQaeEm1Xo/jbGDthi40A3jLaFX4exohAB7usFeBBu+4zqzBUB4Nb\n" +
					"Zjad9CpCWbw0tf9F0AwjQQ4w3Iq5moS8PLxXCOycQyPQiRq9TivQ17vqnJCYgsoD\n" +
					"ig5iPTGVFhQmg23Ky97VZLCy4jPl3MHLphLNPqllarIlAUeERKF3LvJ1bv4YcmCa\n" +
					"wfu1Fsj/6CC92WXvZ3wCBgxIiWvH9DFPAgMBAAGjgZowgZcwHQYDVR0OBBYEFB2d\n" +
					"xhWTlbBGApZDVsDGIn3FAy+lMB8GA1UdIwQYMBaAFB2dxhWTlbBGApZDVsDGIn3F\n" +
					"Ay+lMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgGGMDQGCCsGAQUFBwEB\n" +
					"BCgwJjAkBggrBgEFBQcwAYYYaHR0cDovL29jc3AubmV0c3BhcmsuY29tMA0GCSqG\n" +
					"SIb3DQEBDQUAA4ICAQA4fvr23j+Yb5WcPUcwt+Gle/4YO2qSMXFKv7vm4oLLwJKJ\n" +
					"V4yaQ7Ay1kUKPnb4WY/tcpq55NbV/mECYKzj76BRh1KMOCCQF1/sD+IH8PUbDYU8\n" +
					"q5zAg0CJLyfNgrL7yQfHrYd9uXWznIbdDvkjqCufsezGbjDypTVWYt8NZ6uTbdMX\n" +
					"JoDQhwsNKZzXdFoQpjKd/wXboo+ORzed+aTXNq2DPPJKSnRYAQrc4qPmFoTBkG0H\n" +
					"l3N8OBm7Ads6T3MvSmV8bkMxi83hTYrOSlCl2r859R89NJEo5HiBFXC8G6WC5OtR\n" +
					"BNZLwQHHkUGNmLsmqsDAvp5yosNkklejlAgKZcGbc1s0kYHGy8S9AGduKkbW2TyX\n" +
					"SODGg74JqSqGyRHVfoo+R8QtBn82d7+TxC6hyOlWGNwFvSi4//GJHBweBj4S/KDJ\n" +
					"n7lCY9A0q8HPBgtZRETwos+7Km1w//axdOW1gLAzmCxlO9l/BlT7o8YExnEbDh95\n" +
					"q37kY8OM7FN/5A+Yu+ZU95q8EDk2oNX7m4Ufj6dlrxkSSVgRyp5tpXikj8Xs632Z\n" +
					"8h4zrFpbjVoo6R0YO6DLMbHGbhTnwMvrj8I0lkkRA9bjUTO2FOpAC3Sgh+2jy5Q9\n" +
					"rQUkA1gzfIeAHmmYOwOWW8mMNohoOkUvy6UeY6veNmgSN42u/odiqjbZk3FDkQ==\n" +
					"-----END CERTIFICATE-----";
				ByteArrayInputStream caInput3= new ByteArrayInputStream(ca3.getBytes());
				netsparkCert =  (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(caInput3);
				netsparkKey = netsparkCert.getPublicKey();


				 //google trust service root R1
				 String ca4 = 
				 "-----BEGIN CERTIFICATE-----\n" +
				 "MIIFYjCCBEqgAwIBAgIQd70NbNs2+RrqIQ/E8FjTDTANBgkqhkiG9w0BAQsFADBX\n" +
				 "MQswCQYDVQQGEwJCRTEZMBcGA1UEChMQR2xvYmFsU2lnbiBudi1zYTEQMA4GA1UE\n" +
				 "CxMHUm9vdCBDQTEbMBkGA1UEAxMSR2xvYmFsU2lnbiBSb290IENBMB4XDTIwMDYx\n" +
				 "OTAwMDA0MloXDTI4MDEyODAwMDA0MlowRzELMAkGA1UEBhMCVVMxIjAgBgNVBAoT\n" +
				 "GUdvb2dsZSBUcnVzdCBTZXJ2aWNlcyBMTEMxFDASBgNVBAMTC0dUUyBSb290IFIx\n" +
				 "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAthECix7joXebO9y/lD63\n" +
				 "ladAPKH9gvl9MgaCcfb2jH/76Nu8ai6Xl6OMS/kr9rH5zoQdsfnFl97vufKj6bwS\n" +
				 "iV6nqlKr+CMny6SxnGPb15l+8Ape62im9MZaRw1NEDPjTrETo8gYbEvs/AmQ351k\n" +
				 "KSUjB6G00j0uYODP0gmHu81I8E3CwnqIiru6z1kZ1q+PsAewnjHxgsHA3y6mbWwZ\n" +
				 "DrXYfiYaRQM9sHmklCitD38m5agI/pboPGiUU+6DOogrFZYJsuB6jC511pzrp1Zk\n" +
				 "j5ZPaK49l8KEj8C8QMALXL32h7M1bKwYUH+E4EzNktMg6TO8UpmvMrUpsyUqtEj5\n" +
				 "cuHKZPfmghCN6J3Cioj6OGaK/GP5Afl4/Xtcd/p2h/rs37EOeZVXtL0m79YB0esW\n" +
				 "CruOC7XFxYpVq9Os6pFLKcwZpDIlTirxZUTQAs6qzkm06p98g7BAe+dDq6dso499\n" +
				 "iYH6TKX/1Y7DzkvgtdizjkXPdsDtQCv9Uw+wp9U7DbGKogPeMa3Md+pvez7W35Ei\n" +
				 "Eua++tgy/BBjFFFy3l3WFpO9KWgz7zpm7AeKJt8T11dleCfeXkkUAKIAf5qoIbap\n" +
				 "sZWwpbkNFhHax2xIPEDgfg1azVY80ZcFuctL7TlLnMQ/0lUTbiSw1nH69MG6zO0b\n" +
				 "9f6BQdgAmD06yK56mDcYBZUCAwEAAaOCATgwggE0MA4GA1UdDwEB/wQEAwIBhjAP\n" +
				 "BgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBTkrysmcRorSCeFL1JmLO/wiRNxPjAf\n" +
				 "BgNVHSMEGDAWgBRge2YaRQ2XyolQL30EzTSo//z9SzBgBggrBgEFBQcBAQRUMFIw\n" +
				 "JQYIKwYBBQUHMAGGGWh0dHA6Ly9vY3NwLnBraS5nb29nL2dzcjEwKQYIKwYBBQUH\n" +
				 "MAKGHWh0dHA6Ly9wa2kuZ29vZy9nc3IxL2dzcjEuY3J0MDIGA1UdHwQrMCkwJ6Al\n" +
				 "oCOGIWh0dHA6Ly9jcmwucGtpLmdvb2cvZ3NyMS9nc3IxLmNybDA7BgNVHSAENDAy\n" +
				 "MAgGBmeBDAECATAIBgZngQwBAgIwDQYLKwYBBAHWeQIFAwIwDQYLKwYBBAHWeQIF\n" +
				 "AwMwDQYJKoZIhvcNAQELBQADggEBADSkHrEoo9C0dhemMXoh6dFSPsjbdBZBiLg9\n" +
				 "NR3t5P+T4Vxfq7vqfM/b5A3Ri1fyJm9bvhdGaJQ3b2t6yMAYN/olUazsaL+yyEn9\n" +
				 "WprKASOshIArAoyZl+tJaox118fessmXn1hIVw41oeQa1v1vg4Fv74zPl6/AhSrw\n" +
				 "9U5pCZEt4Wi4wStz6dTZ/CLANx8LZh1J7QJVj2fhMtfTJr9w4z30Z209fOU0iOMy\n" +
				 "+qduBmpvvYuR7hZL6Dupszfnw0Skfths18dG9ZKb59UhvmaSGZRVbNQpsg3BZlvi\n" +
				 "d0lIKO2d1xozclOzgjXPYovJJIultzkMu34qQb9Sz/yilrbCgj8=\n" +
				 "-----END CERTIFICATE-----";
				ByteArrayInputStream caInput4= new ByteArrayInputStream(ca4.getBytes());
				gtsR1Cert =  (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(caInput4);
				gtsR1Key = gtsR1Cert.getPublicKey();


				// The TrustManagerFactory uses the platform's default algorithm and keystore type.
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null creates an empty in-memory keystore. This is required before
				// setCertificateEntry, which throws on an uninitialized store.
				keyStore.load(null);
				// Aliases must be distinct; reusing one would overwrite the earlier certificate.
				keyStore.setCertificateEntry("caCert", caCert);
				keyStore.setCertificateEntry("caCert2", comodoCert);
				keyStore.setCertificateEntry("caCert3", netsparkCert);
				keyStore.setCertificateEntry("caCert4", gtsR1Cert);
				tmf.init(keyStore);  
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, tmf.getTrustManagers(), null);


		} catch (Exception e) {

		}
	}

	/**
	 * The key is chosen by a substring of the issuer name, and the first match wins: COMODO, then
	 * Netspark, then GTS, with caCertKey as the fallback. The method returns normally only when
	 * the signature verifies against the chosen key; otherwise one of the declared exceptions
	 * propagates to the caller.
	 */
	public static void verifyCert(X509Certificate cert) throws NoSuchProviderException, CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		if (cert.getIssuerDN().toString().contains("COMODO"))
			cert.verify(comodoKey);
		else if (cert.getIssuerDN().toString().contains("Netspark"))
			cert.verify(netsparkKey);
		else if (cert.getIssuerDN().toString().contains("GTS"))
			cert.verify(gtsR1Key);
		else
			cert.verify(caCertKey);
	}

	/**
	 * Rebuilds a standard X509Certificate from the encoded bytes the platform stores under the
	 * "x509-certificate" key of the saved bundle. Returns null when those bytes are absent or
	 * cannot be parsed.
	 */
	public static X509Certificate getX509Certificate(SslCertificate sslCertificate) {
		Bundle bundle = SslCertificate.saveState(sslCertificate);
		byte[] bytes = bundle.getByteArray("x509-certificate");
		if (bytes == null) {
			return null;
		} else {
			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
				return (X509Certificate) cert;
			} catch (CertificateException e) {
				return null;
			}
		}
	}

	/**
	 * Returns the forum numbers of rows whose trailing cell contains the "new_messege" marker, in
	 * page order. Rows whose number cannot be read are skipped instead of aborting the scan.
	 */
	public static List<Integer> parseForums(String page) {
		Matcher m = forumsPattern.matcher(page);
		List<Integer> forumNumbers = new ArrayList<Integer>();

		while (m.find()) {
			try {
				if (m.group(6).indexOf("new_messege") != -1)
					forumNumbers
							.add(Integer.valueOf(m.group(2).substring(10)));
			} catch (Exception e) {
				// entries without a readable forum number are skipped
			}
		}
		// Detaches the matcher from the page string once scanning is done.
		m.reset("");
		return forumNumbers;
	}

	/**
	 * Builds one Topic per row in page order. Rows whose image is "thumbtack" or "thumbtack1" are
	 * dropped unless includeThumbtacks is set; kept ones are flagged pinned and not locked. Other
	 * rows are never pinned and are locked only when the image is "topic_lock". The last argument
	 * tells whether the optional avatar tail matched.
	 */
	public static List<Topic> parseForum(String page, boolean includeThumbtacks) {
		Matcher m = forumPattern.matcher(page);
		List<Topic> topics = new ArrayList<Topic>();
		Topic topic;

		while (m.find()) {
			if (m.group(12).equals("thumbtack")
					|| m.group(12).equals("thumbtack1")) {
				if (!includeThumbtacks)
					continue;
				// Groups are passed in a different order from the capture order, so any change
				// here must follow the Topic constructor's parameter order. Each value is copied
				// into its own String.
				topic = new Topic(
						new String(m.group(4).toCharArray()),
						new String(m.group(5).toCharArray()),
						new String(m.group(9).toCharArray()),
						new String(m.group(10).toCharArray()),
						new String(m.group(11).toCharArray()),
						new String(m.group(1).toCharArray()),
						new String(m.group(3).toCharArray()), new String(m
								.group(2).toCharArray()), new String(m
								.group(8).toCharArray()), new String(m
								.group(7).toCharArray()),new String(m
								.group(6).toCharArray()),true,false, (m.group(14) != null) );
			}
			else 
				topic = new Topic(
						new String(m.group(4).toCharArray()),
						new String(m.group(5).toCharArray()),
						new String(m.group(9).toCharArray()),
						new String(m.group(10).toCharArray()),
						new String(m.group(11).toCharArray()),
						new String(m.group(1).toCharArray()),
						new String(m.group(3).toCharArray()), new String(m
								.group(2).toCharArray()), new String(m
								.group(8).toCharArray()), new String(m
								.group(7).toCharArray()),new String(m
								.group(6).toCharArray()),false, (m.group(12).equals("topic_lock")), (m.group(14) != null) );
			topics.add(topic);
		}
		m.reset("");
		return topics;
	}

	/**
	 * Builds one Reply per post match in page order, passing groups 1 to 8 in capture order. Every
	 * group is mandatory, so none is null.
	 */
	public static List<Reply> parseTopic(String page) {
		Matcher m = topicPattern.matcher(page);
		List<Reply> replies = new ArrayList<Reply>();
		Reply reply;

		while (m.find()) {
			reply = new Reply(new String(m.group(1).toCharArray()),
					new String(m.group(2).toCharArray()), new String(m.group(3)
							.toCharArray()), new String(m.group(4)
							.toCharArray()),
					new String(m.group(5).toCharArray()),
					new String(m.group(6).toCharArray()),
					new String(m.group(7).toCharArray()),
					new String(m.group(8).toCharArray()));
			replies.add(reply);
		}
		m.reset("");
		return replies;
	}

	/**
	 * The user id and message id are parsed as ints without a catch. A match whose digit group is
	 * empty throws NumberFormatException and aborts the whole inbox parse.
	 */
	public static List<PMessage> parseInbox(String page) {
		Matcher m = messagePattern.matcher(page);
		List<PMessage> messages = new ArrayList<PMessage>();
		PMessage message;

		while (m.find()) {
			message = new PMessage(new String(m.group(1).toCharArray()),
					Integer.parseInt(m.group(2)), new String(m.group(3)
							.toCharArray()), Integer.parseInt(m.group(4)),
					new String(m.group(5).toCharArray()),
					(m.group(6).equals("topic_new")));
			messages.add(message);
		}
		m.reset("");

		return messages;
	}

	/**
	 * Builds one History per match, passing all seven groups as strings in capture order.
	 */
	public static List<History> parseHistory(String page) {
		Matcher m = historyPattern.matcher(page);
		List<History> messages = new ArrayList<History>();
		History message;

		while (m.find()) {
			message = new History(new String(m.group(1).toCharArray()),
					new String(m.group(2).toCharArray()), new String(m.group(3)
							.toCharArray()), new String(m.group(4)
							.toCharArray()),
					new String(m.group(5).toCharArray()),
					new String(m.group(6).toCharArray()),
					new String(m.group(7).toCharArray()));
			messages.add(message);
		}
		m.reset("");

		return messages;
	}

	/**
	 * The argument is a URI: DocumentBuilder.parse fetches and parses the XML there, then reads
	 * every item of the first channel. Any failure before the loop, including a feed without a
	 * channel, is printed and yields an empty list.
	 */
	public static List<Flash> parseArticles(String url) {
		List<Flash> articles = new ArrayList<Flash>();

		try {
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(url);
			Element docEle = doc.getDocumentElement();
			Element channel = (Element) docEle.getElementsByTagName("channel").item(0);
			NodeList nodeList = channel.getElementsByTagName("item");
			Element element;

			Date date;
			String dateText;

			for (int i = 0; i < nodeList.getLength(); i++) {
				element = (Element) nodeList.item(i);
				// Reset for each item so a date from an earlier item is never reused.
				dateText = "";
				try {
					String pubDate = element.getElementsByTagName("pubDate").item(0)
							.getTextContent();
					// Set before parsing, so the raw pubDate text remains if parsing fails.
					dateText = pubDate;

					// After "IST" is removed and the five-character prefix is cut, a trailing
					// space is left. SimpleDateFormat.parse(String) reads from the start and
					// ignores trailing text, so the space does no harm.
					date = dateParser.parse(pubDate.replace("IST", "").substring(5));
					dateText = dateFormatter.format(date);
				} catch (Exception e) {
					// an unparsable date is kept as the raw text
					e.printStackTrace();
				}

				// An item missing one of its elements is skipped; the rest are kept.
				try {
					// If category, link, title or author is missing, item(0) returns null and
					// getTextContent throws NullPointerException. That skips only this item.
					articles.add(new Flash(element.getElementsByTagName("category")
							.item(0).getTextContent(), element
							.getElementsByTagName("link").item(0).getTextContent(),
							element.getElementsByTagName("title").item(0)
									.getTextContent(), element
									.getElementsByTagName("author").item(0)
									.getTextContent(), dateText));
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return articles;
	}

	/**
	 * Falls back to 1 when the page has no page selector. A number too large for an int throws
	 * NumberFormatException.
	 */
	public static int getNumPages(String page) {
		Matcher m = pagePattern.matcher(page);

		if (m.find()) {
			return Integer.parseInt(m.group(1));
		} else
			return 1;
	}

	/**
	 * Decodes responses as windows-1255 unless a caller gives another encoding.
	 */
	public static String getPage(String urlAddress, String cookie) {
		return getPage(urlAddress, cookie, "windows-1255");
	}

	/**
	 * Makes at most three attempts, and only IOException causes a retry. Returns "" after three
	 * failures or for a malformed URL. Lines are joined without separators, so parsers never see
	 * line breaks.
	 */
	public static String getPage(String urlAddress, String cookie,
			String encoding) {
		URL url;
		HttpURLConnection conn;
		StringBuilder responseContent;
		BufferedReader stream;
		int retry = 3;
		String line = "";

		while (retry > 0) {

			stream = null;
			// A fresh builder for each attempt keeps partial text from a failed read out of the
			// result.
			responseContent = new StringBuilder(25000);

			try {
				url = new URL(urlAddress);

				conn = (HttpURLConnection) url.openConnection();
				// URLs containing "utm" are requested without the cookie and the User-Agent
				// header.
				if ((cookie != null) && (urlAddress.indexOf("utm") == -1))
					conn.setRequestProperty("Cookie", cookie);
				if (urlAddress.indexOf("utm") == -1)
					conn.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (Windows; U; MSIE 9.0; Windows NT 9.0; en-US)");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Accept", "text/html");
				// The Referer is the requested URL itself.
				conn.setRequestProperty("Referer", urlAddress);

				conn.setConnectTimeout(15000); // set timeout to 15 seconds
				conn.setReadTimeout(20000); // set timeout to 20 seconds

				stream = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), encoding));
				while ((line = stream.readLine()) != null) {
					responseContent.append(line);
				}
				stream.close();
				conn.disconnect();

				return responseContent.toString();
			} catch (MalformedURLException ignore) {
				// Only the URL constructor throws here, before anything is read, so the builder is
				// still empty and this returns "" without retrying.
				return responseContent.toString();
			} catch (IOException ignore) {
				retry--;
			} finally {
				// Closes the reader when an IOException interrupted the read. After a successful
				// read it is already closed, and closing a BufferedReader a second time has no
				// effect.
				try {
					if (stream != null)
						stream.close();
				} catch (IOException ignore) {
				}
			}
		}

		return "";
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the default-charset bytes, or null if MD5 is
	 * unavailable.
	 */
	public static String computeMD5(String string) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			byte[] b = m.digest(string.getBytes());
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// & binds before |, so every byte becomes a value from 0x100 to 0x1FF with three
				// hex digits, and the last two are kept. For example, byte 0x0A gives 0x10A, "10a"
				// and then "0a", which keeps the leading zero.
				hex.append(Integer.toHexString(b[i] & 0xFF | 0x100)
						.substring(1, 3));
			}
			return new String(hex);

		} catch (NoSuchAlgorithmException exc) {
			return null;
		}
	}

	/**
	 * Copies ASCII letters, digits, underscore, LF and CR as they are, and maps everything else to
	 * single-byte percent escapes. Characters that no branch handles are dropped, so the output is
	 * always ASCII.
	 */
	public static String urlEncode(String source) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < source.length(); i++) {
			int cha = source.charAt(i);
			if (cha >= 0x41 && cha <= 0x5A || cha >= 0x61 && cha <= 0x7a
					|| cha >= 0x30 && cha <= 0x39 || cha == 0x5F || cha == 0xA
					|| cha == 0xD)
				sb.append((char) cha);
			else if ((cha > 0x590 && cha < 0x690))
				switch (cha) {
				case 0x5f3:
					sb.append("%27");
					break;
				case 0x5f4:
					sb.append("%22");
					break;
				default: {
					// Shifts the block down so that, for example, 0x5D0 - 0x4F0 = 0xE0 is written
					// as "%E0".
					cha -= 0x4F0; // 5d0=e0
					sb.append("%" + Integer.toHexString(cha).toUpperCase(Locale.US));
					break;
				}
				}
			else if ((cha > 0x200F && cha < 0xFB29))
				switch (cha) {
				case 0x2018:
					sb.append("%91");
					break;
				case 0x2019:
					sb.append("%92");
					break;
				case 0x201c:
					sb.append("%93");
					break;
				case 0x201d:
					sb.append("%94");
					break;
				case 0x2022:
					sb.append("%95");
					break;

				case 0x2014:
				case 0x2015:
					sb.append("%97");
					break;
				case 0x2010:
				case 0x2011:
				case 0x2012:
				case 0x2013:
					sb.append("%96");
					break;
				case 0x2026:
					sb.append("%85");
					break;
				case 0x20AC:
					sb.append("%80");
					break;
				case 0x20AA:
					sb.append("%A4");
					break;
				case 0x2030:
					sb.append("%89");
					break;
				case 0x20A4:
					sb.append("%A3");
					break;
				case 0x2039:
					sb.append("%8B");
					break;
				case 0x203A:
					sb.append("%9B");
					break;
				case 0x2032:
					sb.append("%27");
					break;
				case 0x2033:
					sb.append("%22");
					break;
				case 0x2035:
					sb.append("%27");
					break;
				case 0x2036:
					sb.append("%22");
					break;
				default:
					break;
				}
			else if (cha > 0xFB29 && cha < 0xFB4F) {
				switch (cha) {
				case 0xFB2A:
					sb.append("%F9%D1");
					break;
				case 0xFB2B:
					sb.append("%F9%D2");
					break;
				case 0xFB2C:
					sb.append("%F9%D1%CC");
					break;
				case 0xFB2D:
					sb.append("%F9%D2%CC");
					break;
				case 0xFB2E:
					sb.append("%E0%C7");
					break;
				case 0xFB2F:
					sb.append("%E0%C8");
					break;
				case 0xFB4B:
					sb.append("%E5%C9");
					break;
				case 0xFB4C:
					sb.append("%E1%CF");
					break;
				case 0xFB4D:
					sb.append("%EB%CF");
					break;
				case 0xFB4E:
					sb.append("%F4%CF");
					break;
				default:
					cha = cha - (0xFB30 - 224);
					sb.append("%" + Integer.toHexString(cha) + "%CC");
					break;
				}
			} else if (Integer.toHexString(cha).length() < 3)
				sb.append((cha < 0x10 ? "%0" : "%") + Integer.toHexString(cha).toUpperCase(Locale.US));
		}

		return new String(sb);
	}

	public static String createHtmlMessage(String text) {
		return createHtmlMessage(text, true);
	}

	/**
	 * Escaping must come before conversion. User-typed HTML is then shown as text, while the
	 * bracket tags, which escaping leaves alone, become real HTML. Reversing the order would
	 * escape the generated tags too. The result is wrapped in a right-to-left div.
	 */
	public static String createHtmlMessage(String text, boolean showSignature) {
		StringBuilder htmlContent = new StringBuilder();

		htmlContent.append("<div style=\"direction: rtl\">");
		htmlContent.append(convertMessage(escapeMessage(text)));

		if (showSignature)
			htmlContent.append(getFooter());

		htmlContent.append("<br><br></div>");

		return htmlContent.toString();
	}

	/**
	 * Matches case-insensitively anywhere, including inside longer words. For example, "endless"
	 * becomes "%65ndless" and "Update" becomes "upd%61te".
	 */
	public static String encodeForbidden(String text) {
		String result = text;

		for (int i = 0; i < forbidden.length; i++)
			result = result.replaceAll("(?i)" + forbidden[i], forbidden3[i]);

		return result;

	}

	/**
	 * Splits the forbidden words before converting the tags.
	 */
	public static String convertMessage(String text) {
		String result = text;

		for (int i = 0; i < forbidden.length; i++)
			result = result.replaceAll("(?i)" + forbidden[i], forbidden2[i]);

		// Newlines become <br> first, so a tag pair typed across lines still matches with a plain
		// "." pattern. The http smiley rule runs before the relative one, which therefore sees
		// only icons without an http prefix.
		return result
				.replaceAll("\n", "<br>")
				.replaceAll("\\[b\\](.*?)\\[/b\\]", "<b>$1</b>")
				.replaceAll("\\[i\\](.*?)\\[/i\\]", "<i>$1</i>")
				.replaceAll("\\[u\\](.*?)\\[/u\\]", "<u>$1</u>")
				.replaceAll("\\[s\\](.*?)\\[/s\\]", "<s>$1</s>")
				.replaceAll("\\[color=([^']*?)\\](.*?)\\[/color\\]",
						"<span style='color:$1 !important;'>$2</span>")
				.replaceAll("\\[a href='([^']*?)'(?: style='([^']*?)')?\\](.*?)\\[/a\\]",
						"<a href='$1' style='color: #0000FF;$2'>$3</a>")
				.replaceAll("\\[img src='(.*?)'\\]",
						"<img src=\"$1\" border=\"0\" />")
				.replaceAll(
						"\\[smiley icon='http([^']*?)'\\]",
						"<span></span>\n"
								+ "<img src='http$1' align='absmiddle' border='0'>\n"
								+ "<span></span>")
				.replaceAll(
						"\\[smiley icon='([^']*?)'\\]",
						"<span></span>\n"
								+ "<img src='/forums/includes/CuteEditor_Files/Images/$1' align='absmiddle' border='0'>\n"
								+ "<span></span>")
				.replaceAll(
						"\\[youtube movie='(.*?)' width='(.*?)' height='(.*?)'\\]",
						"<embed src=\"https://www.youtube.com/v/$1?version=3&amp;hl=en_US&amp;rel=0\" "
								+ "type=\"application/x-shockwave-flash\" width=\"$2\" height=\"$3\" "
								+ "allowfullscreen=\"true\"></embed>");

	}

	/**
	 * "&" is escaped first so the entities added next are not escaped again. Single quotes are
	 * left alone, which keeps the quoted attributes of bracket tags intact for convertMessage.
	 */
	public static String escapeMessage(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * "&amp;" is decoded first, so "&amp;lt;" ends up as "<" instead of "&lt;".
	 */
	public static String htmlEntities(String text) {
		return text.replace("&amp;", "&").replace("&quot;", "\"")
				.replace("&lt;", "<").replace("&gt;", ">");
	}

	/**
	 * Returns "" when not logged in. Otherwise a non-empty saved cookie wins; failing that, a
	 * cookie is built from the MD5 of the stored password and the URL-encoded user name.
	 */
	public static String getCookie() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(BHOLApplication.instance);

		if (pref.getBoolean("logged", false)) {
			String savedCookie = pref.getString("cookie", "");
			if ((savedCookie != null) && (savedCookie.length() > 0))
				return savedCookie;
			String user = pref.getString("USER_NAME", "");
			return "HydeUser%5FVer01=cookies=yes&Pword="
					+ computeMD5(pref.getString("PASSWORD", "")) + "&Name="
					+ urlEncode(user) + "&Member%5FID=;";
		}

		return "";
	}

	/**
	 * Dots in the version string become underscores, so the version forms one class token.
	 */
	public static String getFooter() {
		return "<br /><br /><br /><a class=\"app-signature version_"
				+ BHOLApplication.instance.getString(R.string.version).replace(
						'.', '_')
				+ "\" target=\"blank\" href=\"https://tinyurl.com/yc3e56jy\">נשלח מהאנדרואיד שלי</a>";
	}

	/**
	 * Title, icon and button labels are resource ids. The switchColor2 preference, true when
	 * unset, forces an inverse background.
	 */
	public static Dialog createCustomDialog(Context context, View messageView,
			final int title, final int icon, final int positive,
			final int negative, DialogInterface.OnClickListener accept,
			DialogInterface.OnClickListener cancel) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title).setIcon(icon)
				.setPositiveButton(positive, accept)
				.setNegativeButton(negative, cancel).setView(messageView);
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (pref.getBoolean("switchColor2", true))
			builder.setInverseBackgroundForced(true);

		return builder.create();
	}

	/**
	 * The v-parameter form is tried first, then the short link. The second find is not checked, so
	 * input matching neither form makes group(1) throw IllegalStateException.
	 */
	public static String getYoutube(String message) {
		Matcher m = youtubePattern.matcher(message);
		if (!m.find()) {
			m = youtubePattern2.matcher(message);
			m.find();
		}
		return m.group(1);
	}

	/**
	 * The page must match the usercard pattern, or group(1) throws IllegalStateException. Returns
	 * the avatar table, a <br>, and the info tables.
	 */
	public static String parseUsercard(String page) {
		Matcher m = usercardPattern.matcher(page);
		m.find();
		return m.group(1) + "<br>" + m.group(2);

	}

	/**
	 * Returns null when the page has no request link; otherwise passes forumId, group and uid in
	 * that order.
	 */
	public static ForumRequest findRequest(String page) {
		Matcher m = requestPattern.matcher(page);
		if (!m.find())
			return null;
		else
			return new ForumRequest(m.group(3), m.group(2), m.group(1));
	}

	/**
	 * Assumes the page contains the username span; without it, group(1) throws
	 * IllegalStateException.
	 */
	public static String getUsername(String page) {
		Matcher m = usernamePattern.matcher(page);
		m.find();
		String username = new String(m.group(1).toCharArray());
		m.reset("");
		return username;
	}

	public static String getHistoryTitle(String page) {
		String title;

		try {
			// skips one character past the marker
			int start = page.indexOf("face='' size='3'>") + "face='' size='3'>"
					.length() + 1;
			// When no closing quote follows, end is -1, substring throws, and the method returns
			// "".
			int end = page.indexOf("'", start);
			title = page.substring(start, end);

			return new String(title.toCharArray());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The title runs from the end of the marker to the next closing td; numeric references for
	 * double and single quotes are turned back into characters. Any index failure returns "".
	 */
	public static String getFlashTitle(String page) {
		String title;

		try {
			int pos = page.indexOf("padding-bottom: 10px\">");
			int start = pos + "padding-bottom: 10px\">".length();
			int end = page.indexOf("</td>", pos);
			title = page.substring(start, end);
			title = title.replace("&#34;", "\"").replace("&#39;", "'");

			return new String(title.toCharArray());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the trimmed title, or "" when the marker is absent.
	 */
	public static String getArticleTitle(String page) {
		Matcher m = articleTitlePattern.matcher(page);
		if (m.find()) {
			return m.group(1).trim();
		} else
			return "";
	}

	/**
	 * Returns the title untrimmed, or "" when absent.
	 */
	public static String getTopicTitle(String page) {
		Matcher m = topicTitlePattern.matcher(page);
		if (m.find()) {
			return m.group(1);
		} else
			return "";
	}

	/**
	 * Parses the text between the marker and the next double quote, so forum.asp?forum_id=12"
	 * gives 12. Nothing is caught, so a missing quote or non-numeric text throws to the caller.
	 */
	public static int getForumNumber(String page) {
		int start = page.indexOf("forum.asp?forum_id=")
				+ "forum.asp?forum_id=".length();
		int end = page.indexOf('"', start);
		String forumNumber = page.substring(start, end);

		return Integer.parseInt(forumNumber);
	}

	/**
	 * Assumes at least one image. Every "../" is removed and every "www" becomes "cache", not just
	 * the first of each.
	 */
	public static String getUpload(String page) {
		Matcher m = uploadPattern.matcher(page);
		m.find();
		String imageUrl = m.group(1);

		imageUrl = imageUrl.replace("../", "");
		imageUrl = imageUrl.replace("www", "cache");
		return imageUrl;
	}

	/**
	 * Returns the session cookie, "" when the reply has no Set-Cookie header, or null when the
	 * cookies lack the HydeUser part. A single hard-coded user name returns null at once, without
	 * any request. Any exception during the request uses up one of three attempts, and null
	 * follows the last.
	 */
	public static String login(SharedPreferences pref) {
		String cookie = "";
		String user = pref.getString("USER_NAME", "");
		String psw = pref.getString("PASSWORD", "");

		if (user.equals("example_user770"))
			return null;

		int retry = 3;
		while (retry > 0) {
			String requestBody = "process=login&refer=%60%60&savemyinfo=true&UserName="
					+ urlEncode(user) + "&x=5&y=11&Password=" + urlEncode(psw);
			try {
				URL url = new URL("https://forums.bhol.co.il/forums/login.asp");
				HttpURLConnection hurl = (HttpURLConnection) url
						.openConnection();
				hurl.setRequestMethod("POST");
				hurl.setConnectTimeout(10000);
				hurl.setReadTimeout(5000);
				hurl.setUseCaches(false); // Post cannot use cache
				hurl.setDoOutput(true);
				hurl.setDoInput(true);
				// Redirects are not followed, so the cookies are read from the login reply itself.
				hurl.setInstanceFollowRedirects(false);

				hurl.setRequestProperty("Connection", "Keep-Alive");
				hurl.setRequestProperty("Referer",
						"https://forums.bhol.co.il/forums/login.asp");
				hurl.setRequestProperty("Origin", "https://forums.bhol.co.il");
				hurl.setRequestProperty("Host", "forums.bhol.co.il");
				hurl.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				hurl.setRequestProperty("User-Agent","Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Safari/537.36");
				// The body is all ASCII because urlEncode output is ASCII, so its char count
				// equals its byte count, and writeBytes (which writes each char's low byte) sends
				// it unchanged.
				hurl.setRequestProperty("Content-Length", ""+ requestBody.length());

				DataOutputStream dos = new DataOutputStream(hurl.getOutputStream());
				dos.writeBytes(requestBody);
				dos.flush();
				dos.close();

				InputStream in = hurl.getInputStream();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				while (reader.readLine() != null);

				try
				{
					// A missing header makes get return null, so the NullPointerException goes to
					// the catch below and "" is returned without a retry.
					cookie = getCookie(hurl.getHeaderFields().get("Set-Cookie").toString());
				}
				catch (Exception e)
				{
					return cookie;
				}
				finally
				{
					// Runs before either return, so the reader and the connection are always
					// released on this path.
					reader.close();

					hurl.disconnect();
				}
				return cookie;
			} catch (Exception e) {
				retry--;
			}
		}

		return null;
	}

	/**
	 * The input is the toString of the Set-Cookie value list, so both patterns can match across
	 * values. Without a HydeUser part the result is null. The pool cookie is put first, or a fixed
	 * default pool cookie when none was sent.
	 */
	private static String getCookie(String input)
	{
		String cookieValue = null;
		String cookieValue2 = null;


		Matcher m = cookiePattern.matcher(input);
		if (m.find()) cookieValue = m.group(0);

		m = cookiePattern2.matcher(input);
		if (m.find()) cookieValue2 = m.group(0);

		m.reset("");
		if (cookieValue == null)
			return null;
		if (cookieValue2 == null)
			return "BIGipServerbhol.co.il.app~bhol.co.il_pool=436207626.20480.0000; " + cookieValue;
		return cookieValue2 + cookieValue;
	}

	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, String text,
			String description) {
		// Before Honeycomb only the older text clipboard exists, and the description is not used
		// there; newer versions store a labelled ClipData.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			((ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE))
					.setText(text);
		else
			((android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText(
							description, text));
	}

	/**
	 * Returns "0" when the envelope image is missing. Otherwise it reads the alt text after its
	 * opening quote: under 11 characters gives "1", and longer text gives the part before its
	 * first space, so alt='12 ...' gives "12".
	 */
	public static String checkMail(String page) {
		String message;

		int startMess, endMess;

		startMess = page.indexOf("<img src='images/envelop.gif");
		if (startMess == -1)
			return "0";

		// Adds one to skip the quote that opens the alt value.
		startMess = page.indexOf("alt=", startMess) + "alt=".length() + 1;
		endMess = page.indexOf("'", startMess);
		if (endMess - startMess < 11) {
			return "1";
		} else
			endMess = page.indexOf(" ", startMess);

		message = page.substring(startMess, endMess);
		return new String(message.toCharArray());

	}
}
