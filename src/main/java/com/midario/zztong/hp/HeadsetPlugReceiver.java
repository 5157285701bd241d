/*
 * Reacts to headset, Bluetooth and swiper broadcasts on behalf of a ZZTong activity. onReceive
 * sorts intents by action: headset-plug intents set the activity's headsetConnected flag, while
 * losing the transport the swipe API is using, or a "swiper_off" broadcast, leads to
 * showDisconnectToast. That helper shows a toast, feeds the activity's onResult the disconnect
 * code (0, 5), then asks the swipe API to disconnect.
 */
package com.midario.zztong.hp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

import com.midario.framework.LogUtil;
import com.midario.framework.swipe.ConnectionType;
import com.midario.framework.swipe.SwipeManager;
import com.midario.zztong.cmbc.R;

public class HeadsetPlugReceiver extends BroadcastReceiver {
	
	/**
	 * Activity whose headsetConnected flag is written and whose onResult receives the disconnect
	 * code.
	 */
	final ZZTong activity;

	public HeadsetPlugReceiver(ZZTong activity) {
		this.activity = activity;
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action =  intent.getAction();
		LogUtil.info("", action);
		
		if (action.equals(AudioManager.ACTION_HEADSET_PLUG))
		{
			boolean attached = false;
			boolean hasMic = false;
			
			// Only an extra of exactly 1 counts; a missing extra defaults to 0, meaning not
			// attached or no microphone.
			if (1 == intent.getIntExtra("state", 0))
			{
				attached = true;
			}
			
			if (1 == intent.getIntExtra("microphone", 0))
			{
				hasMic = true;
			}
			
			// A headset without a microphone counts as disconnected, e.g. state=1, microphone=0
			// takes the else branch.
			if (attached && hasMic)
			{
				activity.headsetConnected = true;
			} 
			else
			{
				activity.headsetConnected = false;

				// Only tears down when the swipe API is on the audio jack, so unplugging does
				// nothing to a Bluetooth connection.
				if (ConnectionType.VOICE == SwipeManager.getSwipeApi().getConnectionType())
				{
					showDisconnectToast(ConnectionType.VOICE);
				}
			}
		} 
		else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
		{
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// Only STATE_OFF acts; the other states are logged, and ERROR or unknown values match
			// no case.
			switch (state)
			{
				case BluetoothAdapter.STATE_OFF:
				{	
					if (ConnectionType.BLUETOOTH == SwipeManager.getSwipeApi().getConnectionType())
					{
						showDisconnectToast(ConnectionType.BLUETOOTH);
					}
					LogUtil.info("", "BluetoothAdapter.STATE_OFF");
					break;
				}
				case BluetoothAdapter.STATE_ON:
				{
					LogUtil.info("", "BluetoothAdapter.STATE_ON");
					break;
				}
				case BluetoothAdapter.STATE_TURNING_ON:
				{
					LogUtil.info("", "BluetoothAdapter.STATE_TURNING_ON");
					break;
				}
				case BluetoothAdapter.STATE_TURNING_OFF:
				{
					LogUtil.info("", "BluetoothAdapter.STATE_TURNING_OFF");
					break;
				}
			}
		} 
		else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
			{
				if (ConnectionType.BLUETOOTH == SwipeManager.getSwipeApi().getConnectionType())
				{
					showDisconnectToast(ConnectionType.BLUETOOTH);
				}
		} 
		else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
				{
					LogUtil.info("onReceive", "BluetoothDevice.ACTION_ACL_CONNECTED");
				}else if("swiper_off".equals(action)){
					LogUtil.info("onReceive", "IPersonalSwiper.ACTION_SWIPER_OFF");
					// Unlike the other paths, this one disconnects without checking the current
					// connection type and passes null.
					showDisconnectToast(null);
				}
	}

	private void showDisconnectToast(ConnectionType connectionType) {
		Toast.makeText(activity, activity.getString(R.string.toast_device_disconnect), Toast.LENGTH_SHORT).show();
		
		// In ZZTong.onResult, subcommand 5 clears the swiper entries in AppState and broadcasts
		// "finish".
		activity.onResult(0, 5);
		
		SwipeManager.getSwipeApi().disconnectDevice(connectionType);
	}
}
