/*
 * Dialog choice handler that opens BTDeviceListActivity for a result under request code 100. Main
 * receives the outcome in its activity-result callback.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;
import android.content.Intent;

class MainBluetoothListener implements DialogInterface.OnClickListener {
  final Main main;

  MainBluetoothListener(Main main) {
    // 蓝牙输入
    this.main = main;
  }
  
  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    Intent serverIntent = new Intent(main,
        BTDeviceListActivity.class);
    main.startActivityForResult(serverIntent,
        100);
  }
}
