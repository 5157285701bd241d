/*
 * Calls ModifyPassword.submitPasswordChange on each click, the same step the keyboard's OK takes
 * on the last field.
 */
package com.midario.zztong.hp;

import android.view.View;

class ModifyPasswordSubmitListener implements View.OnClickListener {
	final ModifyPassword password;

	ModifyPasswordSubmitListener(ModifyPassword password) {
		this.password = password;
	}

	@Override
	public void onClick(View v) {
		password.submitPasswordChange();
	}
}
