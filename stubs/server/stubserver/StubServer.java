// Stand-in for the app's server, for tests and the start command; not the real service.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/** One HTTPS server on 127.0.0.1:443 answering the app's API paths from in-memory state. */
public final class StubServer {
    private static HttpsServer server;
    private static boolean elsewhere; // port already bound by another class loader or process
    private static final Object LOCK = new Object();
    private static final SecureRandom RND = new SecureRandom();
    private static final String FILES = "https://poipiku.com/files/";
    private static final int[] CAT_IDS = {1, 4, 5, 6, 7, 9, 10, 11, 14, 15, 16, 17, 18, 22, 23};
    private static final String[] CAT_NAMES = {"Doodle", "Finished", "Practice", "Study", "Reaction", "Comic",
            "Progress", "Idea", "Prompt", "Archive", "Adult", "Coloring", "Line art", "Reference", "Other"};

    static final class User {
        int id, ngAd, ngDl, ngReact, passport, icon, header, bg, nComment, nFollow, nHeart;
        String nick, email, password, cookie, profile = "", mute = "", newEmail = "";
        JSONObject twitter; // null = not linked
        JSONArray twLists = new JSONArray(), tokens = new JSONArray();
        List<Object[]> reactions = new ArrayList<Object[]>(); // {type, who, iid, des, millis}
    }

    static final class Work {
        int id, owner, category, publishId, openId, editorId;
        String desc = "", tags = "", password = "", twListId = "", start = "", end = "";
        boolean tweet, tweetImage, limited, tweeted, tweetedImage;
        List<Integer> files = new ArrayList<Integer>();
    }

    private static final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private static final Map<Integer, Work> works = new LinkedHashMap<Integer, Work>();
    private static final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
    private static int nextUser = 1, nextWork = 1, nextFile = 1;
    private static String failNext = ""; // the path whose next request fails (tests)

    private StubServer() {}

    /** Starts the server once per JVM; returns quietly if port 443 is already bound. */
    public static synchronized void ensureStarted() {
        if (server != null || elsewhere) return;
        final Exception[] err = new Exception[1];
        Thread t = new Thread(new Runnable() { // daemon parent => daemon dispatcher thread
            public void run() {
                try { start(); } catch (Exception e) { err[0] = e; }
            }
        });
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (err[0] instanceof BindException) { elsewhere = true; return; }
        if (err[0] != null) throw new IllegalStateException("stub server failed to start", err[0]);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on port 443 of " + java.net.InetAddress.getByName("poipiku.com").getHostAddress());
        Thread.currentThread().join();
    }

    private static void start() throws Exception {
        char[] pw = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server/stub-keystore.p12"));
        try { ks.load(in, pw); } finally { in.close(); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The address the hosts file gives the app's host names (127.0.0.1 as shipped).
        HttpsServer s = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("poipiku.com"), 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newFixedThreadPool(4, new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        }));
        s.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) { serve(ex); }
        });
        s.start();
        server = s;
    }

    // ---- HTTP plumbing ----

    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<String, String>();
            parse(ex.getRequestURI().getRawQuery(), p);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            parse(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
            if (path.startsWith("/files/")) {
                String name = path.substring(7);
                if (name.indexOf('.') >= 0) name = name.substring(0, name.indexOf('.'));
                byte[] b;
                synchronized (LOCK) { b = files.get(toInt(name, -1)); }
                if (b == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
                send(ex, 200, sniff(b), b);
                return;
            }
            JSONObject out;
            synchronized (LOCK) {
                if (path.equals(failNext)) { failNext = ""; throw new IllegalStateException("failed on request"); }
                out = api(path, p, cookieUser(ex));
            }
            if (out == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static void parse(String s, Map<String, String> p) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static User cookieUser(HttpExchange ex) {
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs == null) return null;
        for (String h : hs)
            for (String c : h.split(";")) {
                c = c.trim();
                if (!c.startsWith("POIPIKU_LK=")) continue;
                String v = c.substring(11);
                synchronized (LOCK) {
                    for (User u : users.values()) if (u.cookie.equals(v)) return u;
                }
            }
        return null;
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') return "image/webp";
        return "application/octet-stream";
    }

    // ---- helpers ----

    private static int toInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static String str(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v; }

    /** The cookie's user, unless the request names another user id in key. */
    private static User me(User u, Map<String, String> p, String key) {
        if (u == null) return null;
        String v = p.get(key);
        return v == null || v.isEmpty() || toInt(v, -2) == u.id ? u : null;
    }

    private static String newCookie() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** DATA: URL-encoded Base64 (after normal form decoding); null when not decodable. */
    private static byte[] data(Map<String, String> p) {
        try {
            String d = str(p, "DATA");
            if (d.indexOf('%') >= 0) d = URLDecoder.decode(d, "UTF-8");
            byte[] b = Base64.getDecoder().decode(d.replaceAll("\\s", ""));
            return b.length == 0 ? null : b;
        } catch (Exception e) {
            return null;
        }
    }

    private static int store(byte[] b) { files.put(nextFile, b); return nextFile++; }

    private static JSONObject res(int r) throws Exception { return new JSONObject().put("result", r); }

    private static String img(int fileId, String def) {
        return fileId > 0 ? "//poipiku.com/files/" + fileId : "//poipiku.com/img/" + def;
    }

    private static String firstUrl(Work w) { return w == null || w.files.isEmpty() ? "" : FILES + w.files.get(0); }

    private static Work ownWork(User u, Map<String, String> p) {
        Work w = works.get(toInt(str(p, "IID"), -1));
        return u == null || w == null || w.owner != u.id ? null : w;
    }

    private static void setWork(Work w, Map<String, String> p) {
        if (p.containsKey("CAT")) w.category = toInt(p.get("CAT"), 0);
        if (p.containsKey("DES")) w.desc = p.get("DES");
        if (p.containsKey("TAG")) w.tags = p.get("TAG");
        if (p.containsKey("PID")) w.publishId = toInt(p.get("PID"), 0);
        if (p.containsKey("PLID")) w.twListId = p.get("PLID");
        if (p.containsKey("LTP")) w.limited = "true".equals(p.get("LTP"));
        if (p.containsKey("PST")) w.start = p.get("PST");
        if (p.containsKey("PED")) w.end = p.get("PED");
        if (p.containsKey("PPW")) w.password = p.get("PPW");
        if (p.containsKey("REC")) w.openId = toInt(p.get("REC"), 0);
        if (p.containsKey("TWT")) w.tweet = "1".equals(p.get("TWT"));
        if (p.containsKey("TWI")) w.tweetImage = "1".equals(p.get("TWI"));
        if (p.containsKey("ED")) w.editorId = toInt(p.get("ED"), 0);
    }

    private static JSONObject workJson(Work w) throws Exception {
        JSONObject o = new JSONObject();
        o.put("user_id", w.owner).put("content_id", w.id).put("category", w.category).put("description", w.desc)
                .put("password", w.password).put("tag_list", w.tags).put("open_id", w.openId)
                .put("publish_id", w.publishId).put("twitter_list_id", w.twListId)
                // Whether the owner can tweet at all (linked to Twitter), as the upload form reads it.
                .put("tweet_flag", users.get(w.owner) != null && users.get(w.owner).twitter != null)
                .put("tweet_when_published", w.tweet ? (w.tweetImage ? 3 : 1) : 0)
                .put("limited_time_publish", w.limited).put("start_date", w.start).put("end_date", w.end)
                .put("editor_id", w.editorId);
        JSONArray fa = new JSONArray();
        for (int i = 0; i < w.files.size(); i++)
            fa.put(new JSONObject().put("file_id", w.files.get(i)).put("file_url", FILES + w.files.get(i)).put("file_order", i));
        return o.put("files", fa);
    }

    private static void deleteWork(Work w) {
        for (int f : w.files) files.remove(f);
        works.remove(w.id);
    }

    // ---- the API ----

    private static JSONObject api(String path, Map<String, String> p, User cu) throws Exception {
        User u;
        Work w;
        byte[] b;
        String s;
        switch (path) {
        case "/api/CheckLoginF.jsp": {
            JSONObject o = new JSONObject().put("user_id", cu == null ? -1 : cu.id)
                    .put("POIPIKU_LK", cu == null ? "" : cu.cookie).put("lang_id", "ja")
                    .put("passport_id", cu == null ? 0 : cu.passport);
            for (String k : new String[]{"DESC_MAX_UPLOAD", "DESC_MAX_PASETE", "DESC_MAX_BASIC_PAINT", "DESC_MAX_TEXT"}) o.put(k, 200);
            return o.put("TEXT_MAX_UPLOAD", 0).put("TEXT_MAX_PASETE", 0).put("TEXT_MAX_BASIC_PAINT", 0)
                    .put("TEXT_MAX_TEXT", 10000).put("UPLOAD_FILE_MAX", 200).put("UPLOAD_FILE_TOTAL_SIZE", 50);
        }
        case "/api/MyEditSettingF.jsp": {
            u = cu;
            JSONObject o = new JSONObject().put("user_id", u == null ? -1 : u.id);
            int pass = u == null ? 0 : u.passport;
            o.put("passport_id", pass).put("premiun_id", pass).put("user_name", u == null ? "" : u.nick)
                    .put("profile_icon_image_url", img(u == null ? 0 : u.icon, "default_user.jpg"))
                    .put("profile_header_image_url", img(u == null ? 0 : u.header, "default_transparency.gif"))
                    .put("profile_bg_image_url", img(u == null ? 0 : u.bg, "default_transparency.gif"))
                    .put("profile_message", u == null ? "" : u.profile).put("mute_keyword", u == null ? "" : u.mute)
                    .put("ng_ad_mode", u == null ? 0 : u.ngAd).put("ng_download", u == null ? 0 : u.ngDl)
                    .put("ng_reaction", u == null ? 0 : u.ngReact).put("email_address", u == null ? "" : u.email)
                    .put("email_address_confirmed", u != null && !u.email.isEmpty())
                    .put("new_email_address", u == null ? "" : u.newEmail)
                    .put("how_to_use", "/how_to_use.html")
                    .put("terms_of_service_url", "/terms.html")
                    .put("guidelines_url", "/guideline.html")
                    .put("privacy_policy_url", "/privacy.html")
                    .put("info_account_url", "/info_account.html")
                    .put("official_twitter_url", "https://twitter.com/official")
                    .put("inquiry_url", "https://poipiku.com/inquiry.html");
            return o.put("twitter_link_info", u == null || u.twitter == null ? JSONObject.NULL : new JSONObject(u.twitter.toString()));
        }
        case "/api/UpdateNickNameF.jsp":
            if ((u = me(cu, p, "ID")) == null || str(p, "NN").trim().isEmpty()) return res(-1);
            u.nick = str(p, "NN").trim();
            return res(u.id);
        case "/api/UpdateProfileTxtF.jsp":
            if ((u = me(cu, p, "ID")) == null) return res(-1);
            u.profile = str(p, "DES");
            return res(1);
        case "/api/UpdateMuteKeywordF.jsp":
            if ((u = me(cu, p, "UID")) == null) return res(-1);
            u.mute = str(p, "DES");
            return res(1);
        case "/api/UpdateNgReactionF.jsp":
        case "/api/UpdateNgAdModeF.jsp":
        case "/api/UpdateNgDownloadF.jsp": {
            s = str(p, "MID");
            if ((u = me(cu, p, "UID")) == null || !(s.equals("1") || s.equals("0"))) return res(-1);
            int v = toInt(s, 0);
            if (path.contains("Reaction")) u.ngReact = v; else if (path.contains("AdMode")) u.ngAd = v; else u.ngDl = v;
            return res(v);
        }
        case "/api/UpdateAutoTweetF.jsp": {
            if ((u = me(cu, p, "ID")) == null || u.twitter == null) return res(-1);
            int day = toInt(str(p, "AW"), -1), time = toInt(str(p, "AT"), -1);
            u.twitter.put("tweet_day", day).put("tweet_time", time).put("tweet_regularly_enabled", day != -1 || time != -1)
                    .put("default_tweet_message", str(p, "AD")).put("tweet_with_thumbnail_enabled", toInt(str(p, "ATN"), 0));
            return res(1);
        }
        case "/api/UpdateEmailAddressF.jsp":
            if ((u = me(cu, p, "ID")) == null || str(p, "EM").indexOf('@') < 1) return res(-1);
            u.newEmail = str(p, "EM").trim();
            return res(1);
        case "/api/UpdatePasswordF.jsp": {
            u = me(cu, p, "ID");
            int r;
            if (u == null) r = -1;
            else if (!u.password.equals(str(p, "PW"))) r = -10;
            else if (str(p, "PW1").isEmpty() || !str(p, "PW1").equals(str(p, "PW2"))) r = -1;
            else { u.password = str(p, "PW1"); u.cookie = newCookie(); r = u.id; }
            return res(r).put("POIPIKU_LK", u == null ? "" : u.cookie);
        }
        case "/api/DeleteUserF.jsp":
            if ((u = me(cu, p, p.containsKey("ID") ? "ID" : "UID")) == null) return res(-1);
            for (Work x : new ArrayList<Work>(works.values())) if (x.owner == u.id) deleteWork(x);
            files.remove(u.icon); files.remove(u.header); files.remove(u.bg);
            users.remove(u.id);
            return res(1);
        case "/api/UpdateProfileFileF.jsp":
        case "/api/UpdateProfileHeaderFileF.jsp":
        case "/api/UpdateProfileBgFileF.jsp": {
            if ((u = me(cu, p, "UID")) == null || (b = data(p)) == null) return res(-1);
            int f = store(b);
            if (path.contains("Header")) { files.remove(u.header); u.header = f; }
            else if (path.contains("Bg")) { files.remove(u.bg); u.bg = f; }
            else { files.remove(u.icon); u.icon = f; }
            return res(0);
        }
        case "/api/ResetProfileFileF.jsp": {
            int md = toInt(str(p, "MD"), 0);
            if ((u = me(cu, p, "ID")) == null || md < 1 || md > 3) return res(-1);
            if (md == 1) { files.remove(u.icon); u.icon = 0; }
            else if (md == 2) { files.remove(u.header); u.header = 0; }
            else { files.remove(u.bg); u.bg = 0; }
            return res(1);
        }
        case "/api/GetCategoryListF.jsp": {
            JSONArray ids = new JSONArray(), names = new JSONArray();
            for (int i = 0; i < CAT_IDS.length; i++) { ids.put(String.valueOf(CAT_IDS[i])); names.put(CAT_NAMES[i]); }
            return new JSONObject().put("user_id", cu == null ? -1 : cu.id).put("category_id", ids).put("category_name", names);
        }
        case "/api/TwitterMyListF.jsp":
            return new JSONObject().put("twitter_open_list",
                    cu == null || cu.twitter == null ? new JSONArray() : new JSONArray(cu.twLists.toString()));
        case "/api/UploadFileFirstF.jsp": {
            if ((u = me(cu, p, "UID")) == null) return res(-1).put("content_id", -1);
            if ((b = data(p)) == null) return res(-2).put("content_id", -1);
            w = new Work();
            w.id = nextWork++;
            w.owner = u.id;
            setWork(w, p);
            w.files.add(store(b));
            works.put(w.id, w);
            return res(0).put("content_id", w.id);
        }
        case "/api/UploadFileAppendF.jsp":
        case "/api/UpdateFileAppendF.jsp":
            if ((w = ownWork(me(cu, p, "UID"), p)) == null) return res(-1);
            if ((b = data(p)) == null) return res(-2);
            int f = store(b);
            w.files.add(f);
            return res(f);
        case "/api/UploadFileRefTwitterF.jsp":
            if ((w = ownWork(me(cu, p, "UID"), p)) == null) return res(-1);
            if (p.containsKey("PID")) w.publishId = toInt(p.get("PID"), w.publishId);
            if (p.containsKey("PLID")) w.twListId = p.get("PLID");
            return res(0);
        case "/api/UploadFileTweetF.jsp":
            if ((w = ownWork(me(cu, p, "UID"), p)) == null) return res(-1);
            w.tweeted = true;
            w.tweetedImage = "1".equals(p.get("TWI"));
            return res(0);
        case "/api/UpdateFileRefTwitterF.jsp":
            if ((w = ownWork(me(cu, p, "UID"), p)) == null) return res(-1);
            setWork(w, p);
            return res(0);
        case "/api/UpdateFileOrderF.jsp": {
            if ((w = ownWork(me(cu, p, "UID"), p)) == null) return res(-1);
            List<Integer> order = new ArrayList<Integer>();
            for (String id : str(p, "AID").split(",")) {
                if (id.trim().isEmpty()) continue;
                int x = toInt(id, -1);
                if (!w.files.contains(x) || order.contains(x)) return res(-2);
                order.add(x);
            }
            for (int x : w.files) if (!order.contains(x)) files.remove(x);
            w.files = order;
            return res(0);
        }
        case "/api/GetIllustFileListF.jsp": {
            w = works.get(toInt(str(p, "TD"), -1));
            if (w != null && cu != null && w.owner == cu.id) return workJson(w);
            Work e = new Work();
            e.owner = -1;
            e.id = -1;
            return workJson(e);
        }
        case "/api/MyIllustListF.jsp": {
            int uid = toInt(str(p, "ID"), -1), pg = Math.max(0, toInt(str(p, "PG"), 0));
            u = users.get(uid);
            List<Work> mine = new ArrayList<Work>();
            for (Work x : works.values()) if (x.owner == uid) mine.add(0, x);
            JSONArray list = new JSONArray();
            for (int i = pg * 12; i < Math.min(mine.size(), pg * 12 + 12); i++) {
                Work x = mine.get(i);
                list.put(new JSONObject().put("content_id", x.id).put("user_id", x.owner)
                        .put("category_id", String.valueOf(x.category)).put("file_num", x.files.size())
                        .put("file_url", firstUrl(x)).put("description", x.desc)
                        .put("publish_id", x.publishId).put("editor_id", x.editorId));
            }
            return new JSONObject().put("user_id", u == null ? -1 : uid).put("content_list", list)
                    .put("content_num_total", String.valueOf(mine.size()))
                    .put("twitter_link", u == null || u.twitter == null ? "" : "https://twitter.com/" + u.twitter.getString("twitter_account_name"));
        }
        case "/api/ActivityListF.jsp": {
            JSONArray list = new JSONArray();
            if (cu != null) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                for (int i = cu.reactions.size() - 1; i >= 0; i--) {
                    Object[] r = cu.reactions.get(i);
                    list.put(new JSONObject().put("info_type", (Integer) r[0]).put("user_name", r[1])
                            .put("content_id", (Integer) r[2]).put("description", r[3])
                            .put("info_date", fmt.format(new Date((Long) r[4])))
                            .put("file_url", firstUrl(works.get((Integer) r[2]))));
                }
                cu.nComment = cu.nFollow = cu.nHeart = 0;
            }
            return new JSONObject().put("reaction_list", list);
        }
        case "/f/CheckNotifyF.jsp":
            return new JSONObject().put("notify_comment", cu == null ? 0 : cu.nComment)
                    .put("notify_follow", cu == null ? 0 : cu.nFollow).put("notify_heart", cu == null ? 0 : cu.nHeart);
        case "/api/RegistNotificationTokenF.jsp":
            if ((u = me(cu, p, "UID")) == null || !p.containsKey("UID") || str(p, "TKN").isEmpty()) return res(-1);
            for (int i = 0; i < u.tokens.length(); i++)
                if (u.tokens.getJSONObject(i).getString("token").equals(str(p, "TKN"))) { u.tokens.remove(i); break; }
            u.tokens.put(new JSONObject().put("token", str(p, "TKN")).put("type", toInt(str(p, "TYP"), 0)));
            return res(1);
        // ---- test/admin paths (never called by the app) ----
        case "/stub/NewUser":
            u = new User();
            u.id = nextUser++;
            u.nick = str(p, "NN");
            u.email = str(p, "EM");
            u.password = str(p, "PW");
            u.cookie = newCookie();
            u.passport = "1".equals(p.get("PASSPORT")) ? 1 : 0;
            if (!str(p, "TWITTER").isEmpty()) {
                u.twitter = new JSONObject().put("twitter_account_name", p.get("TWITTER")).put("tweet_regularly_enabled", false)
                        .put("tweet_day", -1).put("tweet_time", -1).put("default_tweet_message", "")
                        .put("tweet_with_thumbnail_enabled", 0);
                u.twLists.put(new JSONObject().put("name", "list1").put("id", 1001L));
            }
            users.put(u.id, u);
            return new JSONObject().put("user_id", u.id).put("POIPIKU_LK", u.cookie);
        case "/stub/FailNext":
            if (p.containsKey("PATH")) failNext = str(p, "PATH");
            return new JSONObject().put("path", failNext);
        case "/stub/AddReaction": {
            int typ = toInt(str(p, "TYP"), 0);
            if ((u = users.get(toInt(str(p, "UID"), -1))) == null || typ < 1 || typ > 3) return res(-1);
            u.reactions.add(new Object[]{typ, str(p, "NN"), typ == 2 ? 0 : toInt(str(p, "IID"), 0), str(p, "DES"), System.currentTimeMillis()});
            if (typ == 1) u.nComment++; else if (typ == 2) u.nFollow++; else u.nHeart++;
            return res(1);
        }
        case "/stub/User": {
            if ((u = users.get(toInt(str(p, "ID"), -1))) == null) return new JSONObject().put("user_id", -1);
            JSONObject o = new JSONObject().put("user_id", u.id).put("nickname", u.nick).put("email", u.email)
                    .put("password", u.password).put("POIPIKU_LK", u.cookie).put("profile", u.profile)
                    .put("mute_keyword", u.mute).put("ng_ad_mode", u.ngAd).put("ng_download", u.ngDl)
                    .put("ng_reaction", u.ngReact).put("passport_id", u.passport).put("new_email_address", u.newEmail)
                    .put("profile_icon_file_id", u.icon).put("profile_header_file_id", u.header).put("profile_bg_file_id", u.bg)
                    .put("twitter_link_info", u.twitter == null ? JSONObject.NULL : u.twitter)
                    .put("twitter_open_list", u.twLists).put("tokens", u.tokens)
                    .put("notify_comment", u.nComment).put("notify_follow", u.nFollow).put("notify_heart", u.nHeart);
            JSONArray rs = new JSONArray();
            for (Object[] r : u.reactions)
                rs.put(new JSONObject().put("info_type", (Integer) r[0]).put("user_name", r[1]).put("content_id", (Integer) r[2])
                        .put("description", r[3]).put("time", (Long) r[4]));
            JSONArray ws = new JSONArray();
            for (Work x : works.values()) {
                if (x.owner != u.id) continue;
                JSONArray ids = new JSONArray();
                for (int fid : x.files) ids.put(fid);
                ws.put(workJson(x).put("file_ids", ids).put("tweet_image", x.tweetImage)
                        .put("tweeted", x.tweeted).put("tweeted_with_image", x.tweetedImage));
            }
            return new JSONObject(o.put("reactions", rs).put("works", ws).toString());
        }
        default:
            return null;
        }
    }
}
