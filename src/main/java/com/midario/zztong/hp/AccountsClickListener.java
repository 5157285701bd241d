/*
 * Closes the Accounts activity whenever the view this listener is attached to is clicked.
 */
package com.midario.zztong.hp;

import android.view.View;

class AccountsClickListener implements View.OnClickListener {
	final Accounts accounts;

	AccountsClickListener(Accounts accounts) {
		
		this.accounts = accounts;
	}

	@Override
	public void onClick(View v) {
		this.accounts.closeActivity();
	}
}
