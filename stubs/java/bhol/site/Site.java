// Stand-in for the forum site www.bhol.co.il / forums.bhol.co.il: a small https server (JDK only) that
// answers the app's requests from in-memory state. Used by tests and the README's start; not part of the app.
package bhol.site;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The https server. It speaks plain HTTP/1.1 over a JDK SSLServerSocket (one request a connection)
 * rather than com.sun.net.httpserver, because that server rewrites header names ("Set-cookie") and the
 * app reads getHeaderFields().get("Set-Cookie"), which on the JDK's HttpURLConnection is case-sensitive.
 */
public final class Site {
  static final Charset W = Charset.forName("windows-1255");
  private static ServerSocket server;
  final Store s;

  Site(Store s) { this.s = s; }

  /** Starts the site once per JVM (later calls do nothing). */
  public static synchronized void start() {
    if (server != null) return;
    try {
      final Site site = new Site(Store.load(Paths.get(System.getProperty("bhol.site.seed", "stubs/seed.txt"))));
      String ks = System.getProperty("javax.net.ssl.trustStore");
      char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
      if (ks == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set");
      KeyStore k = KeyStore.getInstance("PKCS12");
      InputStream in = new FileInputStream(ks);
      try { k.load(in, pw); } finally { in.close(); }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(k, pw);
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kmf.getKeyManagers(), null, null);
      InetAddress addr = InetAddress.getByName("www.bhol.co.il");
      final ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(Integer.getInteger("bhol.site.port", 443), 50, addr);
      final ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
        public Thread newThread(Runnable r) { Thread t = new Thread(r, "bhol-site"); t.setDaemon(true); return t; }
      });
      Thread acceptor = new Thread(new Runnable() {
        public void run() {
          while (!ss.isClosed()) {
            try {
              final Socket c = ss.accept();
              pool.execute(new Runnable() { public void run() { site.serve(c); } });
            } catch (IOException e) {
              if (!ss.isClosed()) e.printStackTrace();
            }
          }
        }
      }, "bhol-site-accept");
      acceptor.setDaemon(true);
      acceptor.start();
      server = ss;
    } catch (Exception e) {
      throw new IllegalStateException("stand-in site did not start: " + e, e);
    }
  }

  public static void main(String[] a) throws Exception {
    start();
    System.out.println("stand-in site on https://www.bhol.co.il/forums/listforums.asp (" + server.getLocalSocketAddress() + ")");
    Thread.currentThread().join();
  }

  // ---- requests and answers

  static final class Req {
    String method, path, ctype;
    byte[] body;
    Store.User me;
    final Map<String, List<String>> q = new HashMap<String, List<String>>(), form = new HashMap<String, List<String>>();
    String p(String k) { List<String> v = q.get(k); return v == null ? f(k) : v.get(0); }
    String f(String k) { List<String> v = form.get(k); return v == null ? null : v.get(0); }
    int n(String k, int d) { String v = p(k); return v != null && v.trim().matches("-?\\d{1,9}") ? Integer.parseInt(v.trim()) : d; }
  }

  static final class Res {
    int status = 200; String type; byte[] data; final List<String> cookies = new ArrayList<String>();
    Res(int status, String type, byte[] data) { this.status = status; this.type = type; this.data = data; }
  }

  /** One request on one connection: request line, headers, body (Content-Length or chunked), answer, close. */
  void serve(Socket c) {
    try {
      c.setSoTimeout(20000);
      InputStream in = new BufferedInputStream(c.getInputStream());
      OutputStream out = new BufferedOutputStream(c.getOutputStream());
      String line = line(in);
      String[] rl = line == null ? new String[0] : line.split(" ");
      if (rl.length < 2) return;
      Map<String, String> h = new HashMap<String, String>();
      for (String l; (l = line(in)) != null && !l.isEmpty(); ) {
        int i = l.indexOf(':');
        if (i <= 0 || h.size() > 100) continue;
        String k = l.substring(0, i).trim().toLowerCase(Locale.ROOT), v = l.substring(i + 1).trim();
        h.put(k, h.containsKey(k) ? h.get(k) + (k.equals("cookie") ? "; " : ", ") + v : v);
      }
      if ("100-continue".equalsIgnoreCase(h.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)); out.flush(); }
      Req r = new Req();
      r.method = rl[0];
      int qi = rl[1].indexOf('?');
      r.path = (qi < 0 ? rl[1] : rl[1].substring(0, qi)).toLowerCase(Locale.ROOT);
      if (r.path.startsWith("http")) r.path = r.path.replaceFirst("^https?://[^/]*", "");
      parseForm(qi < 0 ? null : rl[1].substring(qi + 1), r.q);
      r.ctype = h.get("content-type");
      r.body = body(in, h);
      if (r.ctype != null && r.ctype.startsWith("application/x-www-form-urlencoded"))
        parseForm(new String(r.body, StandardCharsets.ISO_8859_1), r.form);
      Res res;
      try {
        synchronized (s) {
          r.me = s.byCookie(h.get("cookie"));
          res = route(r);
        }
      } catch (Exception e) {
        e.printStackTrace();
        res = text(500, "text/plain; charset=utf-8", "error: " + e);
      }
      StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status))
          .append("\r\nContent-Type: ").append(res.type).append("\r\nContent-Length: ").append(res.data.length).append("\r\n");
      for (String ck : res.cookies) head.append("Set-Cookie: ").append(ck).append("\r\n");
      out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
      if (!r.method.equals("HEAD")) out.write(res.data);
      out.flush();
    } catch (IOException | RuntimeException e) {
      // a client that went away, failed the TLS handshake or sent a broken request
    } finally {
      try { c.setSoTimeout(200); c.close(); } catch (IOException e) { }
    }
  }

  static String reason(int status) {
    switch (status) {
      case 200: return "OK";
      case 400: return "Bad Request";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 413: return "Payload Too Large";
      default: return "Internal Server Error";
    }
  }

  /** A header line (ISO-8859-1, CR LF or LF), or null at the end of the stream. */
  static String line(InputStream in) throws IOException {
    StringBuilder b = new StringBuilder();
    for (int c; (c = in.read()) >= 0; ) {
      if (c == '\n') return b.toString();
      if (c != '\r' && b.length() < 16384) b.append((char) c);
    }
    return b.length() == 0 ? null : b.toString();
  }

  static byte[] body(InputStream in, Map<String, String> h) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
      for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) copy(in, o, n);
      for (String t = line(in); t != null && t.length() > 0; t = line(in)) { }
    } else if (h.get("content-length") != null) copy(in, o, Integer.parseInt(h.get("content-length").trim()));
    return o.toByteArray();
  }

  private static void copy(InputStream in, ByteArrayOutputStream o, int n) throws IOException {
    if (o.size() + n > 20000000) throw new IOException("body too large");
    byte[] buf = new byte[8192];
    for (int r; n > 0 && (r = in.read(buf, 0, Math.min(n, buf.length))) > 0; n -= r) o.write(buf, 0, r);
  }

  Res route(Req r) {
    String p = r.path;
    boolean post = r.method.equals("POST");
    if (p.equals("/rss/news.xml")) return text(200, "application/rss+xml; charset=utf-8", Pages.rss(s));
    if (p.startsWith("/news/flash/") || p.startsWith("/news/article/")) {
      String kind = p.substring(6, p.lastIndexOf('/')), id = p.substring(p.lastIndexOf('/') + 1);
      for (Store.News n : s.news)
        if (String.valueOf(n.id).equals(id) && n.kind.equals(kind)) return text(200, "text/html; charset=utf-8", Pages.news(n));
      return notFound();
    }
    if (p.startsWith("/upload0708/")) {
      Store.Upload u = s.uploads.get(p.substring(12));
      return u == null ? notFound() : new Res(200, u.type, u.data);
    }
    if (p.equals("/forums/includes/cuteeditor_files/dialogs/insertimage.asp")) return upload(r);
    if (!p.startsWith("/forums/")) return notFound();
    String page = p.substring(8);
    if (page.equals("login.asp")) return post ? login(r) : html(200, Pages.login(s, r.me, null));
    if (page.equals("listforums.asp")) return html(200, Pages.forums(s, r.me, "1".equals(r.p("viewdays"))));
    if (page.equals("forum.asp") || page.equals("forum_search.asp")) {
      Store.Forum f = s.forums.get(r.n("forum_id", -1));
      if (f == null) return notFound();
      String words = page.equals("forum_search.asp") ? (r.p("topic") == null ? "" : r.p("topic")) : null;
      return html(200, Pages.forum(s, r.me, f, Math.max(1, r.n("page", 1)), r.n("DiscountRecord", -1), words));
    }
    if (page.equals("topic.asp")) {
      Store.Topic t = s.topics.get(r.n("topic_id", -1));
      if (t == null) return notFound();
      if (!s.canRead(s.forums.get(t.forum), r.me)) return html(403, Pages.note(s, r.me, "הפורום סגור לקריאה."));
      t.views++;
      return html(200, Pages.topic(s, r.me, t, Math.max(1, r.n("whichpage", 1))));
    }
    if (page.equals("usercard.asp")) {
      Store.User u = s.users.get(r.n("uid", -1));
      return u == null ? notFound() : html(200, Pages.usercard(s, r.me, u));
    }
    if (page.equals("search_user.asp")) {
      Store.User u = s.users.get(r.n("userid", -1));
      return u == null ? notFound() : html(200, Pages.history(s, r.me, u, Math.max(1, r.n("PageNumber", 1))));
    }
    if (page.equals("creategpcode.asp")) {
      String code = s.codes.get(r.p("k"));
      return code == null ? notFound() : text(200, "image/svg+xml", Pages.captcha(code));
    }
    if (page.equals("post_process.asp") && post) return postProcess(r);
    if (page.equals("topic_actions.asp") && post) return topicActions(r);
    boolean mail = page.startsWith("msgbox_") || page.equals("userfavorites.asp");
    if (!mail) return notFound();
    Store.User me = r.me;
    if (page.equals("msgbox_postprocess1.asp") && post) return sendMessage(r);
    if (me == null) return html(403, Pages.login(s, null, "יש להתחבר כדי להגיע לדף זה."));
    if (page.equals("msgbox_inbox.asp")) {
      Store.Msg m = s.msg(r.n("msg_id", -1));
      if (m != null && m.to == me.id && "1".equals(r.p("do"))) m.read = false;
      return html(200, Pages.box(s, me, false, Math.max(1, r.n("whichpage", 1))));
    }
    if (page.equals("msgbox_outbox.asp")) return html(200, Pages.box(s, me, true, Math.max(1, r.n("page", 1))));
    if (page.equals("msgbox_view.asp")) {
      Store.Msg m = s.msg(r.n("msgid", -1));
      boolean in = m != null && m.to == me.id && !m.inDel, out = m != null && m.from == me.id && m.outKept;
      if (!in && !out) return notFound();
      if (in) m.read = true;
      return html(200, Pages.message(s, me, m));
    }
    if (page.equals("msgbox_delete.asp") && post) {
      Store.Msg m = s.msg(r.n("msg", -1));
      String del = r.p("del");
      if (m != null && "in".equals(del) && m.to == me.id) m.inDel = true;
      else if (m != null && "out".equals(del) && m.from == me.id) m.outKept = false;
      else return notFound();
      return html(200, Pages.note(s, me, "ההודעה נמחקה."));
    }
    if (page.equals("msgbox_post.asp"))
      return html(200, Pages.compose(s, me, s.issueCode(me), r.p("msg_to"), "1".equals(r.p("toadmin")), r.p("fname"), r.p("fid")));
    if (page.equals("userfavorites.asp")) {
      if (post) {
        me.ignore.clear();
        List<String> ids = r.form.get("ignor");
        if (ids != null) for (String id : ids) add(me, s.byRef(id));
        if (r.f("new_fr") != null && r.f("new_fr").trim().length() > 0) add(me, s.byRef(r.f("new_fr")));
      } else if (r.p("fr_id") != null) add(me, s.byRef(r.p("fr_id")));
      return html(200, Pages.favorites(s, me));
    }
    return notFound();
  }

  private static void add(Store.User me, Store.User u) { if (u != null && u.id != me.id) me.ignore.add(u.id); }

  Res login(Req r) {
    Store.User u = s.login(r.f("UserName"), r.f("Password"));
    Res res = html(200, u == null ? Pages.login(s, null, "שם המשתמש או הסיסמה שגויים.") : Pages.note(s, u, "התחברת בהצלחה, " + Pages.esc(u.name) + "."));
    StringBuilder sess = new StringBuilder();
    Random rnd = new Random();
    for (int i = 0; i < 24; i++) sess.append((char) ('A' + rnd.nextInt(26)));
    res.cookies.add("ASPSESSIONIDQQTRBCSA=" + sess + "; path=/");
    if (u != null) {
      res.cookies.add("HydeUser%5FVer01=cookies=yes&Name=" + encode(u.name) + "&FID=" + u.id + "; path=/");
      res.cookies.add("BIGipServerbhol.co.il.app~bhol.co.il_pool=" + (436207616 + u.id) + ".20480.0000; path=/");
    }
    return res;
  }

  Res postProcess(Req r) {
    Store.User me = r.me;
    if (me == null) return html(403, Pages.login(s, null, "יש להתחבר כדי לכתוב."));
    String type = r.f("method_type"), subject = r.f("Subject"), body = r.f("0");
    subject = subject == null ? "" : subject.trim();
    if (body == null) body = "";
    if ("yes".equals(r.f("Sig")) && !me.signature.isEmpty()) body += "<br /><br />" + me.signature;
    Store.Topic t = s.topics.get(r.n("topic_id", -1));
    if ("topic".equals(type)) {
      Store.Forum f = s.forums.get(r.n("forum_id", -1));
      if (f == null) return notFound();
      if (!s.canRead(f, me)) return html(403, Pages.note(s, me, "הפורום סגור."));
      if (subject.isEmpty()) return html(400, Pages.note(s, me, "חסרה כותרת."));
      t = s.topic(0, f.id, me.id, System.currentTimeMillis(), subject, body);
      t.image = body.contains("<img");
    } else if ("reply".equals(type)) {
      if (t == null) return notFound();
      if (!s.canRead(s.forums.get(t.forum), me) || (t.locked && !s.isMod(me, t)))
        return html(403, Pages.note(s, me, "לא ניתן להגיב באשכול זה."));
      s.post(t, me.id, System.currentTimeMillis(), subject, body);
    } else if ("edit".equals(type) || "editTopic".equalsIgnoreCase(String.valueOf(type))) {
      Store.Post p = "edit".equals(type) || t == null ? s.postById(r.n("reply_id", -1)) : t.first();
      if (p == null) return notFound();
      t = s.topicOf(p);
      if (p.user != me.id && !s.isMod(me, t)) return html(403, Pages.note(s, me, "אין הרשאה לערוך הודעה זו."));
      if (!subject.isEmpty()) p.subject = subject;
      p.body = body;
    } else return html(400, Pages.note(s, me, "פעולה לא מוכרת."));
    return html(200, Pages.note(s, me, "ההודעה נשמרה. <a href=\"topic.asp?topic_id=" + t.id + "&amp;whichpage="
        + ((t.posts.size() + 9) / 10) + "\">חזרה לאשכול</a>"));
  }

  Res topicActions(Req r) {
    if (!"delall".equals(r.f("action"))) return html(400, Pages.note(s, r.me, "פעולה לא מוכרת."));
    String user = r.f("user");
    Store.User u = user != null && user.length() > 0 ? s.login(user, r.f("pass")) : r.me;
    if (u == null) return html(403, Pages.login(s, null, "שם המשתמש או הסיסמה שגויים."));
    if ("1".equals(r.f("topic"))) {
      Store.Topic t = s.topics.get(r.n("topic_id", -1));
      if (t == null) return notFound();
      if (t.first().user != u.id && !s.isMod(u, t)) return html(403, Pages.note(s, u, "אין הרשאה למחוק."));
      s.topics.remove(t.id);
      return html(200, Pages.note(s, u, "האשכול נמחק."));
    }
    Store.Post p = s.postById(r.n("reply_id", -1));
    if (p == null) return notFound();
    Store.Topic t = s.topicOf(p);
    if (p == t.first()) return html(400, Pages.note(s, u, "זו ההודעה הפותחת; מחיקתה היא מחיקת האשכול."));
    if (p.user != u.id && !s.isMod(u, t)) return html(403, Pages.note(s, u, "אין הרשאה למחוק."));
    t.posts.remove(p);
    return html(200, Pages.note(s, u, "התגובה נמחקה."));
  }

  Res sendMessage(Req r) {
    Map<String, String> f = new HashMap<String, String>();
    for (Part part : multipart(r.body, r.ctype)) if (part.file == null) f.put(part.name, new String(part.data, W));
    Store.User me = r.me != null ? r.me : s.login(f.get("UserName"), f.get("Password"));
    if (me == null) return html(403, Pages.login(s, null, "יש להתחבר כדי לשלוח הודעה."));
    String code = f.get("vCode");
    if (me.code == null || code == null || !me.code.equals(code.trim()))
      return html(403, Pages.note(s, me, "קוד האימות שגוי. ההודעה לא נשלחה."));
    me.code = null;
    List<Store.User> to = new ArrayList<Store.User>();
    if ("1".equals(f.get("toadmin"))) {
      Store.Forum fo = s.forums.get(Store.num(f.get("fid") == null || !f.get("fid").trim().matches("\\d+") ? "-1" : f.get("fid")));
      if (fo == null) return html(400, Pages.note(s, me, "פורום לא מוכר."));
      to.add(s.users.get(fo.mod));
    } else if (f.get("ToId") != null) {
      for (String ref : f.get("ToId").split(",")) {
        if (ref.trim().isEmpty()) continue;
        Store.User u = s.byRef(ref);
        if (u == null) return html(400, Pages.note(s, me, "המשתמש " + Pages.esc(ref.trim()) + " לא נמצא. ההודעה לא נשלחה."));
        if (!to.contains(u)) to.add(u);
      }
    }
    if (to.isEmpty()) return html(400, Pages.note(s, me, "לא צוין נמען."));
    String subject = f.get("TopicSubject") == null ? "" : f.get("TopicSubject"), body = f.get("0") == null ? "" : f.get("0");
    StringBuilder sent = new StringBuilder(), refused = new StringBuilder();
    for (Store.User u : to) {
      if (u.ignore.contains(me.id)) { refused.append(' ').append(Pages.esc(u.name)); continue; }
      s.send(me, u, subject, body, "yes".equals(f.get("per")));
      sent.append(' ').append(Pages.esc(u.name));
    }
    if (sent.length() == 0) return html(403, Pages.note(s, me, "הנמען אינו מקבל ממך הודעות:" + refused));
    return html(200, Pages.note(s, me, "ההודעה נשלחה אל:" + sent + (refused.length() > 0 ? ". לא נשלחה אל (חוסמים):" + refused : "")));
  }

  Res upload(Req r) {
    String url = null;
    if (r.method.equals("POST")) {
      for (Part p : multipart(r.body, r.ctype)) {
        if (p.file == null || p.data.length == 0) continue;
        String ext = p.file.contains(".") ? p.file.substring(p.file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "jpg";
        if (!ext.matches("[a-z0-9]{1,5}")) ext = "bin";
        Store.Upload u = new Store.Upload();
        u.data = p.data;
        u.type = ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : ext.startsWith("jp") ? "image/jpeg" : "application/octet-stream";
        String name = (s.nextUpload++) + "." + ext;
        s.uploads.put(name, u);
        url = "https://www.bhol.co.il/upload0708/" + name;
        break;
      }
      if (url == null) return html(400, Pages.upload(null));
    }
    return html(200, Pages.upload(url));
  }

  // ---- helpers

  Res notFound() { return html(404, Pages.note(s, null, "הדף לא נמצא.")); }

  static Res html(int status, String page) { return new Res(status, "text/html; charset=windows-1255", w1255(page)); }

  static Res text(int status, String type, String body) { return new Res(status, type, body.getBytes(StandardCharsets.UTF_8)); }

  /** windows-1255 bytes; characters it lacks become numeric entities. */
  static byte[] w1255(String str) {
    CharsetEncoder e = W.newEncoder();
    StringBuilder b = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); ) {
      int cp = str.codePointAt(i);
      String ch = new String(Character.toChars(cp));
      if (e.canEncode(ch)) b.append(ch); else b.append("&#").append(cp).append(';');
      i += Character.charCount(cp);
    }
    return b.toString().getBytes(W);
  }

  /** Percent-decoding into windows-1255 ('+' is a space; raw bytes pass as they are). */
  static String decode(String raw) {
    if (raw == null) return null;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int i = 0; i < raw.length(); i++) {
      char c = raw.charAt(i);
      if (c == '%' && i + 2 < raw.length() && raw.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
        o.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
        i += 2;
      } else o.write(c == '+' ? ' ' : c & 0xff);
    }
    return new String(o.toByteArray(), W);
  }

  /** Percent-encoding of windows-1255 bytes, as the site writes names in its cookie. */
  static String encode(String str) {
    StringBuilder b = new StringBuilder();
    for (byte x : str.getBytes(W)) {
      int c = x & 0xff;
      if (c < 128 && (Character.isLetterOrDigit(c) || c == '_')) b.append((char) c);
      else b.append('%').append(String.format("%02X", c));
    }
    return b.toString();
  }

  static void parseForm(String raw, Map<String, List<String>> into) {
    if (raw == null) return;
    for (String kv : raw.split("&")) {
      if (kv.isEmpty()) continue;
      int e = kv.indexOf('=');
      String k = decode(e < 0 ? kv : kv.substring(0, e)), v = e < 0 ? "" : decode(kv.substring(e + 1));
      List<String> l = into.get(k);
      if (l == null) into.put(k, l = new ArrayList<String>());
      l.add(v);
    }
  }

  static final class Part { String name, file; byte[] data; }

  static List<Part> multipart(byte[] body, String ctype) {
    List<Part> parts = new ArrayList<Part>();
    int bi = ctype == null ? -1 : ctype.indexOf("boundary=");
    if (bi < 0) return parts;
    String bnd = ctype.substring(bi + 9).split(";")[0].trim().replace("\"", "");
    byte[] d = ("--" + bnd).getBytes(StandardCharsets.ISO_8859_1);
    int at = find(body, d, 0);
    while (at >= 0) {
      int start = at + d.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
      int next = find(body, d, start);
      if (next < 0) break;
      String chunk = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
      int hEnd = chunk.indexOf("\r\n\r\n");
      if (hEnd >= 0) {
        String head = chunk.substring(0, hEnd);
        int from = start + hEnd + 4, to = next;
        if (to - 2 >= from && body[to - 2] == '\r' && body[to - 1] == '\n') to -= 2;
        Part p = new Part();
        p.name = attr(head, "name");
        p.file = attr(head, "filename");
        p.data = Arrays.copyOfRange(body, from, to);
        if (p.name != null) parts.add(p);
      }
      at = next;
    }
    return parts;
  }

  private static String attr(String head, String key) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
    return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), W) : null;
  }

  private static int find(byte[] h, byte[] n, int from) {
    outer:
    for (int i = from; i <= h.length - n.length; i++) {
      for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
      return i;
    }
    return -1;
  }
}
