// Stand-in for a ShareSDK platform: showUser signs in one local account and share posts nowhere; both end in onComplete on the calling thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	/** Action codes handed to the listener. */
	static final int ACTION_USER_INFO = 8;
	static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
		this.db = new PlatformDb(name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	/**
	 * valid lives only in memory, so this is false after every restart until showUser runs,
	 * whereas ShareSDK keeps a sign-in across restarts.
	 */
	public boolean isValid() {
		return db.isValid();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Signs in the local account (account null means the current user) and reports its details. */
	public void showUser(String account) {
		db.signIn();
		if (listener != null) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("id", db.getUserId());
			res.put("nickname", db.getUserName());
			res.put("icon", db.getUserIcon());
			listener.onComplete(this, ACTION_USER_INFO, res);
		}
	}

	/** Reports the share as done, with the shared fields as the result. */
	public void share(ShareParams sp) {
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE,
					new HashMap<String, Object>(sp.values));
		}
	}

	public static class ShareParams {
		final HashMap<String, Object> values = new HashMap<String, Object>();

		public void setText(String text) {
			values.put("text", text);
		}

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			values.put("titleUrl", titleUrl);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		public void setShareType(int shareType) {
			values.put("shareType", shareType);
		}
	}
}
