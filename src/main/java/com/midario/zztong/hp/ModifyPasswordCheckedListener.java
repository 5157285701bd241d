/*
 * Forwards each change of the compound button's checked state to
 * ModifyPassword.setPasswordVisible, passing the new state through unchanged as the visibility
 * flag.
 */
package com.midario.zztong.hp;

import android.widget.CompoundButton;

class ModifyPasswordCheckedListener implements
		CompoundButton.OnCheckedChangeListener {
	final ModifyPassword password;

	ModifyPasswordCheckedListener(ModifyPassword password) {
		this.password = password;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		password.setPasswordVisible(isChecked);
	}
}
