/*
 * Makes one blocking HTTP request with HttpURLConnection and returns the body decoded as UTF-8.
 * encode turns the parameters into a form-encoded string, which is appended to the URL for GET or
 * written as the body for POST. Any other method value is sent as a GET without the query. Error
 * statuses are read from the error stream, and a missing stream gives "". An IOException is logged
 * and returned as null, and the connection is disconnected in finally on every path.
 */
package com.quabenix.albatha.utility;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls the portal's REST end points. The body is returned whatever the HTTP status; null means
 * no answer came at all.
 */
public class ServiceHandler {

    public final static int GET = 1;
    public final static int POST = 2;

    public String makeServiceCall(Context context, String url, int method, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            String query = encode(params);
            // Only a non-empty query is added, joined with & when the URL already has one, so
            // a?x=1 plus k=v becomes a?x=1&k=v.
            if (method == GET && query.length() > 0) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 15 s and each read up to 30 s. A timeout raises an
            // IOException and ends in the null result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (method == POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            // Statuses from 400 up are read from getErrorStream, which can be null when there is
            // no body; that case returns "" rather than null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoding only after the whole body is collected keeps multi-byte characters intact
            // when they fall across a 4096-byte buffer boundary.
            return body.toString("UTF-8");
        } catch (IOException e) {
            Utils.showLogsError("ServiceHandler", "No answer: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Joins name=value pairs with &, each side URL-encoded as UTF-8. A null list gives "", and a
     * null value is sent empty, so a="x y", b=null becomes a=x+y&b=.
     */
    private static String encode(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }
}
