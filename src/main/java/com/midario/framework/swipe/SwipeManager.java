/*
 * Static entry point holding one controller for the process. initDevice disconnects the current
 * device, builds a voice reader when the int equals VOICE's ordinal and a Bluetooth reader
 * otherwise, and installs it only when it reports connected.
 */
package com.midario.framework.swipe;

import android.content.Context;

/**
 * 刷卡器访问入口类
 * 
 *
 */
public class SwipeManager {
	
	
	private static SwipeApi swipeApi=new SwipeController();
	
	public static  SwipeApi getSwipeApi() {
		return swipeApi;
	}

	public static boolean initDevice(Context context, int connectionType,String deviceName) {
		boolean isInitSuccess=false;
		SwipeDevice device = null;		
		if (swipeApi != null) {
			swipeApi.disconnectDevice(null);
			if(connectionType == ConnectionType.VOICE.ordinal()){
				device = new SwipeCardController(context.getApplicationContext());
			}else{
				device = new BluetoothSwiper(context.getApplicationContext(),deviceName);
			}
			if (device.isConnected()) {
				swipeApi.setDevice(device);
				isInitSuccess=true;
			}
		}
		return isInitSuccess;
	}

}
