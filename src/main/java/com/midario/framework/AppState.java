package com.midario.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Hashtable;

/**
 * App-wide state: the server settings and a table of values shared by every screen (CSN, swiper
 * status, password and the like).
 */
public class AppState {
	public static String version;
	public static String channel;
	public static String BASE_URL;
	public static String SERVER_VERSION = "1.0";

	private static AppState instance = null;

	// Hashtable takes no null values, so put(k, null) removes k.
	private final Hashtable<String, Object> values = new Hashtable<String, Object>();

	public static synchronized AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}

	public void put(String key, Object value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Object getOrDefault(String key, Object defaultValue) {
		Object value = values.get(key);
		return value != null ? value : defaultValue;
	}

	public void init(Context context, String version, String baseUrl, String channel) {
		AppState.version = version;
		setServerConfig(context, null, baseUrl, channel);
		startThread(new Thread(new AppUtilsRunnable(this)));
	}

	/**
	 * Prepares the crypto session, so the first request finds its keys.
	 */
	void init() {
		LogUtil.info("AppState", "server " + BASE_URL + ", channel " + channel + ", version " + version);
		CryptoSession.getInstance();
	}

	/**
	 * Points the app at a server; a non-null code is sent as the server version header.
	 */
	public void setServerConfig(Context context, String code, String baseUrl, String channel) {
		if (code != null)
			SERVER_VERSION = code;
		BASE_URL = baseUrl;
		AppState.channel = channel;
	}

	/**
	 * Opens url in the app that views it, then closes activity when finish is set.
	 */
	public void openUrl(Activity activity, String url, boolean finish) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		if (finish)
			activity.finish();
	}

	public void startThread(Thread thread) {
		thread.start();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
