/*
 * Base activity that turns response tables into success or error alerts and runs dialogs and the
 * back key for its subclasses. dispatchRequest stores a result table in the pending fields and
 * posts an empty message, and MessageHandler then calls handleResponse with those fields.
 * handleResponse closes any progress dialog and picks the first matching error case, or reports
 * success. Dialogs are built by small Runnables passed to runOnUiThread, and they share the
 * progressDialog field, so only one progress dialog is tracked at a time. The back key either
 * finishes the activity or, with exitOnBack set, needs two presses within three seconds to end the
 * process, using the static exitPending flag.
 */
package com.midario.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.midario.zztong.hp.config.GatewayUrl;
import lua.runtime.core.vm.ParsedResponse;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity {
	private Handler handler = new MessageHandler(this);

	// passed to the response parser together with the response data
	public boolean binaryResponse;

	/**
	 * Swaps any message containing "M021" anywhere for one fixed text and returns every other
	 * message unchanged; msg must not be null, since indexOf is called on it.
	 */
	private String translateMessage(String msg) {
		if (msg.indexOf("M021") != -1)
			msg = "账账通开通失败";

		return msg;
	}

	/**
	 * Static, so it is shared by every BaseActivity instance: a first press in one activity arms
	 * exit for all of them until the timer task clears it.
	 */
	static boolean exitPending = false;
	/**
	 * One timer thread serves all instances; each armed exit schedules a fresh task on it.
	 */
	private static Timer exitTimer = new Timer();
	private static TimerTask exitTask = new BackPressResetTask();

	/**
	 * Current progress dialog, or null; ShowProgressRunnable sets it and DismissProgressRunnable
	 * clears it, both run through runOnUiThread.
	 */
	ProgressDialog progressDialog;
	/**
	 * These fields hold a single response waiting for MessageHandler; a second dispatchRequest
	 * before the message is handled replaces them.
	 */
	String pendingAction;
	Hashtable<String, Object> pendingParams;
	boolean pendingVerify;
	/**
	 * Set by subclasses; onKeyDown uses it to choose between finishing this activity and the
	 * two-press exit.
	 */
	protected boolean exitOnBack = false;

	/**
	 * runOnUiThread runs the task at once when called from the UI thread, as from
	 * ShowAlertRunnable, and posts it otherwise.
	 */
	public final void dismissProgress() {
		runOnUiThread(new DismissProgressRunnable(this));
	}

	public final void showAlertByResource(Context ctx, int titleId, int msgId) {
		showAlertWithListener(ctx, getString(titleId), getString(msgId), true, null);
	}

	/**
	 * The showProgress chain fills in defaults step by step: no title, not cancelable, spinner
	 * style and a maximum of 100.
	 */
	public void showProgress(Context ctx, String msg) {
		showProgressWithTitle(ctx, null, msg);
	}

	protected void showProgressWithTitle(Context ctx, String title, String msg) {
		showProgressCancelable(ctx, title, msg, false);
	}

	protected void showProgressCancelable(Context ctx, String title, String msg, boolean cancelable) {
		showProgressWithStyle(ctx, title, msg, cancelable, ProgressDialog.STYLE_SPINNER);
	}

	protected void showProgressWithStyle(Context ctx, String title, String msg, boolean cancelable, int style) {
		showProgressDialog(ctx, title, msg, cancelable, style, 100);
	}

	protected void showProgressDialog(Context ctx, String title, String msg, boolean cancelable, int style, int maxProgress) {
		runOnUiThread(new ShowProgressRunnable(this, ctx, progressDialog, title, msg, style, cancelable, maxProgress));
	}

	/**
	 * Every alert method ends in showAlertWithButtons; a null negative listener leaves the cancel
	 * button out.
	 */
	protected final void showAlertWithListener(Context ctx, String title, String msg, boolean cancelable, OnClickListener listener) {
		showAlertWithTwoListeners(ctx, title, msg, cancelable, listener, null);
	}

	protected final void showAlertWithTwoListeners(Context ctx, String title, String msg, boolean cancelable, OnClickListener positiveListener, OnClickListener negativeListener) {
		showAlertWithButtons(ctx, title, msg, cancelable, positiveListener, negativeListener, null, null);
	}

	protected final void showAlertWithButtons(Context ctx, String title, String msg, boolean cancelable, OnClickListener positiveListener, OnClickListener negativeListener, String neutralButtonText,
			OnClickListener neutralListener) {
		runOnUiThread(new ShowAlertRunnable(this, ctx, title, msg, cancelable, positiveListener, negativeListener, neutralButtonText, neutralListener));
	}

	/**
	 * Sends nothing over the network: the table is stored as the response for handleResponse, and
	 * the message only makes the handler run it later on the looper of the thread that built the
	 * activity.
	 */
	public void dispatchRequest(String url, Hashtable<String, Object> paramTable, boolean isVerify, boolean binary) {
		pendingAction = url;
		pendingParams = paramTable;
		pendingVerify = isVerify;
		binaryResponse = binary;
		// The message carries no data; handleMessage reads the pending fields instead.
		handler.sendMessage(Message.obtain());
	}

	public boolean handleResponse(String url, Hashtable<String, Object> result, boolean isVerify) {
		return handleResponseWithListener(url, result, isVerify, null);
	}

	/**
	 * Returns true for an error and false for success; the checks run in order and the first match
	 * wins. Alerts appear only when isVerify is true, so otherwise failures are silent. Example: a
	 * 404 from HttpUtil has respCode 404, no respErrMsg and no respData, so it reaches the no-data
	 * case with the title "404".
	 */
	public boolean handleResponseWithListener(String url, Hashtable<String, Object> result, boolean isVerify, OnClickListener listener) {

		dismissProgress();
		boolean isError = true;
		// Unboxing requires an Integer under respCode; HttpUtil puts one on every path.
		int resCode = (Integer) result.get("respCode");
		String resErrMsg = (String) result.get("respErrMsg");
		byte[] resData;
		ParsedResponse parsed;
		// A negative code means the request failed before any status line was read, since HttpUtil
		// keeps -1 in that case.
		if (resCode < 0) {
			if (isVerify)
				showAlertWithListener(this, "网络连接异常", translateMessage(resErrMsg), true, listener);
		} else if (!TextUtils.isEmpty(resErrMsg)) {
			if (isVerify)
				showAlertWithListener(this, "" + resCode, translateMessage(resErrMsg), true, listener);
		} else if ((resData = (byte[]) result.get("respData")) == null) {
			if (isVerify)
				showAlertWithListener(this, "" + resCode, translateMessage("抱歉，后台没有返回数据，请检查客户端的地址是否有误。"), true, listener);
		} else if (url.equals(GatewayUrl.url)) {
			isError = false;
		} else if ((parsed = LuaTableHelper.parseLuaTable(resData, binaryResponse)) == null) {
			if (isVerify)
				showAlertWithListener(this, "" + resCode, "返回数据有误，请后台同事检查。", true, listener);
		} else if (!TextUtils.isEmpty(resErrMsg = (String) parsed.get("errMessage"))) {
			if (isVerify)
				showAlertWithListener(this, null, translateMessage(resErrMsg), true, listener);
		} else {
			isError = false;
		}

		return isError;
	}

	/**
	 * Public and not final, so an override also changes what a back press does when exitOnBack is
	 * false.
	 */
	public void closeActivity() {
		finish();
	}

	/**
	 * Shows a cancelable alert whose title is the given text.
	 */
	protected final void showErrorAlert(Context ctx, String msg) {
		showAlertWithListener(ctx, msg, null, true, null);
	}

	/**
	 * Shows a cancelable alert with a title and a message.
	 */
	protected final void showInfoAlert(Context ctx, String title, String msg) {
		showAlertWithListener(ctx, title, msg, true, null);
	}

	/**
	 * Sends an implicit broadcast with the action "finish" and no extras through the application
	 * context.
	 */
	public void broadcastFinish() {
		Intent finishIntent = new Intent("finish");
		this.getApplicationContext().sendBroadcast(finishIntent);
	}

	/**
	 * Checks only mobile and Wi-Fi: true if either is connected, false for every other network
	 * type.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
			return true;
		// devices without a given radio report no info for that type
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Copies this package's versionName into the static AppState.version on each create; if the
	 * lookup fails the error is printed and the old value stays.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			AppState.version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Takes the back key only, so it never reaches the default handling; other keys go on to it.
		// With exitOnBack set, the first press arms exit for 3 seconds, and a second press within
		// that time ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (exitOnBack) {
				if (!exitPending) {
					exitPending = true;
					AppState.showToast(this, "再点一次退出");
					// A TimerTask can be scheduled only once, so each arming needs a new task.
					exitTask = new BackPressTimerTask(this);
					exitTimer.schedule(exitTask, 3000L);
				} else {
					// Ends the whole process at once, not just this activity, and skips finish().
					System.exit(0);
				}
			} else {
				closeActivity();
			}
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
