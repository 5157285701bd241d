package com.midario.framework.swipe;

import java.util.Hashtable;

/**
 * 刷卡器设备通用定义接口
 * 
 */
public interface SwipeDevice extends SwipeDeviceCore {
	/**
	 * 确认金额
	 * @param data
	 * @param timeout
	 * @return
	 */
	public ResultCode confirmAmount(String data, int timeout);
	
	/**
	 * 获取银行卡信息
	 * @return
	 */
	public Hashtable<String, String> getBankInfo();

	/**
	 * 输入密码
	 * @param sessionFactor
	 * @param timeout
	 * @return
	 */
	public ResultCode verifyPin(String sessionFactor, int timeout);
	
	/**
	 * 读取卡信息
	 * @param factor
	 * @param timeout
	 * @return
	 */
	public SwipeResult readCardNumber(String factor, int timeout);
}
