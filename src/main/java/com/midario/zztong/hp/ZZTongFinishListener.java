/*
 * Dialog button handler that finishes the held ZZTong activity whatever the button index.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

class ZZTongFinishListener implements DialogInterface.OnClickListener {
  final ZZTong activity;
  
  ZZTongFinishListener(ZZTong activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
