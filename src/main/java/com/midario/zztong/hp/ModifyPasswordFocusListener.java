/*
 * Relabels the shared number keyboard's OK button as a password field gains or loses focus. On
 * gain it shows the platform's OK string, and on loss it shows the app's "next" string.
 */
package com.midario.zztong.hp;

import android.view.View;

import com.midario.framework.ui.HPNumberKeyboard;
import com.midario.zztong.cmbc.R;

class ModifyPasswordFocusListener implements View.OnFocusChangeListener {
	final ModifyPassword modifyPassword;
	final HPNumberKeyboard keyboard;

	ModifyPasswordFocusListener(ModifyPassword password, HPNumberKeyboard keyboard) {
		modifyPassword = password;
		this.keyboard = keyboard;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus) {
			keyboard.setOKButtonText(modifyPassword.getString(android.R.string.ok));
		} else {
			keyboard.setOKButtonText(modifyPassword.getString(R.string.next));
		}
	}
}
