// Stand-in for a ShareSDK platform's account store: holds the device's one local account per platform, kept in the app's preferences, with values made from it.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public class PlatformDb {
	private final String name;
	private final String key;
	private String userId;
	private boolean valid;

	PlatformDb(String name) {
		this.name = name;
		this.key = name.toLowerCase(Locale.US);
	}

	/** The first sign-in on an install makes its account; later ones sign the same account in. */
	void signIn() {
		SharedPreferences prefs = ShareSDK.context.getSharedPreferences("sharesdk_local", Context.MODE_PRIVATE);
		userId = prefs.getString(key, null);
		if (userId == null) {
			userId = key + "-" + UUID.randomUUID().toString().substring(0, 8);
			prefs.edit().putString(key, userId).commit();
		}
		valid = true;
	}

	boolean isValid() {
		return valid;
	}

	public void removeAccount() {
		// Only clears the in-memory flag and keeps the stored id, whereas ShareSDK also deletes
		// the saved account data.
		valid = false;
	}

	public String getUserId() {
		return valid ? userId : null;
	}

	public String getUserName() {
		return valid ? name + "用户" : null;
	}

	public String getToken() {
		return valid ? userId + "-token" : null;
	}

	public String getUserIcon() {
		return valid ? "http://127.0.0.1/" + userId + ".png" : null;
	}
}
