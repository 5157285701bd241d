/*
 * Closes the ModifyPassword activity through its closeActivity method whenever the attached view
 * is clicked.
 */
package com.midario.zztong.hp;

import android.view.View;

class ModifyPasswordClickListener implements View.OnClickListener {
	final ModifyPassword password;

	ModifyPasswordClickListener(ModifyPassword password) {
		this.password = password;
	}

	@Override
	public void onClick(View v) {
		password.closeActivity();
	}
}
