/*
 * Each get or post starts its own thread, so several requests can run at once; the only state they
 * share is the main-thread handler. get puts the fields in the url and sends no body, while post
 * always writes a body, even an empty one. send runs onStart, and request then writes the body,
 * reads the whole response into a string and posts exactly one of onSuccess or onFailure to the
 * main thread.
 */
package com.jalroria.music.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Sends one HTTP request per call on a background thread and hands the answer to an
 * AjaxCallBack on the main (UI) thread. Text fields go form-encoded in UTF-8; a post that
 * carries a file goes as multipart/form-data. HttpURLConnection follows the system's HTTP proxy
 * setting.
 */
public class FinalHttp {
	/**
	 * Used for both connecting and each read, so a stalled server ends in onFailure with errorNo 0
	 * after 10 seconds.
	 */
	private static final int TIMEOUT = 10 * 1000;
	private static final String ENCODING = "UTF-8";

	/**
	 * Bound to the main looper, so callbacks reach the UI thread even when FinalHttp is created on
	 * another thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The url with the params' query string; joined with "&" when the url already has a "?".
	 */
	public static String getUrlWithQueryString(String url, AjaxParams params) {
		if (params == null) {
			return url;
		}
		String query = params.getParamString();
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	public void get(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		send("GET", getUrlWithQueryString(url, params), null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		// A null params becomes an empty one, so a POST always carries a body and request can tell
		// it from a GET by params alone.
		send("POST", url, params == null ? new AjaxParams() : params, callBack);
	}

	private void send(final String method, final String url, final AjaxParams params,
			final AjaxCallBack<String> callBack) {
		// On the UI thread onStart runs at once, before the request thread exists; from any other
		// thread it is queued to the main thread instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callBack.onStart();
		} else {
			handler.post(new Runnable() {
				public void run() {
					callBack.onStart();
				}
			});
		}
		new Thread("FinalHttp") {
			public void run() {
				request(method, url, params, callBack);
			}
		}.start();
	}

	private void request(String method, String url, AjaxParams params,
			final AjaxCallBack<String> callBack) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			if (params != null) {
				byte[] body;
				if (params.hasFiles()) {
					// A random boundary keeps the separator from turning up inside a file's bytes.
					String boundary = "----FinalHttp" + UUID.randomUUID().toString().replace("-", "");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipart(params, boundary);
				} else {
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=" + ENCODING);
					body = params.getParamString().getBytes(ENCODING);
				}
				conn.setDoOutput(true);
				// The length is known in advance because the whole body is built in memory first,
				// so the connection streams it without buffering a copy.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			final int code = conn.getResponseCode();
			final String message = conn.getResponseMessage();
			// For a status of 400 or more getInputStream throws, so the error body is read
			// instead; it may be null, which gives an empty text.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			final String text = in == null ? "" : new String(readAll(in), charset(conn.getContentType()));
			// Any other status, including a redirect that was not followed, counts as a failure
			// carrying that code.
			if (code >= 200 && code < 300) {
				handler.post(new Runnable() {
					public void run() {
						callBack.onSuccess(text);
					}
				});
			} else {
				fail(callBack, new IOException("HTTP " + code + " " + message), code, message);
			}
		} catch (IOException e) {
			// Timeouts, unreachable hosts and unreadable upload files all land here with errorNo
			// 0.
			fail(callBack, e, 0, e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void fail(final AjaxCallBack<String> callBack, final Throwable t, final int code,
			final String message) {
		handler.post(new Runnable() {
			public void run() {
				callBack.onFailure(t, code, message);
			}
		});
	}

	/**
	 * Text fields come first, then files, each part ending in CRLF, and the closing boundary ends
	 * with "--"; every file is read wholly into memory.
	 */
	private static byte[] multipart(AjaxParams params, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"\r\nContent-Type: text/plain; charset=" + ENCODING + "\r\n\r\n").getBytes(ENCODING));
			out.write(entry.getValue().getBytes(ENCODING));
			out.write("\r\n".getBytes(ENCODING));
		}
		for (Map.Entry<String, File> entry : params.fileParams.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"; filename=\"" + entry.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(ENCODING));
			// readAll closes this stream when it is done.
			FileInputStream in = new FileInputStream(entry.getValue());
			out.write(readAll(in));
			out.write("\r\n".getBytes(ENCODING));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(ENCODING));
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8 * 1024];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * For example "text/html; charset=\"GBK\"" gives GBK, and a missing header or missing charset
	 * gives UTF-8.
	 */
	private static String charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring(8).replace("\"", "");
				}
			}
		}
		return ENCODING;
	}
}
