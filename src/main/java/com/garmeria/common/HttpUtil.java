/*
 * Sends GET or JSON POST requests over HttpURLConnection and returns the response body as UTF-8
 * text, or null on any non-200 status or exception. Every public request method funnels into
 * request with a timeout and an optional cookie. Any response carrying Set-Cookie replaces the
 * static session cookie shared by all callers, which getCookie returns and callers may pass back
 * into post. serializeCookie and deserializeCookie turn such a cookie into JSON text and back.
 */
package com.garmeria.common;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    public enum HttpMethod { Get, Post }

    /**
     * In milliseconds: 60 seconds for connect and read alike.
     */
    private static final int DEFAULT_TIMEOUT = 60000;
    /**
     * Replaced by the first cookie of any response with a Set-Cookie header, whatever its URL or
     * status.
     */
    private static Cookie sessionCookie;

    /** The session cookie a server last set (the security service's, at sign-in). */
    public static Cookie getCookie() {
        return sessionCookie;
    }

    public static String requestString(String url, HttpMethod method) {
        return request(url, method, null, null, DEFAULT_TIMEOUT, true, true);
    }

    public static String post(String url, String jsonBody) {
        return post(url, jsonBody, null);
    }

    public static String post(String url, String jsonBody, Cookie cookie) {
        return request(url, HttpMethod.Post, jsonBody, cookie, DEFAULT_TIMEOUT, true, true);
    }

    /**
     * Seconds are turned into milliseconds, e.g. 30 becomes 30000.
     */
    public static String post(String url, String jsonBody, Cookie cookie, int timeoutSeconds) {
        return request(url, HttpMethod.Post, jsonBody, cookie, timeoutSeconds * 1000, true, true);
    }

    public static String post(String url, String jsonBody, Cookie cookie, int timeoutMs, boolean connectTimeout, boolean readTimeout) {
        return request(url, HttpMethod.Post, jsonBody, cookie, timeoutMs, connectTimeout, readTimeout);
    }

    private static String request(String url, HttpMethod method, String body, Cookie cookie, int timeoutMs, boolean connectTimeout, boolean readTimeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method == HttpMethod.Get ? "GET" : "POST");
            if (connectTimeout) connection.setConnectTimeout(timeoutMs);
            if (readTimeout) connection.setReadTimeout(timeoutMs);
            if (cookie != null) {
                // Only name=value is sent; the cookie's domain and path are not matched against
                // the URL.
                connection.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
            if (method == HttpMethod.Post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // A null body goes out as an empty one.
                out.write((body == null ? "" : body).getBytes("UTF-8"));
                out.close();
            }
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the first cookie of the header is kept, and its domain comes from the
                // connection's host, not from the header.
                HttpCookie kept = HttpCookie.parse(setCookie).get(0);
                BasicClientCookie session = new BasicClientCookie(kept.getName(), kept.getValue());
                session.setDomain(connection.getURL().getHost());
                session.setPath(kept.getPath());
                sessionCookie = session;
            }
            // The cookie is captured before this check, so one from a failed response is still
            // kept; any status but 200, even 201 or 204, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readStream(new BufferedInputStream(connection.getInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in 4096-byte chunks until end of stream, closes it, and decodes all bytes as UTF-8 at
     * once so no multi-byte character is split across chunks.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * org.json drops a key whose value is null, so a cookie without a domain or path gives JSON
     * without those keys.
     */
    public static String serializeCookie(Cookie cookie) {
        if (cookie == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("name", cookie.getName());
            o.put("value", cookie.getValue());
            o.put("domain", cookie.getDomain());
            o.put("path", cookie.getPath());
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static Cookie deserializeCookie(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(text);
            // A missing name throws and so yields null; a missing value becomes an empty string,
            // and a missing domain or path stays null.
            BasicClientCookie cookie = new BasicClientCookie(o.getString("name"), o.optString("value"));
            cookie.setDomain(o.optString("domain", null));
            cookie.setPath(o.optString("path", null));
            return cookie;
        } catch (Exception e) {
            return null;
        }
    }
}
