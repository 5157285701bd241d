package com.midario.zztong.hp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.midario.zztong.cmbc.R;

class BTDeviceItemClickListener implements AdapterView.OnItemClickListener {
  final BTDeviceListActivity activity;

  BTDeviceItemClickListener(BTDeviceListActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
    // Cancel discovery because it's costly and we're about to connect
    activity.bluetoothAdapter.cancelDiscovery();

    // Get the device MAC address, which is the last 17 chars in the
    // View
    String info = ((TextView) v).getText().toString();
    // The placeholder row means no devices were found, and tapping it returns RESULT_CANCELED.
    if (info.equals(activity.getString(R.string.no_bluetooth_device))) {
      activity.setResult(Activity.RESULT_CANCELED);
      activity.finish();
    } else {
      // Rows are "name\naddress". A MAC address such as 00:11:22:33:44:55 is 17 characters, so
      // every row except the placeholder must end with one.
      String address = info.substring(info.length() - 17);

      // Create the result Intent and include the MAC address
      Intent intent = new Intent();
      intent.putExtra(BTDeviceListActivity.EXTRA_ADDRESS, address);
      // EXTRA_NAME carries the whole row text, address included.
      intent.putExtra(BTDeviceListActivity.EXTRA_NAME, info);

      // Set result and finish this Activity
      activity.setResult(Activity.RESULT_OK, intent);
      activity.finish();
    }
  }
}
