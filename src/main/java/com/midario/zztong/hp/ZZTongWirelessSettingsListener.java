/*
 * Dialog button handler that opens the system wireless settings screen, starting it through the
 * BaseActivity passed in as activity.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.midario.framework.BaseActivity;

class ZZTongWirelessSettingsListener implements DialogInterface.OnClickListener {
  final ZZTong owner;
  final BaseActivity activity;
  
  ZZTongWirelessSettingsListener(ZZTong owner, BaseActivity activity) {
    this.owner = owner;
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.startActivity(new Intent(
        Settings.ACTION_WIRELESS_SETTINGS));
  }
}
