package com.midario.zztong.hp;

import android.content.DialogInterface;

class CardPackConfirmListener implements DialogInterface.OnClickListener {
  final CardPackManagerActivity activity;

  CardPackConfirmListener(CardPackManagerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // State is reset first, and the activity closes only if status is 0 afterwards.
    activity.resetState();
    if (activity.status == 0) {
      activity.closeActivity();
    }
  }
}
