// Stand-in for the ShareSDK entry point: hands out one local Platform per name for the life of the process.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();
	static Context context;

	public static void initSDK(Context context) {
		// Only stores the context; ShareSDK also loads its app configuration.
		ShareSDK.context = context.getApplicationContext();
	}

	public static synchronized Platform getPlatform(String name) {
		Platform plat = platforms.get(name);
		if (plat == null) {
			plat = new Platform(name);
			platforms.put(name, plat);
		}
		return plat;
	}
}
