// Stand-in for the app's server, for tests and the start command; not the real service.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

/** Test helpers that talk to StubServer over HTTPS (needs the hosts file and trust store flags). */
public final class StubClient {
    public static final String BASE = "https://poipiku.com";

    private StubClient() {}

    /** Creates a user and returns its login cookie value (the part after "POIPIKU_LK="). */
    public static String newUser(String nickname, String email, String password) {
        return newUser(nickname, email, password, false, null);
    }

    /** As above; passport makes a paying user, a non-null twitterAccount links Twitter (one list "list1", id 1001). */
    public static String newUser(String nickname, String email, String password, boolean passport, String twitterAccount) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("NN", nickname);
        p.put("EM", email);
        p.put("PW", password);
        if (passport) p.put("PASSPORT", "1");
        if (twitterAccount != null) p.put("TWITTER", twitterAccount);
        return json(post(BASE + "/stub/NewUser", null, p)).optString("POIPIKU_LK");
    }

    /** The user id the cookie logs in as, or -1. */
    public static int userId(String cookie) {
        return json(post(BASE + "/api/CheckLoginF.jsp", cookie, null)).optInt("user_id", -1);
    }

    /** Adds a reaction (type 1 comment, 2 follow, 3 heart) to user uid's activity list. */
    public static void addReaction(int uid, String who, int type, String des, int iid) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("UID", String.valueOf(uid));
        p.put("NN", who);
        p.put("TYP", String.valueOf(type));
        p.put("DES", des);
        p.put("IID", String.valueOf(iid));
        post(BASE + "/stub/AddReaction", null, p);
    }

    /** The whole server-side state of a user; {"user_id": -1} when unknown. */
    public static JSONObject user(int id) {
        return json(get(BASE + "/stub/User?ID=" + id, null));
    }

    public static String get(String url, String cookie) {
        return request("GET", url, cookie, null);
    }

    public static String post(String url, String cookie, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            if (params != null)
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return request("POST", url, cookie, sb.toString());
    }

    private static String request(String method, String url, String cookie, String body) {
        StubServer.ensureStarted();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (cookie != null && !cookie.isEmpty())
                c.setRequestProperty("Cookie", cookie.contains("POIPIKU_LK=") ? cookie : "POIPIKU_LK=" + cookie);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
            }
            String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
            if (code != 200) throw new IllegalStateException("HTTP " + code + " for " + url + ": " + s);
            return s;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(method + " " + url + " failed", e);
        }
    }

    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("not JSON: " + s, e);
        }
    }
}
