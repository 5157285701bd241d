/*
 * Collects the old, new and confirmation passwords in three EditTexts and checks them: each must
 * be exactly four characters, and the new one must equal the confirmation. It then posts the
 * encrypted values with the CSN to zztModifyCSNPwd.do. The three index constants and
 * passwordFieldIds share one order, so passwordFields[i] is the field for passwordFieldIds[i].
 * onCreate looks the fields up, wires the back button, keyboard, focus, checkbox and submit
 * listeners, and starts with the passwords masked. handleResponse shows a success dialog when the
 * parent does not handle the response.
 */
package com.midario.zztong.hp;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.midario.framework.CryptoSession;
import com.midario.framework.AppState;
import com.midario.framework.ui.HPNumberKeyboard;
import com.midario.zztong.cmbc.R;

import java.util.Hashtable;

/**
 * Changes the swiper password (csnpwd).
 */
public class ModifyPassword extends ZZTong {
	/**
	 * true shows the text of all three fields in plain form and false masks them; both branches
	 * walk passwordFieldIds, so each field is covered.
	 */
	void setPasswordVisible(boolean visibility) {
		if (visibility) {
			for (int i = 0; i < passwordFieldIds.length; ++i) {
				passwordFields[i]
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			}
		} else {
			for (int i = 0; i < passwordFieldIds.length; ++i) {
				passwordFields[i]
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
		}
	}

	/**
	 * Checks run in the order old, new, confirm, then matching, and the first failure shows its
	 * alert and stops. For example, old "1234", new "5678" and confirm "5679" pass the length
	 * checks but fail the match, so no request is sent.
	 */
	final void submitPasswordChange() {
		// validate old password
		String oldPassword = passwordFields[oldPasswordIndex].getText()
				.toString();
		// Exactly four characters are required; "123" and "12345" both trigger this alert.
		if (TextUtils.isEmpty(oldPassword) || oldPassword.length() != 4) {
			showAlertByResource(this, R.string.tip,
					R.string.alert_input_oldpdw);
			return;
		}

		// validate new password
		String newPassword = passwordFields[newPasswordIndex].getText()
				.toString();
		if (TextUtils.isEmpty(newPassword) || newPassword.length() != 4) {
			showAlertByResource(this, R.string.tip,
					R.string.alert_input_newpdw);
			return;
		}

		// validate confirm password
		String confirmPassword = passwordFields[confirmPasswordIndex].getText()
				.toString();
		if (TextUtils.isEmpty(confirmPassword)
				|| confirmPassword.length() != 4) {
			showAlertByResource(this, R.string.tip,
					R.string.alert_input_confirmpdw);
			return;
		}

		// consistent between new & confirm
		if (newPassword.compareTo(confirmPassword) != 0) {
			showAlertByResource(this, R.string.tip,
					R.string.alert_input_differentpdw);
		}
		else {

			// The old and new passwords and the stored CSN are each encrypted with mode 1 before
			// posting; progress shows until the response arrives.
			final Hashtable<String, String> hashtable = new Hashtable<String, String>();
			hashtable.put("oldcsnpwd",
					CryptoSession.getInstance().encryptOrDecrypt(oldPassword, 1, null));
			hashtable.put("csnpwd",
					CryptoSession.getInstance().encryptOrDecrypt(newPassword, 1, null));
			hashtable.put("csn",
					CryptoSession.getInstance().encryptOrDecrypt((String) AppState.getInstance().get(
							"CSN"), 1, null));
			hashtable.put("channel", AppState.channel);
			this.postRequest(this, "zztModifyCSNPwd.do", hashtable);
			showProgress(this, getString(R.string.pleasewait));
		}
	}

	@Override
	public boolean handleResponse(String serviceName, Hashtable<String, Object> hashtable,
			boolean needProcess) {
		// A true from the parent means it dealt with the response, so no success dialog appears.
		if (super.handleResponse(serviceName, hashtable, needProcess))
			return true;

		showAlertWithListener(this, getString(R.string.modifyok), null, false,
				new ModifyPasswordDialogListener(this));

		return false;
	}

	/**
	 * Positions in passwordFieldIds and passwordFields; they must follow the order old, new,
	 * confirm.
	 */
	private final byte oldPasswordIndex = 0;
	private final byte newPasswordIndex = 1;
	private final byte confirmPasswordIndex = 2;
	

	/**
	 * Filled in onCreate, so submitPasswordChange and setPasswordVisible need onCreate to have
	 * run.
	 */
	EditText[] passwordFields;

	final int[] passwordFieldIds = { R.id.etOldPassword, R.id.etNewPassword,
			R.id.etConfirmPassword };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifypassword);

		passwordFields = new EditText[passwordFieldIds.length];
		for (int i = 0; i < passwordFieldIds.length; ++i) {
			passwordFields[i] = (EditText) findViewById(passwordFieldIds[i]);
		}

		CheckBox cbPwdVisibility = (CheckBox) findViewById(R.id.cbPasswordVisible);
		Button submitButton = (Button) findViewById(R.id.btnModifyPassword);
		HPNumberKeyboard keyboard = (HPNumberKeyboard) findViewById(R.id.numberKeyBoard);

		((Button) findViewById(R.id.goBackButton))
				.setOnClickListener(new ModifyPasswordClickListener(this));

		// At a screen height of 854 or below the submit button is hidden.
		if (screenHeight <= 854) {
			submitButton.setVisibility(View.GONE);
		}

		// Only the confirm field gets a focus listener, and it is given the keyboard.
		passwordFields[confirmPasswordIndex]
				.setOnFocusChangeListener(new ModifyPasswordFocusListener(this, keyboard));
	
		// rename the keyboard's "ok" button to "next"
		keyboard.setOKButtonText(getString(R.string.next));
		// 键盘操作

		keyboard.setClickButtonLinster(new ModifyPasswordKeyboardListener(this));

		// default and customized checkbox listener
		cbPwdVisibility.setChecked(false); // force to reset checkbox as false
		// The checkbox is reset and the fields masked before its listener is attached, so this
		// reset does not reach the listener.
		setPasswordVisible(cbPwdVisibility.isChecked());
		cbPwdVisibility.setOnCheckedChangeListener(new ModifyPasswordCheckedListener(this));
		// submit-button listener
		submitButton.setOnClickListener(new ModifyPasswordSubmitListener(this));

	}
}
