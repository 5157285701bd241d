package com.midario.framework.swipe;

/**
 * 刷卡器操作接口
 *
 */
public interface SwipeApi {
	/**
	 * 获取刷卡器序列号
	 * @return
	 */
	public String getSerialNumber();
	
	/**
	 * 连接设备
	 * @param listenerId
	 */
	public void connectDevice(long listenerId);
	
	/**
	 * 设置刷卡器类型
	 * @param swiper
	 */
	public void setDevice(SwipeDevice swiper);
	
	/**
	 * 添加刷卡便监听
	 * @param listener
	 */
	public void registerListener(SwipeListener listener);
	
	/**
	 * 加密(会话)
	 * @param data
	 * @param listenId
	 */
	public void encryptData(String data, long listenId);
	
	/**
	 * 断开链接
	 * @param type
	 * @return
	 */
	public boolean disconnectDevice(ConnectionType type);
	
	/**
	 * 设置交易类型
	 * @param transType
	 * @return
	 */
	public boolean setTransType(TransType transType);
	
	public void startSwipe(long listenerId);
	
	public void unregisterListener(SwipeListener listener);
	
	public void confirmAmount(String data, long listenerId);
	
	public boolean shutdown();

	
	public String getSessionFactor();
	
	public void inputPin(long listenerId);
	
	public void encryptSession(String data, long listenerId);
	public void encryptPlainData(String data, long listenerId);
	public void clearFactor();
	
	/**
	 * 使用已生成的因子进行加密
	 * @param listenerId
	 */
	public void encryptWithFactor(long listenerId);
	
	/**
	 * 停止刷卡器
	 * @return
	 */
	public boolean stopSwiper();
	
	/**
	 * 获取连接方式
	 * @return
	 */
	public ConnectionType getConnectionType();
}
