/*
 * Pairs a swipe status with the card account; the one-argument constructor leaves the account
 * null.
 */
package com.midario.framework.swipe;

/**
 * 刷卡器结果
 *
 */
public class SwipeResult {
	public SwipeStatus status;//刷卡状态
	public String account;

	public SwipeResult(SwipeStatus status){
		this.status=status;
		this.account=null;
	}
	public SwipeResult(SwipeStatus status, String account) {
		this.status=status;
		this.account=account;
	}
}
