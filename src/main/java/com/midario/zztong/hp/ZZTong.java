/*
 * Activity logic shared by the swiper screens. It registers as a SwipeManager listener, turns
 * swiper callbacks into AppState entries (SwiperOn, CSN, CSNPWD, SwiperStatus), and offers helpers
 * that start swipe API operations tagged with its listener id. Screens launch each other through
 * buildIntent, which copies a Hashtable into extras, and they post HTTP requests through
 * sendRequest; handleResponse parses the version-check reply. A "finish" broadcast, sent on device
 * disconnect, is delivered to the receiver each instance registers in onCreate. At most one static
 * HeadsetPlugReceiver exists at a time, and it belongs to the instance that registered it.
 */
package com.midario.zztong.hp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.midario.framework.AppState;
import com.midario.framework.BaseActivity;
import com.midario.framework.LogUtil;
import com.midario.framework.HttpSession;
import com.midario.framework.LuaTableHelper;
import com.midario.framework.util.CommonUtil;
import com.midario.framework.swipe.SwipeListener;
import com.midario.framework.swipe.SwipeManager;
import com.midario.framework.swipe.TransType;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.PaymentConfig;

import lua.runtime.core.vm.ParsedResponse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class ZZTong extends BaseActivity implements SwipeListener {

	/**
	 * Counts consecutive failed cmd 5 encryption callbacks; a success resets it to 0.
	 */
	private int failCount = 0;

	/**
	 * Number of failures that trigger showError; at 1, the first failure takes the error path.
	 */
	private int maxFailCount = 1;
	/**
	 * Display size in pixels, rewritten by every onCreate and -1 until the first instance is
	 * created.
	 */
	public static int screenWidth = -1;
	public static int screenHeight = -1;
	/**
	 * Set to the most recently created instance in onCreate.
	 */
	public static ZZTong current;
	/**
	 * Fixed at construction and returned by getListenerId, so every swipe API call from this
	 * instance carries the same id.
	 */
	private final long startTime = SystemClock.elapsedRealtime();

	protected boolean forResult = false;
	protected byte menuAction = -1;

	/**
	 * Registered in onCreate for the "finish" action and unregistered in onDestroy.
	 */
	private BroadcastReceiver finishReceiver = new ZZTongFinishReceiver(this);

	/**
	 * Static so that one receiver serves all instances; the ZZTong passed to it records which
	 * instance owns the registration.
	 */
	private static HeadsetPlugReceiver headsetReceiver;

	/**
	 * Written by HeadsetPlugReceiver, and true only while a headset with a microphone is plugged
	 * in.
	 */
	protected boolean headsetConnected = false;
	
	/**
	 * Shows message in an alert titled with the tip string; onResult uses it to report that no
	 * device was found.
	 */
	private void showTip(String message) {
		showAlertWithListener(this, getString(R.string.tip), message, true,new ZZTongNoOpListener(this));
	}
	/**
	 * Builds an explicit intent to targetClass with FLAG_ACTIVITY_CLEAR_TOP, so an existing
	 * instance of the target in the task comes forward and the activities above it finish.
	 */
	private Intent buildIntent(ZZTong source,
			Class<?> targetClass, Hashtable<String, Object> map) {

		Intent intent = new Intent(source, targetClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A null or empty map yields an intent without extras.
		if (map != null && !map.isEmpty()) {
			Set<Entry<String, Object>> set = map.entrySet();
			for (Iterator<Entry<String, Object>> it = set.iterator(); it
					.hasNext();) {
				Entry<String, Object> me = it.next();
				String key = me.getKey();
				Object value = me.getValue();
				// Types are checked in this order, so Boolean, String, Double, Integer and Byte
				// get typed extras before the Serializable fallback; e.g. a Long 5 goes in as
				// Serializable, and values of any other type are dropped.
				if (value instanceof Boolean)
					intent.putExtra(key, (Boolean) value);
				else if (value instanceof String)
					intent.putExtra(key, (String) value);
				else if (value instanceof Double)
					intent.putExtra(key, (Double) value);
				else if (value instanceof Integer)
					intent.putExtra(key, (Integer) value);
				else if (value instanceof Byte)
					intent.putExtra(key, (Byte) value);
				else if (value instanceof Serializable)
					intent.putExtra(key, (Serializable) value);
            }

        }

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.info("ZZTong", this.getClass().getSimpleName());

		super.onCreate(savedInstanceState);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		current = this;
		// onDestroy removes this listener, so swipe callbacks stop once the activity is destroyed.
		SwipeManager.getSwipeApi().registerListener(this);
		// A failed registration is only logged, so onCreate still completes.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("finish");
			registerReceiver(finishReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
		SwipeManager.getSwipeApi().unregisterListener(this);
	}

	public void onReady() {
		
	}

	/**
	 * Maps swiper status codes to AppState updates: subcmd selects the event, and cmd 0 gates the
	 * connect and no-device cases. Any other subcmd only dismisses progress.
	 */
	@Override
	public void onResult(int cmd, int subcmd) {
		LogUtil.error("onSwiperStatus", "onSwiperStatus " + subcmd);
		dismissProgress();
		switch (subcmd) {
			// Subcommand 1 closes this activity.
			case 1:
				closeActivity();
			break;
	
			case 5:// 断开连接
				// Clears every swiper entry, then broadcasts "finish" app-wide so that each
				// instance's finish receiver runs.
				AppState.getInstance().put("SwiperOn", Boolean.valueOf(false));
				AppState.getInstance().put("CSNPWD", null);
				AppState.getInstance().put("CSN", null);
				AppState.getInstance().put("SwiperStatus", null);
				getApplicationContext().sendBroadcast(new Intent("finish"));
			break;
	
			// Only with cmd 0 does this store the CSN and mark the swiper on.
			case 0:
				if (cmd == 0) {
					String csn = getCsn();
					LogUtil.error("ZZTong", "use csn:" + (PaymentConfig.environment.useRealCsn? csn:PaymentConfig.configuredCsn));

					// useRealCsn picks the device CSN or the configured CSN. The log line above
					// shows the same choice.
					if(PaymentConfig.environment.useRealCsn) {
						AppState.getInstance().put("CSN", csn);
					}else{
						AppState.getInstance().put("CSN", PaymentConfig.configuredCsn);
					}
					AppState.getInstance().put("SwiperOn", Boolean.valueOf(true));
				}
	
			break;
	
			// Marks the swiper on. An empty serial number starts device authentication instead of
			// storing a CSN, showing progress and calling connectDevice.
			case 4:
				AppState.getInstance().put("SwiperOn", Boolean.valueOf(true));
				String csn = getCsn();
				if (TextUtils.isEmpty(csn)) {
					authenticateDevice();
				} else {
					AppState.getInstance().put("CSN", csn);
				}

			break;
	
			// With cmd 0, drops any cached CSN and tells the user that no device was found.
			case 3:
				if (cmd == 0) {
					AppState.getInstance().put("CSN", null);
					showTip(getString(R.string.no_device));
				}
			break;
		}

	}

	/**
	 * The base version only logs.
	 */
	@Override
	public void onCardNumber(int transType, int status, String cardNumber) {
		LogUtil.error("onSwiperStatus", "encPwd");
	}

	/**
	 * Handles only cmd 5; success means subcmd 0 with a non-empty s. Below maxFailCount a failure
	 * resends the data, and at the limit it logs and calls showError.
	 */
	@Override
	public void onEncrypted(int cmd, int subcmd, String tag, String s,
			String data) {

		if (5 == cmd) {

			if (subcmd == 0 && !TextUtils.isEmpty(s))
				failCount = 0;
			else {
				failCount++;

				// With maxFailCount 1, the first failure makes failCount 1, which already meets
				// the limit.
				if (failCount >= maxFailCount) {
					LogUtil.error("onSwiperStatus", "keyIndex:" + tag
							+ ",encData:" + s);
					showError(getResources().getString(R.string.warning_ency_failed));
				} else {
					// Tag "13" resends through encryptPlainData and "15" through encryptSession;
					// other tags are not resent.
					if ("13".equals(tag)) {
						sendData(data);
					} else if ("15".equals(tag)) {
						sendCommand(data);
					}
				}
			}

		}
		LogUtil.error("onSwiperStatus", "keyIndex,encData,plainData");
	}

	@Override
	public void onBankInfo(int cmd, int status,HashMap<String, String> map) {
		LogUtil.error("onSwiperStatus", "HashMap");
	}

	/**
	 * Always passes showProgress true, so with no network the no-network alert appears instead of
	 * a request.
	 */
	public void postRequest(BaseActivity activity, String url,
			Hashtable<String, String> params) {
		sendRequest(true, activity, url, params);
	}

	public void checkCsnThen(TransType type, Runnable action) {
		String csn = (String) AppState.getInstance().get("CSN");
		// With a CSN cached, type and action go to ZZTongCardTask. Otherwise the action runs at
		// once.
		if (!CommonUtil.isEmpty(csn)) {
			new ZZTongCardTask(this, type, action).execute();
		}else{
			action.run();
		}
	}

	/**
	 * Same as startActivityForResultWith, except that forresult is false and no result is
	 * requested.
	 */
	protected void startActivityWith(ZZTong source,Class<?> targetClass, Hashtable<String, Object> map) {
		Intent intent = buildIntent(source, targetClass, map);
		intent.putExtra("forresult", false);
		source.startActivity(intent);
	}

	/**
	 * requestCode is a byte widened to int, so it lies in -128..127; the result returns to source
	 * with that code.
	 */
	protected void startActivityForResultWith(ZZTong source,Class<?> targetClass,Hashtable<String, Object> map,byte requestCode) {
		Intent intent = buildIntent(source, targetClass, map);
		intent.putExtra("forresult", true);
		source.startActivityForResult(intent, requestCode);
	}

	/**
	 * Posts the app version, platform and channel; handleResponse reads the reply under the same
	 * url.
	 */
	public void verifyVersion(ZZTong source, boolean showProgress) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("version", AppState.version);
		params.put("platform", "ANDROID");
		params.put("channel", AppState.channel);
		sendRequest(showProgress, source ,"zztVerifyVersion.do", params);
	}

	/**
	 * The network check runs only when showProgress is true. A visible request without network
	 * shows an alert whose listener gets the activity, while a silent request is posted
	 * regardless.
	 */
	protected void sendRequest(boolean showProgress, BaseActivity activity,String url,
			Hashtable<String, String> params) {
		if (showProgress && !isNetworkConnected()){
			showAlertWithListener(this, getString(R.string.tip), getString(R.string.no_web), false,new ZZTongWirelessSettingsListener(this, activity));
		}else{
			HttpSession.requestPost(activity, url, params, showProgress);
		}
	}

	/**
	 * The parent handler always runs first, and its result is returned for every url except
	 * zztVerifyVersion.do, which this method handles itself.
	 */
	@Override
	public boolean handleResponse(String url, Hashtable<String, Object> params, boolean silent) {
		boolean handled = false;
		boolean parent = super.handleResponse(url, params, silent);
		if (url.equals("zztVerifyVersion.do")) {
			// Set before parsing, so the flag is true even when parsing fails or the reply asks
			// for an update.
			AppState.getInstance().put("VerifyVersionOK", Boolean.valueOf(true));
			handled = true;
			try {
				ParsedResponse response = LuaTableHelper.parseLuaTable((byte[]) params.get("respData"));
				// responseCode may be a string or a number: "0" parses to 0, a numeric 3.0
				// truncates to 3, and a missing code stays -1, which counts as not OK.
				int respCode = -1;
				Object resp = response.get("responseCode");
				if(resp != null){
					if(resp instanceof String){
						respCode = Integer.parseInt((String) resp);
					}else{
						respCode = ((Double) resp).intValue();
					}
	
				}
				if (respCode == 0) {
					AppState.getInstance().put("VerifyVersionOK", Boolean.valueOf(true));
					handled = true;
				} else {
					String version;
					String title;
					String desc;
					String updateUrl;
					version = (String) response.get("version");
					updateUrl = (String) response.get("url");
					desc = (String) response.get("description");
					title = getString(R.string.updatetitle, version);
					// Any missing field skips the dialog and reports handled; only a complete
					// update offer shows the dialog and returns false.
					if (TextUtils.isEmpty(version) || TextUtils.isEmpty(title) || TextUtils.isEmpty(updateUrl) || TextUtils.isEmpty(desc)) {
						handled = true;
					} else {
						showUpdateDialog(this, title, desc, updateUrl);
						handled = false;
					}
				}

			} catch (Exception ex) {

			}
		} else {
			handled = parent;
		}
		return handled;
	}

	/**
	 * ZZTongMarketListener receives the update url for one button, and ZZTongFinishDialogListener
	 * handles the other.
	 */
	protected void showUpdateDialog(ZZTong source, String title, String desc,String updateUrl) {
		showAlertWithTwoListeners(source, title, desc, true, 
				new ZZTongMarketListener(this, source, updateUrl), new ZZTongFinishDialogListener(this));
	}

	

	/**
	 * Elapsed realtime at construction, so the value stays the same for this instance's lifetime.
	 */
	@Override
	public long getListenerId() {
		return startTime;
	}

	/**
	 * Always stops the swiper and dismisses progress. The dialog appears only when the runtime
	 * class's simple name is exactly VPOS, CardPin or CardPackManagerActivity, so subclasses of
	 * those show nothing.
	 */
	protected void showError(String message) {

		stopSwiper();
		try {
			dismissProgress();

			if (getClass().getSimpleName().equals("VPOS")
					|| getClass().getSimpleName().equals("CardPin") || getClass().getSimpleName().equals("CardPackManagerActivity"))

				showAlertWithListener(this, getString(R.string.tip), message, true, 
						new ZZTongFinishListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each forwarding method below passes this instance's listener id; sendCommand and sendData
	 * are the paths onEncrypted resends through.
	 */
	public void startTransaction(String s) {
		SwipeManager.getSwipeApi().encryptData(s, getListenerId());
	}

	public void confirmAmount(String s) {
		SwipeManager.getSwipeApi().confirmAmount(s, getListenerId());
	}

	public void stopSwiper() {
		SwipeManager.getSwipeApi().stopSwiper();
	}

	public void sendCommand(String s) {
		SwipeManager.getSwipeApi().encryptSession(s, getListenerId());
	}

	public void sendData(String s) {
		SwipeManager.getSwipeApi().encryptPlainData(s, getListenerId());
	}
	
	/**
	 * The receiver keeps the instance that first registered it until that instance's
	 * unregisterHeadsetReceiver clears the static field.
	 */
	protected void registerHeadsetReceiver(){
		  // While another instance owns the receiver, this call does nothing.
		  if (headsetReceiver == null) {
			  headsetReceiver = new HeadsetPlugReceiver(this);
	
			  IntentFilter filter = new IntentFilter();
				
			  filter.addAction("swiper_off");
			  // This string equals AudioManager.ACTION_HEADSET_PLUG, the action onReceive matches.
			  filter.addAction("android.intent.action.HEADSET_PLUG");
	
			  filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			  filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
	
			  filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			  filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			  filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	
			  filter.addCategory(Intent.CATEGORY_DEFAULT);
			  registerReceiver(headsetReceiver, filter);
		  }
     }


	public void unregisterHeadsetReceiver(){
		// Only the instance that registered the receiver can unregister it.
		if (headsetReceiver != null && headsetReceiver.activity == this) {
		   unregisterReceiver(headsetReceiver);
			// Clearing the field lets the next instance that calls registerHeadsetReceiver take
			// ownership.
			headsetReceiver = null;
		}
	}
	
	/**
	 * Shuts down the swipe API and drops the headset receiver if this instance owns it.
	 */
	protected void releaseSwiper() {
		SwipeManager.getSwipeApi().shutdown();
		unregisterHeadsetReceiver();
	}
	
	/**
	 * Falls back to false when SwiperOn was never set; onResult writes true on connect and false
	 * on disconnect.
	 */
	protected boolean isSwiperOn(){
		return (Boolean) AppState.getInstance().getOrDefault("SwiperOn", Boolean.valueOf(false));
	}
	
	protected boolean hasCsn(){
		return !TextUtils.isEmpty((String) AppState.getInstance().get("CSN"));
	}
	
	protected boolean hasNoSwiperStatus(){
		return TextUtils.isEmpty((String)AppState.getInstance().get("SwiperStatus"));
	}
	
	/**
	 * Inserted means status "IN" or "01"; null or empty means not inserted.
	 */
	protected boolean isSwiperInserted(){
		String status =  (String) AppState.getInstance().get("SwiperStatus");
		return !TextUtils.isEmpty(status)?(status.compareTo("IN") == 0 || status.compareTo("01") == 0):false;
	}
	
	/**
	 * Reading means exactly "RP"; the password dialogs move the status to "00".
	 */
	protected boolean isSwiperReading(){
		String status = (String) AppState.getInstance().get("SwiperStatus");
		return !TextUtils.isEmpty(status)?status.compareTo("RP") == 0:false;
	}

	/**
	 * CSNPWD is set by SetZZTPwd's confirm listener and cleared when onResult reports a
	 * disconnect.
	 */
	protected boolean isCsnPwdEmpty(){
		return TextUtils.isEmpty((String) AppState.getInstance().get("CSNPWD"));
	}

	/**
	 * The outcome of connectDevice arrives later through onResult, whose dismissProgress closes
	 * this indicator.
	 */
	protected void authenticateDevice() {
		showProgress(this, getString(R.string.devauthenticating));
		startAuthenticate();
	}
	
	public String getCsn() {
		return SwipeManager.getSwipeApi().getSerialNumber();
	}
	
	public String getSessionFactor(){
		return SwipeManager.getSwipeApi().getSessionFactor();
	}
	
	public void resetSwiper(){
		SwipeManager.getSwipeApi().clearFactor();
	}
	
	public String getFactorTime(){
		String factor = getSessionFactor();
		// Returns the first 14 characters of the session factor, or null when there is none.
		return factor !=null ? factor.substring(0, 14):null;
	}
	
	public void startAuthenticate() {
		SwipeManager.getSwipeApi().connectDevice(this.getListenerId());
	}
	
	public void startSwipe() {
		SwipeManager.getSwipeApi().startSwipe(this.getListenerId());
	}
	
	public void inputPin() {
		SwipeManager.getSwipeApi().inputPin(this.getListenerId());
	}
	public void startCardMode() {
		SwipeManager.getSwipeApi().encryptWithFactor(this.getListenerId());
	}
}
