/*
 * Gives the app version by passing the call on to IsPhone, and deletes files or whole folder trees
 * recursively.
 */
package com.talvirio.mijian.utils;

import java.io.File;

import android.content.Context;

/**
 * App version and file helpers.
 */
public class AndroidUtils {

	/**
	 * The versionName of this app, e.g. "1.0"; callers parse it as a number.
	 */
	public static String getAppVersion(Context context) {
		return IsPhone.getAppVersionName(context);
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void delete(File file) {
		// A null or missing path ends the call at once, so calling it twice is harmless.
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles returns null for a plain file, which ends the recursion. A folder's children
		// are deleted first because File.delete does not remove a folder that still has contents.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
