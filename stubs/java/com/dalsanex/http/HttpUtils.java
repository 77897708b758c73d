/*
 * A small replacement for the maker's HTTP helper library (com.dalsanex.http), written from this
 * app's calls: a GET that returns the page body and a form POST that returns the response body.
 * Both block, so callers run them off the UI thread (AsyncTask), and both return null on any
 * error. HTTPS goes through the JVM's default trust store.
 */
package com.dalsanex.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

	private static final int TIMEOUT = 20000;

	/**
	 * GETs the url and returns the body as a String, or null on a network error or a non-2xx
	 * answer.
	 */
	public static String getStaticPage(String url) {
		return request(url, null);
	}

	/**
	 * POSTs params as an application/x-www-form-urlencoded form and returns the body as a String,
	 * or null on a network error or a non-2xx answer.
	 */
	public static String postData(String url, HashMap<String, String> params) {
		return request(url, params != null ? params : new HashMap<String, String>());
	}

	/**
	 * A GET when form is null, otherwise a POST of the form.
	 */
	private static String request(String url, HashMap<String, String> form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (form != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> e : form.entrySet()) {
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(e.getKey(), "UTF-8"));
					body.append('=');
					body.append(URLEncoder.encode(e.getValue() != null ? e.getValue() : "", "UTF-8"));
				}
				byte[] data = body.toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300)
			return null;
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
