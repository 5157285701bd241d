/*
 * Dialog button handler that finishes the ZZTong activity regardless of which button was pressed.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

class ZZTongFinishDialogListener implements DialogInterface.OnClickListener {
  final ZZTong activity;
  
  ZZTongFinishDialogListener(ZZTong activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
