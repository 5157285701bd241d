/*
 * Lets the user pick a Bluetooth device. onCreate sets a cancelled result and gives the paired and
 * new-device lists one shared item listener. It also registers one receiver for device-found and
 * discovery-finished broadcasts. The scan button's listener leads to startDiscovery, and onDestroy
 * cancels discovery and unregisters the receiver.
 */
package com.midario.zztong.hp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.midario.zztong.cmbc.R;

public class BTDeviceListActivity extends Activity {
	public static String EXTRA_NAME = "name";
	public static String EXTRA_NAME_FILTER = "name_filter";
	public static String EXTRA_ADDRESS = "address";
	
	BluetoothAdapter bluetoothAdapter;
	
	ArrayAdapter<String> newDevicesAdapter;
	ArrayAdapter<String> pairedDevicesAdapter;
	
	/**
	 * Default name filter, replaced only when the Intent's name_filter extra is non-empty.
	 */
	String nameFilter = "ZZT";
	
	
	private AdapterView.OnItemClickListener itemClickListener = new BTDeviceItemClickListener(this);
	
	private final BroadcastReceiver discoveryReceiver = new BTDeviceReceiver(this);
	
	/**
	 * Needs a non-null bluetoothAdapter. onCreate gets it from getDefaultAdapter, which returns
	 * null on devices without Bluetooth.
	 */
	final void startDiscovery() {
		// Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.search_bluetooth_device_title);

        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
        	bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();
	}
	
	
	/**
	 * Has the View parameter a layout onClick binding needs. Finishing here keeps the
	 * RESULT_CANCELED set in onCreate.
	 */
	public void OnCancel(View view){
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		 // 设定窗口，
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        //设定View 布局到窗口中
        setContentView(R.layout.btdevice_list);

        //setResult Default 取消，
        setResult(Activity.RESULT_CANCELED);
        
         if(this.getIntent() != null && !TextUtils.isEmpty(this.getIntent().getStringExtra(EXTRA_NAME_FILTER))){
        	nameFilter = this.getIntent().getStringExtra(EXTRA_NAME_FILTER);
        }
        Button scanButton = (Button) findViewById(R.id.button_scan);
        //给Button 添加单击的事件 打开 View 的搜索
        scanButton.setOnClickListener(new BTDeviceScanClickListener(this));
        
        
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.btdevice_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.btdevice_name);
        
     // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);
        
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);
        
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once per action, and the single unregisterReceiver in
        // onDestroy removes both.
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);
        
        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Guards devices that have no Bluetooth adapter.
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);
	}


}
