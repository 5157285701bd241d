/*
 * Only the dialog's positive button acts. It saves pwdInput as CSNPWD, sets SwiperStatus to "00"
 * and finishes SetZZTPwd with RESULT_OK.
 */
package com.midario.zztong.hp;

import android.app.Activity;
import android.content.DialogInterface;

import com.midario.framework.AppState;

class SetZZTPwdConfirmListener implements DialogInterface.OnClickListener {
	final SetZZTPwd pwd;

	SetZZTPwdConfirmListener(SetZZTPwd setZZTPwd) {
		pwd = setZZTPwd;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                    AppState.getInstance().put("CSNPWD", pwd.pwdInput);
                    // Status "00" is none of the values that isSwiperInserted or isSwiperReading
                    // accept.
                    AppState.getInstance().put("SwiperStatus", "00");
                    pwd.setResult(Activity.RESULT_OK);
                    pwd.broadcastFinish();
            }
	}
}
