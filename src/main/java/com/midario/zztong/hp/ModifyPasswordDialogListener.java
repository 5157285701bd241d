package com.midario.zztong.hp;

import android.app.Activity;
import android.content.DialogInterface;

import com.midario.framework.AppState;

class ModifyPasswordDialogListener implements DialogInterface.OnClickListener {
	final ModifyPassword activity;

	ModifyPasswordDialogListener(ModifyPassword activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// "00" is neither "IN" nor "01", so isSwiperInserted reads false afterwards.
		AppState.getInstance().put("SwiperStatus", "00");
		// Main, which asks for the password on status RP, goes on with its checks on RESULT_OK.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
