/*
 * Implements the reader API by turning most calls into Android messages posted to one worker
 * looper, where SwipeHandler makes the blocking device calls and reports to listeners looked up by
 * id. The state the handler reads and writes lives here: the device, the listener table, the
 * transaction mode, the session factor and the serial number. Queued requests run one at a time in
 * posting order. Several posting methods first remove a queued message of the same kind, so only
 * the newest one waits. setDevice, setTransType, disconnectDevice, stopSwiper and shutdown act on
 * the caller's thread instead.
 */
package com.midario.framework.swipe;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.midario.framework.LogUtil;
import com.midario.framework.util.DateFormatter;

import java.util.Date;
import java.util.Hashtable;

/**
 * 刷卡器统一控制器
 * 
 *
 */

class SwipeController implements SwipeApi {
	
	/**
	 * 任务列表
	 */
	static final int CONNECT_DEVICE = 0; // 连接设备
	/**
	 * These codes are both the Message.what values the handler switches on and the operation codes
	 * passed back to listeners.
	 */
	static final int SWIPE_CARD = 1;// 刷卡
	static final int INPUT_PIN = 2;// 获取银行卡信息
	static final int INPUT_PWD = 3;// 输入密码
	static final int CONFIRM_AMOUNT = 4;// 确认金额
	/**
	 * Must stay equal to the literal -2 that SwipeHandler checks first; this message carries no
	 * listener id.
	 */
	private final int clearMessage = -2;// 清除因子
	static final int ENCRYPTDATA = 5;// 明文加密
	static final int ENCRYPT = 6; // 网络加密
	
	/**
	 * 刷卡器设备执行类，可以实现 SwipeDevice 接口
	 */
	SwipeDevice device;
	
	/**
	 * 自定义工作线程，处理所有刷卡请求
	 */
	private HandlerThread workerThread;// 工作线程
	/**
	 * 通讯线程
	 */
	private Handler handler;// 消息处理器
	/**
	 * Written on the worker thread when a connect succeeds and read from caller threads; cleared
	 * by disconnect and shutdown.
	 */
	volatile String serialNumber;// 刷卡器序列号
	String sessionFactor;// 会话随机因子
	/**
	 * 上层已注册监听者
	 */
	Hashtable<Long, SwipeListener> listeners;
	/**
	 * 交易模式
	 */
	TransType transType = TransType.NORMAL_TRANS;

	/**
	 * 默认构造
	 */
	SwipeController() {
		// All queued device calls run on this single thread, one after another.
		workerThread = new HandlerThread("ApiSwiper");// 启动线程
		workerThread.start();
		handler = new SwipeHandler(this, workerThread.getLooper());
		listeners = new Hashtable<Long, SwipeListener>();
	}

	/**
	 * 批次密码输入(自动执行)
	 */
	final void requestPinInput(long listenerId) {
		// This follow-up removes no queued INPUT_PWD message; the true flag routes it to card
		// number reading instead of encryption.
		Message msg = Message.obtain();
		msg.what = INPUT_PWD;
		Bundle data = new Bundle();
		data.putLong("listenerId", listenerId);
		data.putBoolean("inputPwd", true);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 批次获取银行卡信息(自动执行)
	 */
	final void requestBankInfo(long listenerId) {
		Message msg = Message.obtain();
		msg.what = INPUT_PIN;
		Bundle data = new Bundle();
		data.putLong("listenerId", listenerId);
		data.putBoolean("getBankInfo", true);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 生成随机因子
	 * 
	 * @return
	 */
	final String createFactor() {
		LogUtil.error("ApiSwiper", "create factor");
		StringBuilder sb = new StringBuilder();
		// A 14-digit timestamp plus the two characters appended below gives a 16-character factor;
		// getTimestamp later takes back the first 14.
		sb.append(DateFormatter.format(new Date(), "yyyyMMddHHmmss"));
		sb.append("80");

		return sb.toString();
	}

	/**
	 * 获取设备序列号
	 */
	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * 连接设备 参数:监听者id
	 */
	@Override
	public void connectDevice(long listenerId) {
		LogUtil.info("doDeviceConnect", "");
		// Only the newest waiting connect request runs; one already executing is not interrupted.
		handler.removeMessages(CONNECT_DEVICE);
		Message msg = Message.obtain();
		msg.what = CONNECT_DEVICE;
		Bundle data = new Bundle();
		data.putLong("listenerId", listenerId);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 设置刷卡器 参数:device 刷卡器
	 */
	@Override
	public void setDevice(SwipeDevice device) {
		this.device = device;
	}

	/**
	 * 注册监听 参数:listener 刷卡池监听
	 */
	@Override
	public void registerListener(SwipeListener listener) {
		LogUtil.info("ApiSwiper", "register " + listener.getListenerId());
		listeners.put(listener.getListenerId(), listener);
	}

	/**
	 * 会话加密 参数:data:待加密数据 listenId:监听id
	 */
	@Override
	public void encryptData(String data, long listenId) {
		// INPUT_PWD also carries the pin-input follow-up, so this removal discards a queued
		// requestPinInput as well; the false flag selects encryption.
		handler.removeMessages(INPUT_PWD);
		Message msg = Message.obtain();
		msg.what = INPUT_PWD;
		Bundle b = new Bundle();
		b.putLong("listenerId", listenId);
		b.putBoolean("inputPwd", false);
		msg.setData(b);
		msg.obj = data;
		handler.sendMessage(msg);
	}

	/**
	 * 断开链接 参数:connectionType-链接方式 蓝牙/语音 返回ture-断开成功
	 */
	@Override
	public boolean disconnectDevice(ConnectionType connectionType) {
		boolean result = true;
		// A null type disconnects whatever is set. A non-null type must match the current device:
		// with a BLUETOOTH device, VOICE returns false and changes nothing.
		if (connectionType != null
				&& ((device == null) || (connectionType != device
						.getConnectionType()))) {
			result = false;
		} else {
			serialNumber = null;// 设备序列化清空
			if (device != null) {
				device.close();
			}
			device = null;
		}
		return result;
	}

	/**
	 * 设置交易模式 参数:transType 交易模式 连接 普通/银通卡 返回treu-设置成功
	 */
	@Override
	public boolean setTransType(TransType transType) {
		// Requires a device; the mode is stored only when the device accepts it, and the handler
		// branches on it after amount and swipe.
		boolean result = device.setTransType(transType);
		LogUtil.info("ApiSwiper",
				"set " + transType + " result: " + result);

		if (result) {
			this.transType = transType;
		}

		return result;
	}

	/**
	 * 启动刷卡
	 */
	@Override
	public void startSwipe(long listenerId) {
		try {
			LogUtil.error("listenId：", listenerId + "");
			handler.removeMessages(SWIPE_CARD);
			Message msg = Message.obtain();
			msg.what = SWIPE_CARD;
			Bundle data = new Bundle();
			data.putLong("listenerId", listenerId);
			msg.setData(data);
			LogUtil.error("listenId2：", listenerId + "");
			handler.sendMessage(msg);
		} catch (Exception e) {
			LogUtil.error("", e.toString());
		}

	}

	/**
	 * 取消注册监听 参数:listener 刷卡池监听
	 */
	@Override
	public void unregisterListener(SwipeListener listener) {
		LogUtil.info("ApiSwiper",
				"unregister " + listener.getListenerId());
		listeners.remove(listener.getListenerId());
		// 其他监听者排队的任务保留；已注销者的任务在处理时丢弃
		if (listeners.isEmpty()) {
			// With no listener left, every queued message is removed, including a pending factor
			// clear.
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * 确认金额 参数:data 金额 listenerId 监听id
	 */
	@Override
	public void confirmAmount(String data, long listenerId) {
		handler.removeMessages(CONFIRM_AMOUNT);
		Message msg = Message.obtain();
		msg.what = CONFIRM_AMOUNT;
		Bundle dataBundle = new Bundle();
		dataBundle.putLong("listenerId", listenerId);
		msg.setData(dataBundle);
		msg.obj = data;
		handler.sendMessage(msg);
	}

	/**
	 * 退出
	 */
	@Override
	public boolean shutdown() {
		LogUtil.error("exit", "exit");
		// Handler and listeners become null, so methods that post or look up listeners must not be
		// called after this.
		serialNumber = null;
		if (device != null) {
			device.close();
		}
		if (listeners != null)
			listeners.clear();
		if (workerThread != null)
			workerThread.quit();
		device = null;
		workerThread = null;
		handler = null;
		listeners = null;
		return true;
	}

	/**
	 * 获取随机因子
	 */
	@Override
	public String getSessionFactor() {
		return sessionFactor;
	}

	/**
	 * 输入密码，成功后获取银行卡信息
	 */
	@Override
	public void inputPin(long listenerId) {
		handler.removeMessages(INPUT_PIN);
		Message msg = Message.obtain();
		msg.what = INPUT_PIN;
		Bundle data = new Bundle();
		data.putLong("listenerId", listenerId);
		data.putBoolean("getBankInfo", false);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 网络加密
	 * 
	 * @param data
	 * @param listenerId
	 */
	@Override
	public void encryptSession(String data, long listenerId) {
		// No factor goes in the bundle, so the handler encrypts the data unchanged under the
		// current session factor.
		Message msg = Message.obtain();
		msg.what = ENCRYPT;
		Bundle dataBundle = new Bundle();
		dataBundle.putLong("listenerId", listenerId);
		msg.setData(dataBundle);
		msg.obj = data;
		handler.sendMessage(msg);
	}

	/**
	 * 清除因子
	 */
	@Override
	public void clearFactor() {
		// Runs in queue order, so operations queued earlier still use the factor.
		Message msg = Message.obtain();
		msg.what = this.clearMessage;
		handler.sendMessage(msg);
	}

	/**
	 * 使用已生成的因子进行加密
	 */
	@Override
	public void encryptWithFactor(long listenerId) {
		Message msg = Message.obtain();
		msg.what = ENCRYPT;
		Bundle dataBundle = new Bundle();
		dataBundle.putLong("listenerId", listenerId);
		// Built on the caller's thread; the handler installs it and prefixes its timestamp, so
		// serial ABCDE becomes the 14 timestamp digits, a space, then ABCDE.
		dataBundle.putString("factor", createFactor());
		msg.setData(dataBundle);
		// Without a serial number nothing is posted and no listener hears back.
		if (TextUtils.isEmpty(serialNumber)) {
			LogUtil.info("ApiSwiper", "csn already clear. ignore");
		} else {
			msg.obj = serialNumber;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 明文加密
	 */
	@Override
	public void encryptPlainData(String data, long listenerId) {
		// This path never creates a factor, so it uses whatever factor is current, possibly none.
		Message msg = Message.obtain();
		msg.what = ENCRYPTDATA;
		Bundle dataBundle = new Bundle();
		dataBundle.putLong("listenerId", listenerId);
		msg.setData(dataBundle);
		msg.obj = data;
		handler.sendMessage(msg);
		
	}
	/**
	 * 获取除因子后的时间戳 yyyyMMddHHmmss
	 */
	public String getTimestamp() {
		// Yields the yyyyMMddHHmmss part of a createFactor value, or null when no factor is set.
		return sessionFactor != null ? sessionFactor.substring(0, 14) : null;
	}
	/**
	 * 停止刷卡器
	 */
	@Override
	public boolean stopSwiper() {
		return device != null && device.stopSwiper();
	}
	
	@Override
	public ConnectionType getConnectionType(){
		return device!=null?device.getConnectionType():null;
	}
}
