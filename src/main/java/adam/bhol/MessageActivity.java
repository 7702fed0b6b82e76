package adam.bhol;

import adam.bhol.renderers.NavigationAdapter;
import adam.bhol.util.BholUtil;
import adam.bhol.util.WaitView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.cert.X509Certificate;

/**
 * Shows one private message in a WebView and offers reply, forward, delete, block and profile
 * actions. Delete and mark-not-read hand the message id back to the caller through setResult and
 * close the activity.
 */
public class MessageActivity extends BholApplication {

    private static final int DELETE_MESSAGE_DIALOG = 1;
    private static final int FORWARD_MESSAGE_DIALOG = 2;
    /**
     * These are result codes for the caller, separate from the dialog ids above.
     * DELETE_MESSAGE_RESULT sharing the value 2 with FORWARD_MESSAGE_DIALOG does not clash.
     */
    private static final int DELETE_MESSAGE_RESULT = 2;
    private static final int MARK_READ_MESSAGE_RESULT = 3;

    private Handler handler;
    private String html;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Hardware acceleration for videos, unless the user chose to hide them.
        // API must be 11 or higher because the flag is not defined for lower versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideVideo2", true))
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // "hideVideo2" defaults to true, so JavaScript, plugins and hardware acceleration stay off
        // until the user turns that preference off.
        super.onCreate(savedInstanceState);

        // Prepare the WebView for the message content.
        final WebView webView = new WebView (this);

        // Allow Java script and plugins in the WebView activity if it is not disabled in settings. (Disabled = videos are hidden)
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideVideo2", true))
        {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.setWebChromeClient(new WebChromeClient());    // For alerts.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                X509Certificate serverCert=BholUtil.getX509Certificate(error.getCertificate());
                // Proceed only if the certificate passes the app's own verification.
                if (serverCert!=null)
                    try {
                        BholUtil.verifyCert(serverCert);
                        handler.proceed();
                    } catch (Exception e) {
                        // The default handling cancels the request, so the page is not shown when
                        // verification throws.
                        super.onReceivedSslError(view, handler, error);
                        e.printStackTrace();
                    }
                else
                    super.onReceivedSslError(view, handler, error);
            }
        });
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The wait view stays until the handler swaps in the WebView. On a load error it is never
        // removed.
        container.addView(new WaitView(this));

        // When the message will be loaded the handler will show it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Kept in a field because reply and forward pass it on as the quoted body. It
                // stays null when loading failed.
                html = msg.obj != null ? msg.obj.toString() : null;
                // In case there was an error in the message loading:
                if (html == null) {
                    Toast.makeText(MessageActivity.this, "אירעה שגיאה!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Pre-sized so a long message does not force repeated regrowth.
                StringBuilder newHtml = new StringBuilder(100000);

                // First setting the RTL mode and a general style.
                newHtml.append("<html><body dir='rtl'>");
                // Keeps images, tables and text blocks within the screen width so the message
                // never scrolls sideways.
                newHtml.append("<style type='text/css'>a.app-signature, a.version_5_2 {color: #FF1493 !important;} img {max-width: 100%;height:auto !important;} div,p,span,a,table {max-width: 100%;}</style>");

                // In case of a dark scheme:
                if (!prefs.getBoolean("switchColor2", true)) {
                    // Set all web colors to white and link to DodgerBlue (A shade of blue):
                    newHtml.append("<style type='text/css'>a {color: #1E90FF;}html, body{color: #FFFFFF; background-color: transparent !important;}</style>");

                    // Show the date (only) in a silver color, and its position (absolute) in the screen is the upper left corner.
                    newHtml.append("<div style='position: absolute;top: 3px;left: 3px;'><font color='silver' size='1'>נשלח ב-");

                    // Gray text in the message is changed to silver so it stays visible in the dark scheme.
                    html = html.replace("color=\"gray\"", "color='silver'");
                }
                else {    // In case of a light scheme:
                    // Showing the date (only) in a gray color.
                    newHtml.append("<div style='position: absolute;top: 3px;left: 3px;'><font color='gray' size='1'>נשלח ב-");
                }
                // This closes the date div opened in either branch above. A missing "time" extra
                // is appended as the text "null".
                newHtml.append(getIntent().getStringExtra("time")).append("</font></div>").append(html).append("</body></html>");

                // The base address lets relative links and images of the forum resolve.
                webView.loadDataWithBaseURL("https://www.bhol.co.il/forums/", newHtml.toString(), "text/html", "UTF-8", null);

                // A solid background can be enabled by the user:
                if (PreferenceManager.getDefaultSharedPreferences(MessageActivity.this).getBoolean("listBackground", false)) {
                    // Background will be white in a light scheme, and black in a dark scheme.
                    webView.setBackgroundColor(getResources().getColor(prefs.getBoolean("switchColor2", true)?R.color.white:R.color.black));
                } else
                    webView.setBackgroundColor(Color.TRANSPARENT);        // Setting transparent background.

                // The wait view is removed only here, after the content is loaded into the
                // WebView.
                container.removeAllViews();
                container.addView(webView);
            }
        };

        ((TextView) findViewById(R.id.page)).setText(getIntent().getStringExtra("username"));
        title.setText(getIntent().getStringExtra("title"));
        // This must run after handler is assigned, because the fetch thread reads that field. A
        // missing id is sent as -1.
        fetchMessage(getIntent().getIntExtra("message", -1));
    }


    @Override
    protected void initActionBar () {
        // Built with no item list; only the default text "הודעות" is set here.
        adapter = new NavigationAdapter(this, R.layout.action_bar_spiner_item, null);
        adapter.setDefaultText("הודעות");
        getSupportActionBar().setListNavigationCallbacks(adapter, this);
    }

    @Override
    public boolean onNavigationItemSelected (int itemPosition, long itemId) {
        // Position 1 opens BHOLActivity, and position 2 is consumed with no action. Position 0 and
        // any other position go to the base class.
        switch (itemPosition) {
            case 0:
                return super.onNavigationItemSelected(itemPosition, itemId);
            case 1:
                Intent intent = new Intent(this, BHOLActivity.class);
                startActivity(intent);
                return true;
            case 2:
                return true;
            default:
                return super.onNavigationItemSelected(itemPosition, itemId);
        }
    }


    /**
     * Gets the message from BHOL asynchronously.
     *
     * @param msgid BHOL message's ID
     */
    private void fetchMessage (final int msgid) {
        // The cookie is read on the calling thread, before the worker starts.
        final String cookie = BholUtil.getCookie();
        Thread t = new Thread() {
            @Override
            public synchronized void run() {
                String page = BholUtil.getPage("https://www.bhol.co.il/forums/msgbox_view.asp?msgid="+msgid, cookie);
                Message msg = new Message();

                // The marker is 23 characters long, so start points just past it. When the marker
                // is missing, indexOf gives -1 and start becomes 22, which is why 22 means not
                // found. For example, a marker at 100 gives start 123; "</table>" at 500 gives end
                // 508, so the slice includes the closing tag. A missing "</table>" gives end 7, which
                // is treated as not found too.
                int start = page.indexOf("'main_td2' width='96%'>") + 23;
                int end = page.indexOf("</table>", start)+8;
                if (start != 22 && end != 7)
                    msg.obj = page.substring(start, end);
                else
                    msg.obj = null;

                // Delivered to the handler created in onCreate, so it is processed on the main
                // thread.
                handler.sendMessage(msg);
            }
        };
        t.start();
    }




    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.message_menu, menu);

        MenuItem item = menu.findItem(R.id.show_profile);
        // The menu title uses the sender's name from the launching intent.
        item.setTitle("הפרופיל של " + getIntent().getStringExtra("username"));

        super.onCreateOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.forward_message:
                showDialog(FORWARD_MESSAGE_DIALOG);
                return true;
            case R.id.mark_not_read:
                // Returns the message id under the MARK_READ_MESSAGE_RESULT code, and the caller
                // decides what to do with it.
                intent.putExtra("message", getIntent().getIntExtra("message", -1));
                setResult(MARK_READ_MESSAGE_RESULT, intent);
                finish();
                return true;
            case R.id.reply_message:
                Intent replyIntent = new Intent(this, PostMessageActivity.class);
                replyIntent.putExtra("html", html);
                String msgTitle = getIntent().getStringExtra("title");
                // The prefix is added only when the title does not already start with it, so
                // replying to a reply does not stack "השב:" twice.
                if (msgTitle.indexOf("השב:") == 0)
                    replyIntent.putExtra("title", msgTitle);
                else
                    replyIntent.putExtra("title", "השב: " + msgTitle);
                replyIntent.putExtra("time", getIntent().getStringExtra("time"));
                replyIntent.putExtra("username", getIntent().getStringExtra("username"));
                // The author id is passed as a string; a missing id becomes "-1".
                replyIntent.putExtra("author", getIntent().getIntExtra("author", -1) + "");
                startActivity(replyIntent);
                return true;
            case R.id.show_profile:
                Intent profileIntent = new Intent(this, ViewProfile.class);
                profileIntent.setData(Uri.parse("https://www.bhol.co.il/forums/usercard.asp?uid=" + getIntent().getIntExtra("author", -1)));
                startActivity(profileIntent);
                return true;
            case R.id.delete_message:
                showDialog(DELETE_MESSAGE_DIALOG);
                return true;
            case R.id.block_user:
                // Blocking is refused for these two author ids, the first with a toast and the
                // second silently.
                if(getIntent().getIntExtra("author", -1)==386329) {
                    Toast.makeText(MessageActivity.this, "אי אפשר לחסום אותי...  P=", Toast.LENGTH_LONG).show();
                    return true;
                }
                if(getIntent().getIntExtra("author", -1)==449321)
                    return true;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //In dark scheme, the AlertDialog looks bad. A light pop-up in a dark scheme. What a darkness!
                if (prefs.getBoolean("switchColor2", true))
                    builder.setInverseBackgroundForced(true);
                builder.setMessage("לחסום את "+getIntent().getStringExtra("username") + " לקבלת הודעות פרטיות?")
                        .setCancelable(false)
                        //  If the answer to this question is true..." ->
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // ...block the user by the method in BHOLApplication.
                                dialog.dismiss();
                                BHOLApplication.instance.blockMessage(getIntent().getStringExtra("username"), getIntent().getIntExtra("author", -1) + "");
                                Toast.makeText(MessageActivity.this, "המשתמש "+getIntent().getStringExtra("username")+" נחסם להודעות פרטיות!", Toast.LENGTH_SHORT).show();
                            }
                        })
                        // If the answer to this question is false, just cancel the pop-up...
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * showDialog builds each id once and caches it. removeDialog discards the cached copy, so the
     * next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        //in dark scheme, the AlertDialog looks bad... a light dialog in a dark scheme... what a darkness!:
        if (prefs.getBoolean("switchColor2", true))
            builder.setInverseBackgroundForced(true);

        switch (id) {
            case DELETE_MESSAGE_DIALOG:
                builder.setMessage(R.string.delete_confirm)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.putExtra("message", getIntent().getIntExtra("message", -1));
                                setResult(DELETE_MESSAGE_RESULT, intent);
                                // The dialog is removed before finish so a cached copy is not left
                                // behind.
                                removeDialog(DELETE_MESSAGE_DIALOG);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder.create();
            case FORWARD_MESSAGE_DIALOG:
                final View forwardDialog = inflater.inflate(R.layout.forward, (ViewGroup) findViewById(R.id.forward_dialog));
                builder.setView(forwardDialog).setCancelable(false)
                        .setPositiveButton(R.string.write_message, new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int id) {
                                Intent intent = new Intent(MessageActivity.this, PostMessageActivity.class);
                                intent.putExtra("html", html);
                                String msgTitle = getIntent().getStringExtra("title");
                                if (msgTitle.indexOf("העברה:") == 0)
                                    intent.putExtra("title", msgTitle);
                                else
                                    intent.putExtra("title", "העברה: " + msgTitle);
                                intent.putExtra("time", getIntent().getStringExtra("time"));
                                intent.putExtra("username", getIntent().getStringExtra("username"));
                                // For forwards, "author" carries the recipients text the user
                                // typed rather than a numeric id.
                                intent.putExtra("author", ((EditText) forwardDialog.findViewById(R.id.recipients)).getText().toString());
                                startActivity(intent);
                                // Only a confirmed forward discards the dialog. Cancel keeps the
                                // cached one, so its typed recipients reappear next time.
                                removeDialog(FORWARD_MESSAGE_DIALOG);
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

}
