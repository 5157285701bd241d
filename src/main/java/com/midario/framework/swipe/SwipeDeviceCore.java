package com.midario.framework.swipe;

/**
 * 基本刷卡操作接口
 * 
 */
public interface SwipeDeviceCore {
	/**
	 * 判断是否联接
	 * @return
	 */
	public boolean isConnected();
	
	/**
	 * 获取链接方式
	 * @return
	 */
	public ConnectionType getConnectionType();

	/**
	 * 设备加密
	 * @param data 待加密数据
	 * @param keyId 加密秘钥
	 * @param sessionFactor 随机因子
	 * @return
	 */
	public String encrypt(String data, String keyId, String sessionFactor);

	/**
	 * 设置交易类型
	 * @param transType
	 * @return
	 */
	public boolean setTransType(TransType transType);

	/**
	 * 获取刷卡器序列号
	 * @return
	 */
	public String getSerialNumber();

	/**
	 * 停止刷卡器
	 * @return
	 */
	public boolean stopSwiper();

	/**
	 * 关闭设备
	 * @return
	 */
	public boolean close();

	/**
	 * 刷卡
	 * @param factor
	 * @param timeout
	 * @return
	 */
	public SwipeResult swipe(String factor, int timeout);
}
