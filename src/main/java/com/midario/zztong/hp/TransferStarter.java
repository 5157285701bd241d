/*
 * Runnable with the same effect as TransferLauncher: run opens the Transfer screen from main with
 * the stored params.
 */
package com.midario.zztong.hp;

import java.util.Hashtable;

class TransferStarter implements Runnable {
	final Main main;
	final Hashtable params;

	TransferStarter(Main main, Hashtable params) {
		this.main = main;
		this.params = params;
	}

	@Override
	public void run() {
		main.startActivityWith(main, Transfer.class, params);
	}
}
