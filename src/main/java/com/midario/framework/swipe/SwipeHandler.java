/*
 * Runs on the controller's worker looper and turns each queued message into a blocking device
 * call, then reports to the listener whose id the message carries. listenerId and messageType are
 * overwritten for each message and read by the deal methods. pendingData carries the account from
 * a swipe into the later bank-info step. On success, several steps queue the next one through the
 * controller: amount, swipe, PIN, bank info in normal mode, or amount, PIN, bank info in super
 * mode.
 */
package com.midario.framework.swipe;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.midario.framework.LogUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * 刷卡器操作消息处理
 * 
 * 结果码: 0-成功 1-取消 2-超时 3-错误
 * 操作码: 0-连接设备 1-刷卡 3-输入密码 4-确认金额 5-加密
 */
class SwipeHandler extends Handler {

	/**
	 * Set from each message before dispatch and reset to -1 when that listener is gone; deal
	 * methods look the listener up again after their device call.
	 */
	private long listenerId = -1;// 监听者id

	/**
	 * Holds PlainAccountKey from a successful swipe until dealBankInfo merges the device's fields
	 * into it, sends a copy and clears it.
	 */
	private HashMap<String, String> pendingData = new HashMap<String, String>();// 待返回数据
	private byte messageType = -1;// 消息类型
	final SwipeController controller;// 刷卡器控制器

	/**
	 * 默认构造
	 * 
	 * @param controller
	 * @param looper
	 */
	public SwipeHandler(SwipeController controller,
			Looper looper) {
		super(looper);
		this.controller = controller;

	}

	/**
	 * 把错误码转换为上层可识别的错误码
	 * 
	 */
	private int toStatusCode(ResultCode result) {
		// OK maps to 0, CANCEL to 1, TIMEOUT to 2; ERROR and anything else keep 3.
		int statusCode = 3;
		switch (result) {
		case OK:
			statusCode = 0;
			break;
		case TIMEOUT:
			statusCode = 2;
			break;
		case CANCEL:
			statusCode = 1;
			break;
		case ERROR:
		default:
			break;
		}
		return statusCode;
	}

	/**
	 * 获取刷卡器序列号
	 */
	private void pollSerialNumber() {
		SwipeListener listener;
		// The serial is read at most six times: retry is 6 after the sixth failed read, which
		// reports 3.
		int retry = 0;
		do {
			listener = controller.listeners.get(listenerId);
			if (listener == null) {
				break;
			}
			// A missing or disconnected device ends polling at once with code 5.
			if (controller.device == null || !controller.device.isConnected()) {
				// 设备未连接
				listener.onResult(SwipeController.CONNECT_DEVICE, 5);
				break;
			}

			String serial = controller.device.getSerialNumber();

			retry++;
			// A serial shorter than five characters counts as a failed read.
			if (!TextUtils.isEmpty(serial) && serial.length() >= 5) {
				controller.serialNumber = serial;
				listener.onResult(SwipeController.CONNECT_DEVICE, 0);
				break;
			}
			if (retry > 5) {
				listener.onResult(SwipeController.CONNECT_DEVICE, 3);
				break;
			}
		} while (true);
	}

	/**
	 * 确认金额
	 * 
	 * @param data
	 *            待上传数据
	 */
	private void dealConfirmAmount(String data) {
		ResultCode result = controller.device.confirmAmount(data, 30);

		SwipeListener listener = controller.listeners.get(listenerId);
		if (listener != null) {
			if (ResultCode.OK == result) {
				// On success the next step is queued before the result is reported: a swipe in
				// normal mode, PIN verification in super mode.
				if (TransType.NORMAL_TRANS == controller.transType) { 
					// 普通模式确认金额后立即继续刷卡
					controller.startSwipe(listenerId);
				} else if (TransType.SUPER_TRANS == controller.transType) {// 银通模式确认金额后输入密码
					controller.inputPin(listenerId);
				}
			}
			listener.onResult(SwipeController.CONFIRM_AMOUNT,
					toStatusCode(result));
		}
	}

	/**
	 * 加密
	 * 
	 * @param data 参数传入的数据
	 * @param keyId
	 */
	private void dealEncryptData(String data, String keyId) {
		String encryptData = controller.device.encrypt(data, keyId,
				controller.sessionFactor);
		SwipeListener listener = controller.listeners.get(listenerId);
		if (listener == null) {
			pendingData.clear();
		} else if (TextUtils.isEmpty(encryptData)) {
			listener.onEncrypted(5,
					3, keyId, encryptData, data);
		} else {
			if (messageType == SwipeController.INPUT_PWD) {// 输入密码
				listener.onEncrypted(5,
						0, keyId, encryptData, data);
				// After encryption started by encryptData, card number reading is queued next.
				controller.requestPinInput(listenerId);// 请求输入密码
			} else if (messageType == SwipeController.ENCRYPT
					|| messageType == SwipeController.ENCRYPTDATA) {
				listener.onEncrypted(5,
						0, keyId, encryptData, data);
			} else {
				LogUtil.error("ApiSwiper",
						"dealEncryptDataMessage invalid status:" + messageType);
			}
		}
	}

	/**
	 * 刷卡
	 */
	private void dealSwipe() {
		LogUtil.error("", "dealSwipeMessage");
		SwipeResult swipeResult = controller.device.swipe(
				controller.sessionFactor, 30);
		SwipeStatus status = swipeResult.status;

		SwipeListener listener = controller.listeners.get(listenerId);
		if (listener != null) {
			switch (status) {
			case SWIPE_OK:
				// Cleared first so fields from an earlier card do not carry over.
				pendingData.clear();
				if (!TextUtils.isEmpty(swipeResult.account)) {
					pendingData.put("PlainAccountKey", swipeResult.account);
				} else if (TextUtils.isEmpty(swipeResult.account)
						&& TransType.SUPER_TRANS == controller.transType) {
					LogUtil.error("ApiSwiper",
							"superMode but no plain account!");
				}
				switch (controller.transType) {
				case NORMAL_TRANS:
					LogUtil.error("TAG", "NORMAL_TRANS");
					// Normal mode queues PIN verification, which leads to dealBankInfo merging the
					// account stored above; super mode hands pendingData over at once.
					controller.inputPin(listenerId);
					listener.onResult(SwipeController.SWIPE_CARD, 0);
					break;
				case SUPER_TRANS:
					listener.onBankInfo(SwipeController.SWIPE_CARD,
							0, pendingData);
					break;
				default:
					break;
				}
				break;
			case SWIPE_CANCEL:
				listener.onResult(SwipeController.SWIPE_CARD, 1);
				break;
			case SWIPE_ERROR:
				listener.onResult(SwipeController.SWIPE_CARD, 3);
				break;
			case SWIPE_TIMEOUT:
				listener.onResult(SwipeController.SWIPE_CARD, 2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取账号
	 */
	private void dealCardNumber() {
		SwipeResult swipeResult = controller.device.readCardNumber(
				controller.sessionFactor, 30);

		SwipeListener listener = controller.listeners.get(listenerId);
		if (listener != null) {
			switch (swipeResult.status) {
			case SWIPE_OK:
				listener.onCardNumber(SwipeController.INPUT_PWD,
						0, swipeResult.account);
				break;
			case SWIPE_CANCEL:
				listener.onResult(SwipeController.INPUT_PWD,
						1);
				break;
			default:
				// Any status other than OK or cancel, errors included, is reported as 2.
				listener.onResult(SwipeController.INPUT_PWD,
						2);
				break;
			}
		}
	}

	/**
	 * 获取银行卡信息
	 */
	private void dealBankInfo() {
		Hashtable<String, String> hashtable = controller.device.getBankInfo();

		SwipeListener listener = controller.listeners.get(listenerId);
		if (listener != null) {
			Set<String> keySet = hashtable.keySet();
			// Device fields overwrite same-named keys, then a clone goes out, so the clear below
			// leaves the listener's map intact.
			for (String key : keySet) {
				LogUtil.info("ApiSwiper", "key:" + key);
				pendingData.put(key, hashtable.get(key));
			}
			listener.onBankInfo(messageType, 0,
					(HashMap<String, String>) pendingData.clone());
			pendingData.clear();
		}
	}

	/**
	 * 输入密码
	 */
	private void dealInputPin() {
		ResultCode result = controller.device.verifyPin(
				controller.sessionFactor, 30);
		LogUtil.error("TAG", "dealInputPwdMessage");
		SwipeListener listener = controller.listeners.get(listenerId);
		if (listener != null) {
			if (ResultCode.OK == result) {
				controller.requestBankInfo(listenerId);
			} else {
				if (messageType == SwipeController.INPUT_PIN) {
					listener.onResult(messageType,
							toStatusCode(result));
				}
			}
		}
	}

	/**
	 * 消息处理
	 */
	@Override
	public void handleMessage(Message msg) {
		LogUtil.info("ApiSwiper", " handleMessage message ");
		// The factor-clear message has no listener id, so it is handled before the listener check.
		if (-2 == msg.what) {
			// clear factor
			LogUtil.info("ApiSwiper", "factor clear!");
			controller.sessionFactor = null;
		} else {
			Bundle b = msg.getData();
			listenerId = b.getLong("listenerId", -1);
			LogUtil.info("ApiSwiper", listenerId + " send message " + msg.what);
			// Requests from a listener that unregistered after posting are dropped without a
			// reply.
			if (controller.listeners.get(listenerId) == null) {
				LogUtil.error("ApiSwiper", listenerId + " already unregister!");
				listenerId = -1;
				return;
			}

			messageType = (byte) msg.what;
			switch (messageType) {
			case SwipeController.INPUT_PWD:

				// True comes from requestPinInput and reads the card number; false comes from
				// encryptData and encrypts msg.obj.
				if (b.getBoolean("inputPwd")) {
					dealCardNumber();
				} else {
					if (controller.sessionFactor == null) {
						controller.sessionFactor = controller
								.createFactor();
					}
					dealEncryptData(msg.obj.toString(),
							"13");
				}
				break;
			case SwipeController.INPUT_PIN:

				boolean tag = b.getBoolean("getBankInfo");
				LogUtil.error("TAG", "Status_InputPwdTrade");
				if (tag) {// 获取银行卡信息
					dealBankInfo();
				} else {
					dealInputPin();
				}
				break;
			case SwipeController.CONFIRM_AMOUNT:
				if (controller.sessionFactor == null) {
					controller.sessionFactor = controller
							.createFactor();
				}
				dealConfirmAmount(msg.obj.toString());
				break;
			case SwipeController.SWIPE_CARD:
				if (controller.sessionFactor == null) {
					controller.sessionFactor = controller
							.createFactor();
				}
				dealSwipe();
				break;
			case SwipeController.ENCRYPT:
				if (msg.getData() != null) {
					// Only encryptWithFactor supplies a factor, which replaces the session factor
					// and prefixes its timestamp to the data.
					String factor = msg.getData().getString("factor");
					String encData = msg.obj.toString();
					if (!TextUtils.isEmpty(factor)) {
						controller.sessionFactor = factor;
						encData=controller.getTimestamp()+" "+ encData;
					}
					dealEncryptData(encData,"15");
				}
				break;

			case SwipeController.ENCRYPTDATA:
				dealEncryptData(msg.obj.toString(), "13");
				break;
			case SwipeController.CONNECT_DEVICE:
				pollSerialNumber();
				break;
			default:
				break;
			}
		}

	}
}
