/*
 * Drives the ModifyPassword fields from the custom number keyboard. Each key acts on whichever
 * entry of passwordFields has focus, found by scanning in index order up to
 * passwordFieldIds.length.
 */
package com.midario.zztong.hp;

import com.midario.framework.ui.HPKeyBoard;

class ModifyPasswordKeyboardListener implements HPKeyBoard.OnClickButtonLinster {
	final ModifyPassword password;

	ModifyPasswordKeyboardListener(ModifyPassword password) {
		this.password = password;
	}

	@Override
	public void onClickOK() {
		for (int i = 0; i < password.passwordFieldIds.length; i++) {
			if (password.passwordFields[i].isFocused()) {
				// OK moves focus to the next field, and on the last field it submits; e.g. with
				// three fields, OK on index 2 calls submitPasswordChange.
				if (i < password.passwordFieldIds.length - 1) {
					password.passwordFields[i + 1].requestFocus();
				} else {
					password.submitPasswordChange();
				}
				break;
			}
		}
	}

	@Override
	public void onClickNumButton(String number) {
		try {
			for (int i = 0; i < password.passwordFieldIds.length; i++) {
				if (password.passwordFields[i].isFocused()) {
					String pass = password.passwordFields[i].getText()
							.toString() + number;
					password.passwordFields[i].setText(pass);
					// Rereads the text instead of reusing pass, so the cursor lands at the end of
					// whatever the field kept.
					pass = password.passwordFields[i].getText().toString();
					password.passwordFields[i].setSelection(pass.length());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClickDelete() {
		try {
			for (int i = 0; i < password.passwordFieldIds.length; i++) {
				if (password.passwordFields[i].isFocused()) {
					String pass = password.passwordFields[i].getText()
							.toString();
					// On an empty field len is -1, so substring throws and the catch leaves the
					// field as it was.
					int len = pass.length() - 1;
					password.passwordFields[i].setText(pass.substring(0, len));
					password.passwordFields[i].setSelection(len);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
