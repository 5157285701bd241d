/*
 * Calls appState.init() when run, on whichever thread runs it.
 */
package com.midario.framework;

class AppUtilsRunnable implements Runnable {
	final AppState appState;

	AppUtilsRunnable(AppState appState) {
		this.appState = appState;
	}

	@Override
	public void run() {
		appState.init();
	}
}
