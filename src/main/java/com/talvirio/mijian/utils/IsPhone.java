/*
 * Static helpers over the Android services for the device id, the app version and Wi-Fi state,
 * plus an email pattern check and day formatting. Every helper returns a fallback value instead of
 * null, except the email check, which returns false for null.
 */
package com.talvirio.mijian.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device, version, network and format helpers.
 */
public class IsPhone {

	/**
	 * The device id, or ANDROID_ID when the device id is missing or not readable; "" when
	 * neither is known.
	 */
	public static String getIeme(Context context) {
		String ieme = null;
		// getDeviceId can throw, for example without the phone-state permission. The exception is
		// only logged, so the ANDROID_ID fallback below still runs.
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			ieme = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty value or the text "Unknown" counts as missing, just like null.
		if (ieme == null || ieme.equals("") || ieme.equals("Unknown")) {
			ieme = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		// The result is never null, so callers can compare it or concatenate it directly.
		return ieme == null ? "" : ieme;
	}

	/**
	 * The versionName of this app, or "" when it cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * True when a Wi-Fi network is connected.
	 */
	public static boolean isWifiActive(Context context) {
		// The application context is used, so the service lookup does not depend on the caller's
		// activity.
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The network must be active, connected and of Wi-Fi type. Mobile data, or no network at
		// all, gives false.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isEmail(String email) {
		if (email == null) {
			return false;
		}
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/**
	 * Formats a time in milliseconds as a date, e.g. 2015-03-08.
	 */
	public static String changData(long time) {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe. The
		// day is taken in the device's default time zone, so the same time can format to different
		// days on different devices.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}
}
