/*
 * Home screen: two swipeable pages of menu buttons with a page indicator, plus a chain of
 * readiness checks on the app version, the swiper and the device's CSN state before a stored menu
 * action is retried. checkPrerequisites records the action in pendingMenuAction and tests the
 * conditions in a fixed order, starting the step for the first unmet one and returning false. When
 * that step ends, handleResponse (for zztVerifyVersion.do and zztGetCSNStatus.do) or
 * onActivityResult (for request codes 0, 1, 3 and 11) runs the check again with the stored action.
 * Once it returns true, onMenuAction starts the matching screen or launcher.
 */
package com.midario.zztong.hp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.framework.HttpSession;
import com.midario.framework.LogUtil;
import com.midario.framework.LuaTableHelper;
import lua.runtime.core.vm.ParsedResponse;
import com.midario.framework.util.CommonUtil;
import com.midario.framework.swipe.ConnectionType;
import com.midario.framework.swipe.SwipeManager;
import com.midario.framework.swipe.TransType;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.PaymentConfig;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 系统首页。
 */
public class Main extends ZZTong {
	/**
	 * 金融按钮点击的操作。
	 * 
	 * @param action
	 *            the action
	 */
	final void onMenuAction(byte action) {
		// Clicks closer than minClickIntervalMs to the last accepted one are dropped. With the
		// default 1000, clicks at 5000 ms and 5600 ms run only the first, and a third at 6100 ms
		// runs again, because only accepted clicks update lastClickTime.
		if((System.currentTimeMillis() - lastClickTime) < minClickIntervalMs) {
			return;
		}
		
		lastClickTime = System.currentTimeMillis();
		// The action code travels to the next screen as the "action" parameter.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("action", action);
		// Actions 11 and 7 open their screens directly; the others first go through checkCsnThen
		// with a transaction type and a launcher. Action 10 uses SUPER_TRANS only when
		// PaymentConfig enables it, and codes without a case are ignored.
		switch (action) {
		case 11:
			startActivityWith(this, ModifyPassword.class, params/* parameters */);
			break;
		case 7:
			startActivityWith(this, QueryBills.class, params/* parameters */);
			break;
		case 8:
			checkCsnThen(TransType.NORMAL_TRANS, new TransferLauncher(this, params));
			break;
		case 4:
			checkCsnThen(TransType.NORMAL_TRANS, new AccountsLauncher(this, params));
			break;
		case 10:
			checkCsnThen(
					PaymentConfig.environment.useSuperTrans ? TransType.SUPER_TRANS
							: TransType.NORMAL_TRANS, new VposLauncher(this, params));
			break;
		case 13:
			checkCsnThen(TransType.NORMAL_TRANS, new TransferLauncher(this, params));
			break;
		case 15:
			checkCsnThen(TransType.SUPER_TRANS, new TransferStarter(this, params));
			break;
		default:
			break;
		}
	}

	// 防止快速点击
	private long lastClickTime = 0;
	// 当前相应的操作
	private byte pendingMenuAction = -1;
	
	/**
	 * Public and static, so the debounce window is shared by every Main instance and can be
	 * changed from outside.
	 */
	public static int minClickIntervalMs = 1000;
	/**
	 * Name of the Bluetooth device last picked in onActivityResult.
	 */
	private String bluetoothName = null;

	protected void onCreate(Bundle savedInstanceState) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main2);
		exitOnBack = true;

		// 使用ViewPager显示两个页面
		LayoutInflater inflater = LayoutInflater.from(this);
		View[] pageViews = new View[] {
				inflater.inflate(R.layout.mainviewpager1, null),
				inflater.inflate(R.layout.mainviewpager2, null) };
		ArrayList<View> views = new ArrayList<View>();
		views.add(pageViews[0]);
		views.add(pageViews[1]);
		// Page 1's indicator starts selected; PageIndicatorListener is given the indicators along
		// with the adapter.
		ImageView[] pageIndicator = new ImageView[pageViews.length];
		pageIndicator[0] = (ImageView) findViewById(R.id.ivPage1);
		pageIndicator[1] = (ImageView) findViewById(R.id.ivPage2);
		pageIndicator[0].setSelected(true);
		pageIndicator[1].setSelected(false);
		MainPagerAdapter adapter = new MainPagerAdapter(this, views);
		ViewPager pager = (ViewPager) findViewById(R.id.vpMain);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new PageIndicatorListener(this, adapter,
				pageIndicator));

		// 给所有按钮添加响应
		((ImageButton) pageViews[0].findViewById(R.id.ibTransfer))
				.setOnClickListener(new MainKey8ClickListener(this));
		((ImageButton) pageViews[0].findViewById(R.id.ibSuperTransfer))
				.setOnClickListener(new MainKey15ClickListener(this));
		((ImageButton) pageViews[0].findViewById(R.id.ibAccounts))
				.setOnClickListener(new MainKey4ClickListener(this));
		((ImageButton) pageViews[1].findViewById(R.id.ibQueryBills))
				.setOnClickListener(new MainKey7ClickListener(this));
		((ImageButton) pageViews[1].findViewById(R.id.ibBalanceEnquiry))
				.setOnClickListener(new MainKey10ClickListener(this));
		((ImageButton) pageViews[0].findViewById(R.id.ibSameTransfer))
				.setOnClickListener(new MainKey13ClickListener(this));
		((ImageButton) pageViews[1].findViewById(R.id.ibPassword))
				.setOnClickListener(new MainKey11ClickListener(this));
		((ImageButton) pageViews[1].findViewById(R.id.ibHelp))
				.setOnClickListener(new MainHelpListener(this));

		
		registerHeadsetReceiver();
	}

	

	/**
	 * 检测标准操作。
	 * 
	 * @param source
	 *            the screen that starts the check
	 * @param action
	 *            the action
	 * @return true, if successful
	 */
	protected boolean checkPrerequisites(ZZTong source, byte action) {

		
		// Read from AppState's "VerifyVersionOK", which defaults to false when absent, so an unset
		// flag leads to a version check.
		boolean isVerificationOnline = (Boolean) AppState.getInstance().getOrDefault(
				"VerifyVersionOK", false);

		// The action is stored before any step starts, so the retry after that step knows what to
		// run.
		pendingMenuAction = action;

		// Each branch handles the first unmet condition and returns false; true comes back only
		// when all checks pass. The order is: version, isSwiperOn, hasCsn, hasNoSwiperStatus,
		// isSwiperInserted, isSwiperReading, isCsnPwdEmpty, and then, for action 15, a new-swiper
		// CSN.
		if (!isVerificationOnline) {
			showProgress(this, getString(R.string.pleasewait));
			source.verifyVersion(source, true);
		} else {

			Hashtable<String, Object> parameters = new Hashtable<String, Object>();
			parameters.put("action", action);

			
			if (!isSwiperOn()) {
				
				// With no swiper, the dialog lets the user pick a Bluetooth or a voice device,
				// each handled by its own listener.
				new AlertDialog.Builder(source)
						.setTitle(R.string.tip)
						.setMessage(getString(R.string.inputswiper))
						.setNegativeButton(R.string.bluetooth_device,
								new MainBluetoothListener(this))
						.setPositiveButton(R.string.voice_device,
								new MainVoiceListener(this)).show();
			} else if (!hasCsn()) {
				authenticateDevice();
			}
			else if (hasNoSwiperStatus()) {
				// The CSN is sent encrypted; handleResponse stores the returned status as
				// "SwiperStatus" before running the check again.
				String csn = (String) AppState.getInstance().get("CSN");
				final Hashtable<String, String> hashtable = new Hashtable<String, String>();
				hashtable.put("csn", CryptoSession.getInstance().encryptOrDecrypt(csn,
						1/* encryptCSN */, null));
				hashtable.put("channel", AppState.channel);
				this.postRequest(this, "zztGetCSNStatus.do", hashtable);
			} else if (isSwiperInserted()) {
				checkCsnThen(TransType.NORMAL_TRANS, new RegisterLauncher(this,
						source, parameters));
			} else if (isSwiperReading()) {
				// ask caller to set csnpwd
				startActivityForResultWith(source, ModifyPassword.class,
						parameters, (byte) 11);
			} else if (isCsnPwdEmpty()) {
				// Request codes 11 and 3 match the cases in onActivityResult that rerun this check
				// on RESULT_OK.
				startActivityForResultWith(source, Login.class, parameters,
						(byte) 3);
			} else if (15 == action) {
				// Action 15 needs a CSN that CommonUtil.isNewSwiperCsn accepts; otherwise a
				// warning shows and false is returned.
				if (!CommonUtil.isNewSwiperCsn((String) AppState.getInstance().get("CSN")))
					showInfoAlert(this, null, getResources().getString(
							R.string.warning_new_swiper_only));
				else
					return true;
				return false;
			} else
				return true;
			return false;
		}
		return false;
	}

	@Override
	public boolean handleResponse(String serviceName, Hashtable<String, Object> hashtable,
			boolean needProcess) {
		
		// This method always returns true, whether or not the parent handled the response. For
		// zztVerifyVersion.do the parent's true means the version passed (false: the update dialog
		// shows); for the other services true means an error it has shown.
		boolean handled = super.handleResponse(serviceName, hashtable, needProcess);
		if (serviceName.compareTo("zztVerifyVersion.do") == 0 ? handled : !handled) {

			// respData is parsed as a Lua table; its fields are read only for the CSN status
			// response.
			ParsedResponse response = LuaTableHelper
					.parseLuaTable((byte[]) hashtable.get("respData"));

			if (serviceName.compareTo("zztVerifyVersion.do") == 0) {
				// A passed version check reruns the chain with the stored action.
				if (checkPrerequisites(this, pendingMenuAction))
					onMenuAction(pendingMenuAction);
			} else if (serviceName.compareTo("zztGetCSNStatus.do") == 0) {
				// A non-empty message is shown whatever the status.
				String message = (String) response.get("message");
				if (!TextUtils.isEmpty(message))
					showInfoAlert(this, null, message);
				String status = (String) response.get("status");

				// An empty status stops the flow with an alert; a present one is saved and the
				// chain is rerun.
				if (TextUtils.isEmpty(status))
					showInfoAlert(this, "zztGetCSNStatus.do",
							"status is null");
				else {
					LogUtil.info("SwiperStatus", status);
					AppState.getInstance().put("SwiperStatus", status);
					if (checkPrerequisites(this, pendingMenuAction))
						onMenuAction(pendingMenuAction);
				}
			}

		}
		return true;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK continues; any other result leaves the pending action without a retry.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// This is the Bluetooth device picker. The address opens the device and the name is
			// kept in bluetoothName. On success the flow continues as onResult(0, 4).
			case 100: {
				String mac = data.getStringExtra(BTDeviceListActivity.EXTRA_ADDRESS);
				bluetoothName = data.getStringExtra(BTDeviceListActivity.EXTRA_NAME);
				// An empty address only logs an error, and nothing else happens.
				if(!TextUtils.isEmpty(mac)){
					if(!SwipeManager.initDevice(this,
							ConnectionType.BLUETOOTH.ordinal(), mac)){
						Toast.makeText(this, R.string.error_connect_bluetooth,
								Toast.LENGTH_SHORT).show();
					}else
						onResult(0, 4);
				}else
					LogUtil.error("main", "no bluetooth mac address!");
			}
				break;
			case 0:
			case 1:
			case 3:
			// Codes 0, 1, 3 and 11 rerun the prerequisite chain with the stored action, for
			// example after Login (3) or ModifyPassword (11) returns RESULT_OK.
			case 11:
				if (checkPrerequisites(this, pendingMenuAction))
					onMenuAction(pendingMenuAction);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpSession.debugEnabled = true;
		// The swiper is released after the parent's teardown.
		releaseSwiper();
	}

}
