// Stand-in for the forum site www.bhol.co.il: renders its pages from the in-memory state, in the markup
// the app's parsers read. Used by tests and the README's start; not part of the app.
package bhol.site;

import java.text.SimpleDateFormat;
import java.util.*;

final class Pages {
  static final TimeZone TZ = TimeZone.getTimeZone("Asia/Jerusalem");
  static final int TOPICS = 50, POSTS = 10, ROWS = 20;

  static String esc(String t) {
    return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  static String date(long t) { return fmt("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date(t)); }

  private static SimpleDateFormat fmt(String p, Locale l) {
    SimpleDateFormat f = new SimpleDateFormat(p, l);
    f.setTimeZone(TZ);
    return f;
  }

  /** Page start: the title ForumFragment cuts (25 chars after "<title" up to " - "), the user bar and mail envelope. */
  static StringBuilder head(Store s, Store.User me, String name) {
    StringBuilder b = new StringBuilder("<html dir=\"rtl\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1255\" />\n");
    b.append("<title dir=\"rtl\">פורומים ").append(name).append(" - בחדרי חרדים</title></head>\n<body>\n");
    b.append("<div class=\"top\"><a href=\"listforums.asp\">רשימת הפורומים</a> | ");
    if (me == null) b.append("<a href=\"login.asp\">התחברות</a>");
    else {
      b.append("שלום ").append(esc(me.name)).append(" | <a href=\"msgbox_inbox.asp\">הודעות נכנסות</a> | <a href=\"msgbox_outbox.asp\">הודעות יוצאות</a>")
          .append(" | <a href=\"msgbox_post.asp\">הודעה חדשה</a> | <a href=\"userfavorites.asp\">חסימת הודעות</a>");
      int n = s.unread(me);
      if (n > 0) b.append(" <a href=\"msgbox_inbox.asp\"><img src='images/envelop.gif' border='0' alt='")
          .append(n == 1 ? "הודעה חדשה" : n + " הודעות חדשות").append("' /></a>");
    }
    return b.append("</div>\n");
  }

  static String end(StringBuilder b) { return b.append("\n</body></html>\n").toString(); }

  static String note(Store s, Store.User me, String html) { return end(head(s, me, "הודעה").append("<p>").append(html).append("</p>")); }

  static String login(Store s, Store.User me, String msg) {
    StringBuilder b = head(s, me, "התחברות");
    if (msg != null) b.append("<p>").append(msg).append("</p>\n");
    b.append("<form action=\"login.asp\" method=\"post\"><input type=\"hidden\" name=\"process\" value=\"login\" />")
        .append("שם משתמש: <input type=\"text\" name=\"UserName\" /> סיסמה: <input type=\"password\" name=\"Password\" /> ")
        .append("<input type=\"submit\" value=\"כניסה\" /></form>");
    return end(b);
  }

  static String forums(Store s, Store.User me, boolean viewdays) {
    StringBuilder b = head(s, me, "רשימת הפורומים");
    b.append("<table width=\"100%\"><tr><th>פורום</th><th>אשכולות</th><th>הודעה אחרונה</th></tr>\n");
    long day = System.currentTimeMillis() - 86400000L;
    for (Store.Forum f : s.forums.values()) {
      List<Store.Topic> l = s.canRead(f, me) ? s.topicsOf(f) : new ArrayList<Store.Topic>();
      boolean recent = !l.isEmpty() && l.get(0).last().time >= day;
      b.append("<tr><td class='main_td'><a class='fnames' href='forum.asp?cat_id=1&forum_id=").append(f.id).append("'>")
          .append(esc(f.name)).append("</a>").append(viewdays && recent ? " <img src='images/new_messege.gif' alt='' />" : "")
          .append("</td><td class='main_td'>").append(l.size()).append(f.closed ? " (סגור לקריאה)" : "")
          .append("</td><td class='main_td'>").append(l.isEmpty() ? "" : date(l.get(0).last().time)).append("</td></tr>\n");
    }
    return end(b.append("</table>"));
  }

  private static String name(Store s, Store.Forum f, int uid) {
    String n = esc(s.users.get(uid).name);
    return f.mod == uid ? "<font color=\"blue\">" + n + "</font>" : n;
  }

  private static void select(StringBuilder b, String name, int page, int pages) {
    b.append("עמוד <select name=\"").append(name).append("\" onchange=\"this.form.submit()\">");
    for (int i = 1; i <= pages; i++)
      b.append("<option value=\"").append(i).append(i == page ? "\" selected=\"selected\">" : "\">").append(i).append("</option>");
    b.append("</select>");
  }

  /** forum.asp and (with words) forum_search.asp. */
  static String forum(Store s, Store.User me, Store.Forum f, int page, int discount, String words) {
    boolean open = s.canRead(f, me);
    List<Store.Topic> all = open ? s.topicsOf(f) : new ArrayList<Store.Topic>(), rows = new ArrayList<Store.Topic>();
    int pages, sticky = 0;
    if (words != null) {
      List<Store.Topic> hit = new ArrayList<Store.Topic>();
      for (Store.Topic t : all) {
        boolean ok = true;
        for (String w : words.trim().split("\\s+")) ok &= t.title().contains(w);
        if (ok) hit.add(t);
      }
      pages = Math.max(1, (hit.size() + TOPICS - 1) / TOPICS);
      rows = slice(hit, (page - 1) * TOPICS);
    } else {
      List<Store.Topic> rest = new ArrayList<Store.Topic>();
      for (Store.Topic t : all) if (t.sticky) rows.add(t); else rest.add(t);
      sticky = rows.size();
      pages = Math.max(1, (all.size() + TOPICS - 1) / TOPICS);
      if (page == 1) rows.addAll(rest.subList(0, Math.min(rest.size(), Math.max(0, TOPICS - sticky))));
      else rows = slice(rest, (page - 1) * TOPICS - (discount >= 0 ? discount : sticky));
    }
    StringBuilder b = head(s, me, esc(f.name));
    b.append("<h2>").append(esc(f.name)).append("</h2>\n");
    if (!open)
      b.append("<p>הפורום סגור לקריאה. <a href='msgbox_post.asp?msg_to=").append(f.mod).append("&toadmin=1&fname=").append(esc(f.name))
          .append("&fid=").append(f.id).append("'>בקשת הצטרפות למנהל הפורום</a></p>\n");
    b.append("<form action=\"forum_search.asp\" method=\"get\"><input type=\"hidden\" name=\"forum_id\" value=\"").append(f.id)
        .append("\" />חיפוש: <input type=\"text\" name=\"topic\" value=\"").append(words == null ? "" : esc(words)).append("\" /></form>\n");
    b.append("<table width=\"100%\" cellspacing=\"1\">\n<tr><th>עדכון אחרון</th><th>פותח</th><th>תגובות</th><th>צפיות</th><th>נושא</th><th>מגיב אחרון</th><th></th><th></th></tr>\n");
    for (Store.Topic t : rows) {
      Store.Post a = t.first(), l = t.last();
      int replies = t.posts.size() - 1;
      String icon = t.sticky ? "thumbtack" : t.locked ? "topic_lock" : replies >= 20 ? "topic_hot" : "topic_old";
      b.append("<tr><td class=\"main_td\"><span class=\"par2_sub\" style=\"white-space: nowrap;\">").append(date(l.time)).append("</span></td>")
          .append("<td class=\"main_td\"><a href=\"usercard.asp?uid=").append(a.user).append("\">").append(name(s, f, a.user)).append("</a></td>")
          .append("<td class=\"main_td2\"><span class=\"par2\">").append(replies).append("</span></td>")
          .append("<td class=\"main_td2\"><span class=\"par2\">").append(t.views).append("</span></td>")
          .append("<td class=\"main_td\"><a href=\"topic.asp?topic_id=").append(t.id).append("\" title=\"").append(t.title().replace("\"", "&quot;"))
          .append("\">").append(t.title()).append("</a></td>")
          .append("<td class=\"main_td\"><a href=\"usercard.asp?uid=").append(l.user).append("\">").append(name(s, f, l.user)).append("</a></td>")
          .append("<td class=\"main_td\"><a href=\"topic.asp?topic_id=").append(t.id).append("&amp;whichpage=").append((t.posts.size() + POSTS - 1) / POSTS)
          .append("#R_").append(l.id).append("\"><img border=\"0\" src=\"images/").append(icon).append(".gif");
      // The image mark sits 120..150 characters after the icon's ".gif", where the app's pattern looks for it.
      StringBuilder mid = new StringBuilder("\" alt=\"\" /></a></td><td class=\"main_td\" width=\"20\">");
      if (t.image) {
        mid.append("<a href=\"topic.asp?topic_id=").append(t.id).append("\"><img border=\"0\" width=\"16\" ");
        while (mid.length() < 130) mid.append(' ');
        mid.append("src=\"images/atav.gif\" alt=\"\" /></a>");
      } else mid.append("&nbsp;");
      b.append(mid).append("</td></tr>\n");
    }
    b.append("</table>\n<form action=\"").append(words == null ? "forum.asp" : "forum_search.asp").append("\" method=\"get\">")
        .append("<input type=\"hidden\" name=\"forum_id\" value=\"").append(f.id).append("\" />");
    if (words == null) b.append("<input type=\"hidden\" name=\"DiscountRecord\" value=\"").append(sticky).append("\" />");
    else b.append("<input type=\"hidden\" name=\"topic\" value=\"").append(esc(words)).append("\" />");
    select(b, "page", page, pages);
    return end(b.append("</form>"));
  }

  private static <T> List<T> slice(List<T> l, int from) {
    from = Math.max(0, from);
    return from >= l.size() ? new ArrayList<T>() : new ArrayList<T>(l.subList(from, Math.min(l.size(), from + TOPICS)));
  }

  static String topic(Store s, Store.User me, Store.Topic t, int page) {
    Store.Forum f = s.forums.get(t.forum);
    int pages = Math.max(1, (t.posts.size() + POSTS - 1) / POSTS);
    StringBuilder b = head(s, me, t.title());
    b.append("<div><a href=\"forum.asp?forum_id=").append(f.id).append("\">").append(esc(f.name)).append("</a> &gt; ").append(t.title()).append("</div>\n");
    b.append("<form action=\"topic.asp\" method=\"get\"><input type='hidden' name='topic_id' value='").append(t.id)
        .append("' /><input type='hidden' name='topic_title' value='").append(t.title()).append("' />");
    select(b, "whichpage", page, pages);
    b.append("</form>\n");
    for (int i = (page - 1) * POSTS; i < Math.min(t.posts.size(), page * POSTS); i++) {
      Store.Post p = t.posts.get(i);
      Store.User u = s.users.get(p.user);
      b.append("<table class='post' width='100%' cellspacing='1'><tr><td class='main_td' valign='top' width='150'><a href='search_user.asp?userid=")
          .append(u.id).append("'><b>").append(esc(u.name)).append("</b></a><script type='text/javascript'>var menubar").append(i).append("={addItem:function(){}};menubar").append(i)
          .append(".addItem(\"1\", \"").append(esc(u.name)).append("\", \"usercard.asp?uid=").append(u.id).append("\");</script></td>")
          .append("<td class='main_td' valign='top'><a name='R_").append(p.id).append("'></a><table width='100%'><tr><td style='font-size: 8pt; color: gray'>")
          .append(date(p.time)).append("</td></tr></table><font size='3'><b><u>").append(p.subject)
          .append("</u></b></font><br /><font size='2'><b></b></font><p><font size='2'>").append(p.body)
          .append("</font><br /></p><br><br><table width=\"100%\" cellspacing='0'><tr><td width='50%' align='right'><img src='images/")
          .append("girl".equals(u.gender) ? "girl" : "boy").append(".gif' alt='' /> הודעות: ").append(s.postCount(u))
          .append("</td><td width='50%' align='left'><a href='#R_").append(p.id).append("'>#").append(i).append("</a></td></tr></table></td></tr></table>\n");
    }
    return end(b);
  }

  static String usercard(Store s, Store.User me, Store.User u) {
    StringBuilder mods = new StringBuilder();
    for (Store.Forum f : s.forums.values()) if (f.mod == u.id) mods.append(mods.length() > 0 ? ", " : "מנהל: ").append(esc(f.name));
    long last = 0;
    for (Store.Topic t : s.topics.values()) for (Store.Post p : t.posts) if (p.user == u.id) last = Math.max(last, p.time);
    StringBuilder b = head(s, me, "כרטיס משתמש");
    b.append("<table width='100%'><tr><td width='200' valign='top' align='center'><table cellspacing='0' cellpadding='3' border='0'><tr><td><img src='images/avatar_")
        .append(u.gender).append(".gif' alt='' /></td></tr><tr><td><span style='font-size: 14pt; font-weight: bold'>").append(esc(u.name))
        .append("</span></td></tr></table></td>\n<td class='width573' valign='top' align='right'>");
    String[][] info = { { "שם משתמש", esc(u.name) }, { "מין", "girl".equals(u.gender) ? "בת" : "בן" }, { "תאריך הצטרפות", u.joined },
        { "מספר הודעות", String.valueOf(s.postCount(u)) }, { "הודעה אחרונה", last == 0 ? "" : date(last) }, { "תפקיד", mods.length() > 0 ? mods.toString() : "חבר" } };
    for (String[] row : info)
      b.append("<table class='info' width='100%'><tr><td width='120'>").append(row[0]).append(":</td><td>").append(row[1]).append("</td></tr></table>");
    b.append("<p><a href=\"msgbox_post.asp?msg_to=").append(u.id).append("\">שליחת הודעה</a> | <a href=\"search_user.asp?userid=")
        .append(u.id).append("\">ההודעות של המשתמש</a></p></td></tr></table>");
    return end(b);
  }

  /** search_user.asp: the user's posts, newest first. */
  static String history(Store s, Store.User me, Store.User u, int page) {
    List<Store.Post> posts = new ArrayList<Store.Post>();
    for (Store.Topic t : s.topics.values())
      if (s.canRead(s.forums.get(t.forum), me)) for (Store.Post p : t.posts) if (p.user == u.id) posts.add(p);
    Collections.sort(posts, new Comparator<Store.Post>() {
      public int compare(Store.Post a, Store.Post b) { return Long.compare(b.time, a.time); }
    });
    StringBuilder b = head(s, me, "ההודעות של " + esc(u.name));
    b.append("<p><b>ההודעות של <font face='' size='3'>'").append(esc(u.name)).append("'</font></b></p>\n<table width=\"100%\">\n");
    for (int i = (page - 1) * ROWS; i < Math.min(posts.size(), page * ROWS); i++) {
      Store.Post p = posts.get(i);
      Store.Topic t = s.topicOf(p);
      Store.Forum f = s.forums.get(t.forum);
      b.append("<tr><td class='main_td'><a href='forum.asp?forum_id=").append(f.id).append("'>").append(esc(f.name))
          .append("</a></td><td class='main_td'><font size='2'>").append(date(p.time)).append("</td><td class='main_td'><a href='search_user.asp?userid=")
          .append(u.id).append("'>").append(esc(u.name)).append("</a></td><td class='main_td'><a href='topic.asp?topic_id=").append(t.id)
          .append("'><font size='2'>").append(t.title()).append("</a></font></td></tr>\n");
    }
    return end(b.append("</table>"));
  }

  static String box(Store s, Store.User me, boolean out, int page) {
    List<Store.Msg> l = new ArrayList<Store.Msg>();
    for (Store.Msg m : s.msgs) if (out ? m.from == me.id && m.outKept : m.to == me.id && !m.inDel) l.add(m);
    Collections.sort(l, new Comparator<Store.Msg>() {
      public int compare(Store.Msg a, Store.Msg b) { return Long.compare(b.time, a.time); }
    });
    StringBuilder b = head(s, me, out ? "הודעות יוצאות" : "הודעות נכנסות");
    b.append("<form action=\"msgbox_delete.asp\" method=\"post\"><input type=\"hidden\" name=\"del\" value=\"").append(out ? "out" : "in")
        .append("\" /><table width=\"100%\">\n");
    for (int i = (page - 1) * ROWS; i < Math.min(l.size(), page * ROWS); i++) {
      Store.Msg m = l.get(i);
      Store.User o = s.users.get(out ? m.to : m.from);
      b.append("<tr><td class='main_td'><span class='par2_sub'>").append(date(m.time)).append("</span></td><td class='main_td'><a href=\"usercard.asp?uid=")
          .append(o.id).append("\">").append(esc(o.name)).append("</a></td><td class='main_td'><a href=\"msgbox_view.asp?msgid=").append(m.id)
          .append("\">").append(esc(m.subject)).append("</a></td><td class='main_td' align='center'><img src='images/")
          .append(m.read ? "topic_old" : "topic_new").append(".gif' alt='' /></td><td class='main_td'><input type='radio' name='msg' value='")
          .append(m.id).append("' /></td></tr>\n");
    }
    return end(b.append("</table><input type=\"submit\" value=\"מחיקה\" /></form>"));
  }

  static String message(Store s, Store.User me, Store.Msg m) {
    StringBuilder b = head(s, me, esc(m.subject));
    b.append("<table class='msg' width='100%'><tr><td class='main_td'>מאת: <a href=\"usercard.asp?uid=").append(m.from).append("\">")
        .append(esc(s.users.get(m.from).name)).append("</a> אל: <a href=\"usercard.asp?uid=").append(m.to).append("\">")
        .append(esc(s.users.get(m.to).name)).append("</a> ").append(date(m.time)).append("<br />נושא: <b>").append(esc(m.subject))
        .append("</b></td></tr>\n<tr><td class='main_td2' width='96%'><font size='2'>").append(m.body).append("</font></td></tr></table>\n")
        .append("<p><a href=\"msgbox_post.asp?msg_to=").append(m.from).append("\">השב</a></p>");
    return end(b);
  }

  static String compose(Store s, Store.User me, String token, String to, boolean admin, String fname, String fid) {
    StringBuilder b = head(s, me, "שליחת הודעה");
    b.append("<form action=\"msgbox_postprocess1.asp\" method=\"post\" enctype=\"multipart/form-data\">")
        .append("<input type=\"hidden\" name=\"toadmin\" value=\"").append(admin ? 1 : 0).append("\" /><input type=\"hidden\" name=\"fid\" value=\"")
        .append(admin ? esc(fid) : "").append("\" />\nאל (מספר משתמש או שמות מופרדים בפסיקים): <input type=\"text\" name=\"ToId\" value=\"")
        .append(esc(to)).append("\" /><br />\nנושא: <input type=\"text\" name=\"TopicSubject\" value=\"")
        .append(admin ? "בקשת הצטרפות לפורום " + esc(fname) : "").append("\" /><br />\n<textarea name=\"0\" rows=\"8\" cols=\"60\"></textarea><br />\n")
        .append("<img src=\"CreateGPcode.asp?k=").append(token).append("\" alt=\"קוד אימות\" /> קוד: <input type=\"text\" name=\"vCode\" /><br />\n")
        .append("<label><input type=\"checkbox\" name=\"per\" value=\"yes\" /> שמירת עותק בהודעות היוצאות</label><br />\n")
        .append("<input type=\"submit\" name=\"Submit\" value=\"שליחה\" /></form>");
    return end(b);
  }

  static String captcha(String code) {
    return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"130\" height=\"44\" viewBox=\"0 0 130 44\"><rect width=\"130\" height=\"44\" fill=\"#f2f2f2\"/>"
        + "<line x1=\"4\" y1=\"32\" x2=\"126\" y2=\"10\" stroke=\"#bbbbbb\"/><text x=\"14\" y=\"31\" font-family=\"monospace\" font-size=\"26\" "
        + "letter-spacing=\"6\" fill=\"#223344\">" + code + "</text></svg>\n";
  }

  static String favorites(Store s, Store.User me) {
    StringBuilder b = head(s, me, "חסימת הודעות");
    b.append("<form action=\"userfavorites.asp\" method=\"post\"><p>משתמשים שהודעותיהם לא יתקבלו:</p>\n");
    for (int id : me.ignore)
      b.append("<label><input type='checkbox' name='ignor' value='").append(id).append("' checked='checked' /> ")
          .append(esc(s.users.get(id).name)).append("</label><br />\n");
    b.append("הוספה: <input type=\"text\" name=\"new_fr\" value=\"\" /> <input type=\"submit\" name=\"cmdignor\" value=\"עדכון התעלמות\" /></form>");
    return end(b);
  }

  static String upload(String url) {
    StringBuilder b = new StringBuilder("<html dir=\"rtl\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1255\" /><title>הוספת תמונה</title></head><body>\n");
    if (url != null)
      b.append("<p>התמונה הועלתה:</p><img src=\"").append(url).append("\" border=\"0\" /><br /><input type=\"text\" size=\"60\" readonly=\"readonly\" value=\"")
          .append(url).append("\" />\n");
    b.append("<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"FileUpload\" accept=\"image/*\" /> <input type=\"submit\" value=\"העלאה\" /></form>");
    return end(b);
  }

  private static String xml(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

  private static String link(Store.News n) { return "https://www.bhol.co.il/news/" + n.kind + "/" + n.id; }

  static String rss(Store s) {
    List<Store.News> l = new ArrayList<Store.News>(s.news);
    Collections.sort(l, new Comparator<Store.News>() {
      public int compare(Store.News a, Store.News b) { return Long.compare(b.time, a.time); }
    });
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>בחדרי חרדים - חדשות</title>")
        .append("<link>https://www.bhol.co.il/</link><description>מבזקים וכתבות</description>\n");
    for (Store.News n : l)
      b.append("<item><category>").append(xml(n.cat)).append("</category><link>").append(link(n)).append("</link><title>").append(xml(n.title))
          .append("</title><author>").append(xml(n.author)).append("</author><pubDate>")
          .append(fmt("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(n.time))).append(" IST</pubDate><description>")
          .append(xml(n.body)).append("</description></item>\n");
    return b.append("</channel></rss>\n").toString();
  }

  static String news(Store.News n) {
    return "<!DOCTYPE html>\n<html lang=\"he\" dir=\"rtl\"><head><meta charset=\"utf-8\" /><title>" + esc(n.title) + " - בחדרי חרדים</title></head><body>\n"
        + "<h1 class=\"mainTitle\">" + esc(n.title) + "</h1>\n<div id=\"article_content\"><table width=\"100%\"><tr><td style=\"padding-bottom: 10px\">"
        + esc(n.title) + "</td></tr></table>\n<div class=\"author\">" + esc(n.author) + " | " + date(n.time) + "</div>\n<div class=\"text\">"
        + n.body + "</div>\n</div>\n<div id=\"article_tags\"><a href=\"https://www.bhol.co.il/news/" + n.kind + "\">" + esc(n.cat) + "</a></div>\n</body></html>\n";
  }
}
