/*
 * Timer task scheduled by BaseActivity.onKeyDown that clears BaseActivity.exitPending three
 * seconds after the first back press.
 */
package com.midario.framework;

import java.util.TimerTask;

class BackPressTimerTask extends TimerTask {
	final BaseActivity activity;

	BackPressTimerTask(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		BaseActivity.exitPending = false;
	}
}
