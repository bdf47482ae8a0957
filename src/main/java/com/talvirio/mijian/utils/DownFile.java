/*
 * Downloads the update package over HttpURLConnection into a fixed file on external storage. It
 * checks the status first, sets the dialog's maximum from the content length, and copies in 4 KB
 * chunks while reporting the running total. The connection is closed whether the download succeeds
 * or throws.
 */
package com.talvirio.mijian.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.ProgressDialog;
import android.os.Environment;

/**
 * Downloads the update package to external storage.
 */
public class DownFile {

	/**
	 * Saves the file at url as mijian_update.apk in the external storage folder, showing the
	 * bytes received on pd. Throws when the download fails.
	 */
	public static File getFileFromServer(String url, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// A status other than 200 throws before any file is opened, so a failed request leaves
			// an earlier download untouched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// getContentLength returns -1 when the server sends no length, and the dialog then
			// gets -1 as its maximum.
			pd.setMax(conn.getContentLength());
			File dir = Environment.getExternalStorageDirectory();
			dir.mkdirs();
			// The name is fixed, so each download overwrites the previous package.
			File file = new File(dir, "mijian_update.apk");
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			int total = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// Progress is the total number of bytes written so far. For example, after three
				// full reads it is 12288.
				pd.setProgress(total);
			}
			fos.close();
			is.close();
			return file;
		} finally {
			conn.disconnect();
		}
	}
}
