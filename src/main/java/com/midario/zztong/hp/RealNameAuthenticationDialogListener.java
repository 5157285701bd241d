/*
 * Closes the RealNameAuthentication activity from any dialog button after logging the click,
 * because the which argument is never checked.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

import com.midario.framework.LogUtil;

class RealNameAuthenticationDialogListener implements DialogInterface.OnClickListener {
	final RealNameAuthentication authentication;  
	
	RealNameAuthenticationDialogListener(RealNameAuthentication authentication) {
		this.authentication = authentication;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LogUtil.info("-------", "onClick!");
		authentication.closeActivity();
	}

}
