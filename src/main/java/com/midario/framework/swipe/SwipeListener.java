package com.midario.framework.swipe;

import java.util.HashMap;

/**
 * 刷卡器数据结果监听，操作结果，加密，刷卡结果等
 *
 */
public interface SwipeListener {
	/**
	 * 操作结果
	 * @param operation 刷卡器操作
	 * @param resultCode 操作结果
	 */
	public void onResult(int operation, int resultCode);
	
	/**
	 * 获取银行卡信息
	 * @param operation 刷卡器操作
	 * @param resultCode 操作结果
	 * @param bankInfo 银行卡信息
	 */
	public void onBankInfo(int operation, int resultCode, HashMap<String, String> bankInfo);

	/**
	 * 读取卡片账号
	 * @param operation 刷卡器操作类型
	 * @param resultCode 操作结果
	 * @param cardNumber 卡号
	 */
	public void onCardNumber(int operation, int resultCode, String cardNumber);
	
	/**
	 * 加密
	 * @param operation 刷卡器操作类型
	 * @param resultCode 操作结果
	 * @param keyId 密钥id
	 * @param encrypt 加密数据
	 * @param plain 明文数据
	 */
	public void onEncrypted(int operation, int resultCode, String keyId, String encrypt, String plain);
	
	/**
	 * 监听者id
	 * @return
	 */
	public long getListenerId();
}
