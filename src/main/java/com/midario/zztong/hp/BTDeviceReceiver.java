/*
 * Fills BTDeviceListActivity's two device lists from Bluetooth discovery broadcasts and restores
 * the title when discovery ends. Each accepted device is added as its name, a newline and its MAC
 * address, going to the paired or the unpaired adapter by bond state. When discovery finishes with
 * nothing in the unpaired list, a placeholder entry is added.
 */
package com.midario.zztong.hp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.midario.zztong.cmbc.R;

// The BroadcastReceiver that listens for discovered devices and
// changes the title when discovery is finished
class BTDeviceReceiver extends BroadcastReceiver {
  final BTDeviceListActivity activity;
  
  BTDeviceReceiver(BTDeviceListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (BluetoothDevice.ACTION_FOUND.equals(action)) {// 找到设备
      BluetoothDevice device = intent
              .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      
      // 有些BT设备是没有名字的
      String deviceName = device.getName();
      if (TextUtils
              .isEmpty(deviceName)) {
        deviceName = activity.getString(R.string.unknown_device);
      }
      // Devices with no name always pass the filter. Named devices pass only if the name contains
      // activity.nameFilter, so a filter of "POS" admits "POS-01".
      if (TextUtils.isEmpty(device.getName())
              || deviceName
                      .contains(activity.nameFilter)) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {// 未配对设备
          // The address is placed at the end of the entry so that the item click handler can take
          // the last 17 characters as the MAC address.
          activity.newDevicesAdapter.add(deviceName + "\n"
                  + device.getAddress());
        } else {// 已配对设备
          activity.pairedDevicesAdapter.add(deviceName + "\n"
                  + device.getAddress());
        }
      }
    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
        .equals(action)) {
      activity.setProgressBarIndeterminateVisibility(false);
      activity.setTitle(R.string.select_bluetooth_device_title);
      // The placeholder is the same string the item click handler compares against to cancel
      // instead of returning an address.
      if (activity.newDevicesAdapter.getCount() == 0) {
        String noDevices = activity
            .getString(R.string.no_bluetooth_device);
        activity.newDevicesAdapter.add(noDevices);
      }
    }
  }
}
