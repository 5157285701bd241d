package com.midario.framework;

/**
 * Defers AppState.init to whichever thread or queue runs this Runnable.
 */
class AppUtilsRunnable implements Runnable {
	final AppState appUtils;

	AppUtilsRunnable(AppState appUtils) {
		this.appUtils = appUtils;
	}

	@Override
	public void run() {
		appUtils.init();
	}
}
