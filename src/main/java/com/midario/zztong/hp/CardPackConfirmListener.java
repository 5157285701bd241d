package com.midario.zztong.hp;

import android.content.DialogInterface;

class CardPackConfirmListener implements DialogInterface.OnClickListener {
  final CardPackManagerActivity activity;

  CardPackConfirmListener(CardPackManagerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The activity closes if the failed step was the query (status 0); the state is reset either way.
    boolean querying = activity.status == 0;
    activity.resetState();
    if (querying) {
      activity.closeActivity();
    }
  }
}
