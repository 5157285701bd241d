package com.midario.zztong.hp;

import android.content.DialogInterface;

class CardPackTimeoutListener implements DialogInterface.OnClickListener {
  final CardPackManagerActivity activity;

  CardPackTimeoutListener(CardPackManagerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A query with no reply closes the wallet, as a failed query does; a delete with no reply
    // leaves it open. Either way the state goes back to idle.
    boolean querying = activity.status == 0;
    activity.resetState();
    if (querying) {
      activity.closeActivity();
    }
  }
}
