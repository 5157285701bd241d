/*
 * Wraps android.util.Log behind a switch read once, when the class loads, from
 * PaymentConfig.environment.debug. Every entry is written under the tag "applog" with the caller's
 * tag prefixed as "tag:msg"; when the switch is off, each method logs nothing and returns 0.
 */
package com.midario.framework;

import android.util.Log;

import com.midario.zztong.hp.config.PaymentConfig;

public final class LogUtil {
	private final static boolean enabled = PaymentConfig.environment.debug;

	private static final String TAG = "applog";
	
	public static int debug(String tag, String msg) {
		return enabled ? Log.d(TAG, tag + ':' + msg) : 0;
	}

	public static int infoWithThrowable(String tag, String msg, Throwable tr) {
		return enabled ? Log.i(TAG, tag + ':' + msg, tr) : 0;
	}

	public static int info(String tag, String msg) {
		return enabled ? Log.i(TAG, tag + ':' + msg) : 0;
	}

	public static int errorWithThrowable(String tag, String msg, Throwable tr) {
		return enabled ? Log.e(TAG, tag + ':' + msg, tr) : 0;
	}

	public static int error(String tag, String msg) {
		return enabled ? Log.e(TAG, tag + ':' + msg) : 0;
	}
}
