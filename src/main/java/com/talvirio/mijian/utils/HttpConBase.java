/*
 * Sends one JSON POST over HttpURLConnection and returns the whole reply body, decoded in the
 * caller's charset; callers turn that text into JSON themselves.
 */
package com.talvirio.mijian.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request body to the backend and returns the reply as text.
 */
public class HttpConBase {

	/**
	 * Sends body as JSON in the given charset. A failed connection or a status other than 200
	 * throws, so callers handle both in their catch.
	 */
	public static String getJsonByPost(String url, String body, String charset)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Gives up after 10 seconds to connect or 15 seconds waiting for data, by throwing.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/json; charset=" + charset);
			OutputStream out = conn.getOutputStream();
			// The body is encoded in the same charset that the Content-Type header names.
			out.write(body.getBytes(charset));
			out.close();
			// Reading the response code completes the request. Any status other than 200 throws
			// here, before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// The whole reply is buffered in memory before it is decoded, so a multi-byte
			// character is never split across two 4 KB reads.
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			// The reply is decoded with the caller's charset, not with any charset named in the
			// reply's headers.
			return new String(bos.toByteArray(), charset);
		} finally {
			conn.disconnect();
		}
	}
}
