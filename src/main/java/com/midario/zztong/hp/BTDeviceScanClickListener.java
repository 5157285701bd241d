/*
 * Starts Bluetooth discovery and hides the scan button when the adapter is enabled. If the adapter
 * is off, it shows a short toast asking for Bluetooth to be turned on, and the button stays
 * visible.
 */
package com.midario.zztong.hp;

import android.view.View;
import android.widget.Toast;

import com.midario.zztong.cmbc.R;

class BTDeviceScanClickListener implements View.OnClickListener {
  final BTDeviceListActivity activity;

  BTDeviceScanClickListener(BTDeviceListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    if (activity.bluetoothAdapter.isEnabled()) {
      activity.startDiscovery();
      view.setVisibility(View.GONE);
    } else {
      Toast.makeText(activity,
          activity.getString(R.string.please_open_bluetooth),
          Toast.LENGTH_SHORT).show();
    }
  }
}
