/*
 * Runnable that, when run, has main start the Register screen for a result from the tong activity,
 * with params and request code 1.
 */
package com.midario.zztong.hp;

import java.util.Hashtable;

class RegisterLauncher implements Runnable {
	final Main main;
	final ZZTong tong;
	final Hashtable params;

	RegisterLauncher(Main main, ZZTong tong, Hashtable params) {
		this.main = main;
		this.tong = tong;
		this.params = params;
	}

	@Override
	public void run() {
		main.startActivityForResultWith(tong, Register.class, params,
				(byte) 1);
	}
}
