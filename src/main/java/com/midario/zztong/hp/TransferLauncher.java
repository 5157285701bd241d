/*
 * Runnable that, when run, opens the Transfer screen from main through startActivityWith, handing
 * over the stored params.
 */
package com.midario.zztong.hp;

import java.util.Hashtable;

class TransferLauncher implements Runnable {
	final Main main;
	final Hashtable params;

	TransferLauncher(Main main, Hashtable params) {
		this.main = main;
		this.params = params;
	}

	@Override
	public void run() {
		main.startActivityWith(main, Transfer.class, params);
	}
}
