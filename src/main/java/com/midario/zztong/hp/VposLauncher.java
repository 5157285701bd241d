/*
 * Runnable that, when run, opens the VPOS screen from main through startActivityWith, passing the
 * stored params.
 */
package com.midario.zztong.hp;

import java.util.Hashtable;

class VposLauncher implements Runnable {
	final Main main;
	final Hashtable params;

	VposLauncher(Main main, Hashtable params) {
		this.main = main;
		this.params = params;
	}

	@Override
	public void run() {
		main.startActivityWith(main, VPOS.class, params);
	}
}
