// Replacement for the lazy image loader: downloads an image once into a folder on external storage and hands the decoded bitmap to the UI thread.
package yanbin.imagelazyload;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);

	/**
	 * Loads url into Environment.getExternalStorageDirectory()+dir (reusing a file saved before),
	 * then calls onDownloadSucc on the UI thread. Nothing is called when the image cannot be had.
	 */
	public void imageDownload(final String url, final ImageView imageView,
			final String dir, final Activity activity,
			final OnImageDownload callback) {
		if (url == null || url.length() == 0) {
			return;
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					File folder = new File(Environment.getExternalStorageDirectory()
							+ dir);
					folder.mkdirs();
					File file = new File(folder, fileName(url));
					// Rows showing the same url at once wait for one download and reuse its file.
					synchronized (file.getPath().intern()) {
						if (!file.exists()) {
							download(url, file);
						}
					}
					final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					if (bitmap != null && callback != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onDownloadSucc(bitmap, url, imageView);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Writes to a temporary file first, so a broken download is never reused. */
	private static void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		File tmp = new File(file.getPath() + ".tmp");
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				throw new Exception("cannot save " + file);
			}
		} finally {
			tmp.delete();
			conn.disconnect();
		}
	}

	private static String fileName(String url) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
