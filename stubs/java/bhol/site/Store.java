// Stand-in for the forum site www.bhol.co.il: its in-memory data, seeded from stubs/seed.txt.
// Used by tests and the README's start; not part of the app.
package bhol.site;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;

final class Store {
  static final class User {
    int id; String name, pass, gender, joined, code, signature;
    final Set<Integer> ignore = new LinkedHashSet<Integer>();
  }
  static final class Forum { int id, mod; String name; boolean closed; }
  static final class Post { int id, user; long time; String subject, body; }
  static final class Topic {
    int id, forum, views; boolean sticky, locked, image;
    final List<Post> posts = new ArrayList<Post>();
    Post first() { return posts.get(0); }
    Post last() { return posts.get(posts.size() - 1); }
    String title() { return first().subject; }
  }
  static final class Msg { int id, from, to; long time; boolean read, inDel, outKept; String subject, body; }
  static final class News { int id; String kind, cat, title, author, body; long time; }
  static final class Upload { String type; byte[] data; }

  final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
  final Map<Integer, Forum> forums = new LinkedHashMap<Integer, Forum>();
  final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
  final List<Msg> msgs = new ArrayList<Msg>();
  final List<News> news = new ArrayList<News>();
  final Map<String, String> codes = new HashMap<String, String>();   // captcha token -> digits
  final Map<String, Upload> uploads = new HashMap<String, Upload>();
  int nextTopic = 6001, nextPost = 100001, nextMsg = 501, nextUpload = 1;
  final long now = System.currentTimeMillis();

  static Store load(Path seed) throws Exception {
    Store s = new Store();
    int n = 0;
    for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
      n++;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] f = line.split("\\|", -1);
      for (int i = 0; i < f.length; i++) f[i] = f[i].trim().replace("\\n", "<br />");
      try {
        s.record(f);
      } catch (RuntimeException e) {
        throw new IllegalArgumentException(seed + " line " + n + ": " + e, e);
      }
    }
    for (Topic t : s.topics.values()) s.nextTopic = Math.max(s.nextTopic, t.id + 1);
    return s;
  }

  private void record(String[] f) {
    String k = f[0];
    if (k.equals("user")) {
      User u = new User();
      u.id = num(f[1]); u.name = f[2]; u.pass = f[3]; u.gender = f[4]; u.joined = f[5]; u.signature = f.length > 6 ? f[6] : "";
      users.put(u.id, u);
    } else if (k.equals("forum")) {
      Forum fo = new Forum();
      fo.id = num(f[1]); fo.name = f[2]; fo.closed = f[3].equals("closed"); fo.mod = num(f[4]);
      forums.put(fo.id, fo);
    } else if (k.equals("topic")) {
      Topic t = topic(num(f[1]), num(f[2]), num(f[3]), now - ago(f[4]), f[7], f[8]);
      t.views = num(f[5]);
      t.sticky = f[6].contains("sticky"); t.locked = f[6].contains("locked"); t.image = f[6].contains("image");
    } else if (k.equals("reply")) {
      post(need(topics.get(num(f[1]))), num(f[2]), now - ago(f[3]), f[4], f[5]);
    } else if (k.equals("replies")) {
      Topic t = need(topics.get(num(f[1])));
      String[] who = f[3].split(",");
      long at = now - ago(f[4]), step = Long.parseLong(f[5]) * 60000L;
      for (int i = 0; i < num(f[2]); i++)
        post(t, num(who[i % who.length]), at + i * step, "תגובה " + (i + 1), "תוכן תגובה מספר " + (i + 1) + ".");
    } else if (k.equals("filler")) {
      String[] who = f[3].split(",");
      long at = now - ago(f[4]), step = Long.parseLong(f[5]) * 3600000L;
      for (int i = 0; i < num(f[2]); i++) {
        Topic t = topic(0, num(f[1]), num(who[i % who.length]), at - i * step,
            "נושא לדוגמה מספר " + (i + 1), "תוכן לדוגמה של נושא מספר " + (i + 1) + ".");
        t.views = 10 + 3 * i;
      }
    } else if (k.equals("msg")) {
      Msg m = send(need(users.get(num(f[1]))), need(users.get(num(f[2]))), f[6], f[7], f[5].equals("yes"));
      m.time = now - ago(f[3]); m.read = f[4].equals("read");
    } else if (k.equals("ignore")) {
      need(users.get(num(f[1]))).ignore.add(need(users.get(num(f[2]))).id);
    } else if (k.equals("news")) {
      News x = new News();
      x.id = num(f[1]); x.kind = f[2]; x.cat = f[3]; x.time = now - ago(f[4]); x.author = f[5]; x.title = f[6]; x.body = f[7];
      news.add(x);
    } else throw new IllegalArgumentException("unknown record " + k);
  }

  static <T> T need(T t) { if (t == null) throw new IllegalArgumentException("unknown id"); return t; }
  static int num(String s) { return Integer.parseInt(s.trim()); }
  static long ago(String s) {
    long v = Long.parseLong(s.substring(0, s.length() - 1));
    char u = s.charAt(s.length() - 1);
    return v * (u == 'm' ? 60000L : u == 'h' ? 3600000L : u == 'd' ? 86400000L : 1000L);
  }

  /** A new topic; id 0 takes the next free number. */
  Topic topic(int id, int forum, int author, long time, String title, String body) {
    Topic t = new Topic();
    t.id = id == 0 ? nextTopic++ : id;
    if (id == 0) while (topics.containsKey(t.id)) t.id = nextTopic++;
    t.forum = need(forums.get(forum)).id;
    topics.put(t.id, t);
    post(t, author, time, title, body);
    return t;
  }

  Post post(Topic t, int user, long time, String subject, String body) {
    Post p = new Post();
    p.id = nextPost++; p.user = need(users.get(user)).id; p.time = time; p.subject = subject; p.body = body;
    t.posts.add(p);
    return p;
  }

  Msg send(User from, User to, String subject, String body, boolean keep) {
    Msg m = new Msg();
    m.id = nextMsg++; m.from = from.id; m.to = to.id; m.time = System.currentTimeMillis();
    m.subject = subject; m.body = body; m.outKept = keep;
    msgs.add(m);
    return m;
  }

  User byName(String name) {
    if (name == null) return null;
    for (User u : users.values()) if (u.name.equalsIgnoreCase(name.trim())) return u;
    return null;
  }

  /** A user id or a name. */
  User byRef(String ref) {
    ref = ref.trim();
    if (ref.matches("\\d+") && users.containsKey(Integer.valueOf(ref))) return users.get(Integer.valueOf(ref));
    return byName(ref);
  }

  User login(String name, String pass) {
    User u = byName(name);
    return u != null && u.pass.equals(pass) ? u : null;
  }

  /** Who the Cookie header names: HydeUser...FID=n, or HydeUser...Pword=md5&Name=... as the app builds it. */
  User byCookie(String cookie) {
    if (cookie == null) return null;
    for (String c : cookie.split(";")) {
      c = c.trim();
      int eq = c.indexOf('=');
      if (eq < 0 || !c.substring(0, eq).replace("%5F", "_").equalsIgnoreCase("HydeUser_Ver01")) continue;
      Map<String, String> v = new HashMap<String, String>();
      for (String kv : c.substring(eq + 1).split("&")) {
        int e = kv.indexOf('=');
        if (e > 0) v.put(kv.substring(0, e), kv.substring(e + 1));
      }
      String fid = v.get("FID");
      if (fid != null && fid.matches("\\d+")) return users.get(Integer.valueOf(fid));
      User u = byName(Site.decode(v.get("Name")));
      if (u != null && v.get("Pword") != null && md5(u.pass).equalsIgnoreCase(v.get("Pword"))) return u;
    }
    return null;
  }

  static String md5(String s) {
    try {
      StringBuilder b = new StringBuilder();
      for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
        b.append(String.format("%02x", x & 0xff));
      return b.toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  int unread(User u) {
    int n = 0;
    for (Msg m : msgs) if (m.to == u.id && !m.inDel && !m.read) n++;
    return n;
  }

  boolean canRead(Forum f, User u) { return !f.closed || (u != null && u.id == f.mod); }
  boolean isMod(User u, Topic t) { return u != null && forums.get(t.forum).mod == u.id; }

  /** A forum's topics, newest last post first. */
  List<Topic> topicsOf(Forum f) {
    List<Topic> l = new ArrayList<Topic>();
    for (Topic t : topics.values()) if (t.forum == f.id) l.add(t);
    Collections.sort(l, new Comparator<Topic>() {
      public int compare(Topic a, Topic b) { return Long.compare(b.last().time, a.last().time); }
    });
    return l;
  }

  Topic topicOf(Post p) {
    for (Topic t : topics.values()) if (t.posts.contains(p)) return t;
    return null;
  }

  Post postById(int id) {
    for (Topic t : topics.values()) for (Post p : t.posts) if (p.id == id) return p;
    return null;
  }

  int postCount(User u) {
    int n = 0;
    for (Topic t : topics.values()) for (Post p : t.posts) if (p.user == u.id) n++;
    return n;
  }

  Msg msg(int id) {
    for (Msg m : msgs) if (m.id == id) return m;
    return null;
  }

  String issueCode(User u) {
    Random r = new Random();
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 5; i++) code.append(r.nextInt(10));
    String token = Long.toHexString(r.nextLong() & Long.MAX_VALUE);
    codes.put(token, code.toString());
    u.code = code.toString();
    return token;
  }
}
