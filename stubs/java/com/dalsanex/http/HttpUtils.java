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
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			return readBody(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * POSTs params as an application/x-www-form-urlencoded form and returns the body as a String,
	 * or null on a network error or a non-2xx answer.
	 */
	public static String postData(String url, HashMap<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (form.length() > 0)
						form.append('&');
					form.append(URLEncoder.encode(e.getKey(), "UTF-8"));
					form.append('=');
					form.append(URLEncoder.encode(e.getValue() != null ? e.getValue() : "", "UTF-8"));
				}
			}
			byte[] data = form.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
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
