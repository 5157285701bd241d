package com.midario.framework.swipe;

/**
 * 刷卡器设备状态枚举
 * 
 */
public enum SwipeStatus {
	SWIPE_OK,//成功
	SWIPE_ERROR,//错误
	SWIPE_CANCEL,//取消
	SWIPE_TIMEOUT//超时
}
