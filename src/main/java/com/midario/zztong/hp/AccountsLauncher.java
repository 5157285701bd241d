/*
 * Runnable that, when run, opens the Accounts screen from main through its startActivityWith,
 * passing along params.
 */
package com.midario.zztong.hp;

import java.util.Hashtable;

class AccountsLauncher implements Runnable {
	final Main main;
	final Hashtable params;

	AccountsLauncher(Main main, Hashtable params) {
		this.main = main;
		this.params = params;
	}

	@Override
	public void run() {
		main.startActivityWith(main, Accounts.class, params);
	}
}
