/*
 * Timer task that clears the shared BaseActivity.exitPending flag when fired.
 */
package com.midario.framework;

import java.util.TimerTask;

final class BackPressResetTask extends TimerTask {
	@Override
	public void run() {
		BaseActivity.exitPending = false;
	}
}
