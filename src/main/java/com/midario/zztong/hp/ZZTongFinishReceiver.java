/*
 * Broadcast receiver that finishes its activity on the "finish" action unless the activity's local
 * class name ends in Main, so that screen stays open while the others close.
 */
package com.midario.zztong.hp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ZZTongFinishReceiver extends BroadcastReceiver {
  final ZZTong activity;
  
  ZZTongFinishReceiver(ZZTong activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("finish".equals(action)) {
      if (!activity.getLocalClassName().endsWith("Main")) {
        activity.finish();
      }
    }
  }
}
