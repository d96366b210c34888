package com.jalroria.music.network;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters for FinalHttp: text fields, and files that turn a post into
 * multipart/form-data. A null key or value is left out.
 */
public class AjaxParams {
	private static final String ENCODING = "UTF-8";

	LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
	LinkedHashMap<String, File> fileParams = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		if (key != null) {
			fileParams.put(key, file);
		}
	}

	boolean hasFiles() {
		return !fileParams.isEmpty();
	}

	/**
	 * The text fields form-encoded in UTF-8, e.g. "mobile=138&cont=%E4%BD%A0".
	 */
	String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), ENCODING)).append('=')
						.append(URLEncoder.encode(entry.getValue(), ENCODING));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
