/*
 * get and both post overloads all end in send. encode turns the map into a form string, which get
 * appends to the URL and post writes as the body. send adds the cookie and any extra headers, then
 * reads the whole response as UTF-8. An HTTP error status makes getInputStream throw, so it also
 * yields the empty result.
 */
package jp.elrofen.poipiku.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP GET and POST with the login cookie. Each returns the response body, or "" when the request
 * fails.
 */
public class HttpSender {

	public static String get(String url, String cookie, Map<String, String> param) {
		String query = encode(param);
		if (!query.isEmpty()) {
			// Joined with & when the URL already has a query: "a?x=1" with {k: "v w"} gives
			// "a?x=1&k=v+w".
			url += (url.contains("?") ? "&" : "?") + query;
		}
		return send(url, "GET", cookie, null, null);
	}

	public static String post(String url, String cookie, Map<String, String> param) {
		return send(url, "POST", cookie, encode(param), null);
	}

	public static String post(String url, String cookie, Map<String, String> param, Map<String, String> headers) {
		return send(url, "POST", cookie, encode(param), headers);
	}

	/**
	 * A null map gives "" and a null value is sent as an empty one. On an encoding error, the
	 * pairs built so far are returned. Pairs follow the map's iteration order.
	 */
	private static String encode(Map<String, String> param) {
		StringBuilder sb = new StringBuilder();
		if (param == null) {
			return "";
		}
		try {
			for (Map.Entry<String, String> e : param.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private static String send(String url, String method, String cookie, String body, Map<String, String> headers) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(method);
			// Timeouts are in milliseconds: 15 s to connect and 60 s to read.
			con.setConnectTimeout(15000);
			con.setReadTimeout(60000);
			if (cookie != null && !cookie.isEmpty()) {
				con.setRequestProperty("Cookie", cookie);
			}
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					// These are set after Cookie, so a Cookie entry here replaces it. A
					// Content-Type entry here is in turn replaced whenever there is a body.
					con.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int size;
			while ((size = in.read(buffer)) != -1) {
				result.write(buffer, 0, size);
			}
			in.close();
			return result.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
