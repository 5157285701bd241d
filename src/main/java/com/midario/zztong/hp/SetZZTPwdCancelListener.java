/*
 * On any dialog button, sets RESULT_CANCELED on SetZZTPwd and calls its broadcastFinish, storing
 * nothing in AppState, unlike the confirm listener.
 */
package com.midario.zztong.hp;

import android.app.Activity;
import android.content.DialogInterface;

class SetZZTPwdCancelListener implements DialogInterface.OnClickListener {
	final SetZZTPwd pwd;
	
	SetZZTPwdCancelListener(SetZZTPwd setZZTPwd) {
		this.pwd = setZZTPwd;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		pwd.setResult(Activity.RESULT_CANCELED);
		pwd.broadcastFinish();
	}
}
