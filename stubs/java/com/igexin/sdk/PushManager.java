// Stand-in for the Getui push manager: no push service; the client id is a random id made once per install and kept in SharedPreferences.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		getClientid(context);
	}

	/**
	 * Never null here; Getui's can return null before its service registers.
	 */
	public synchronized String getClientid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("push_client",
				Context.MODE_PRIVATE);
		String id = sp.getString("clientid", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("clientid", id).commit();
		}
		return id;
	}
}
