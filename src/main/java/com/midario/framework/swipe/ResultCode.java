package com.midario.framework.swipe;

/**
 * 刷卡器操作结果枚举
 *
 */
public enum ResultCode {
	OK,//成功
	TIMEOUT,//超时
	CANCEL,//取消
	ERROR//错误
}
