// Stand-in for a ShareSDK platform's account store: holds one local account per platform, with values made from the platform name.
package cn.sharesdk.framework;

import java.util.Locale;

public class PlatformDb {
	private final String name;
	private final String key;
	private boolean valid;

	PlatformDb(String name) {
		this.name = name;
		this.key = name.toLowerCase(Locale.US);
	}

	void signIn() {
		valid = true;
	}

	boolean isValid() {
		return valid;
	}

	public void removeAccount() {
		valid = false;
	}

	public String getUserId() {
		return valid ? key + "-local-user" : null;
	}

	public String getUserName() {
		return valid ? name + "用户" : null;
	}

	public String getToken() {
		return valid ? key + "-local-token" : null;
	}

	public String getUserIcon() {
		return valid ? "http://127.0.0.1/" + key + "-local-user.png" : null;
	}
}
