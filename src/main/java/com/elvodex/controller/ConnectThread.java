/*
 * Opens an outgoing RFCOMM connection to one Bluetooth device on a background thread, then hands
 * the connected socket to the controller or reports failure. The constructor creates the socket
 * and run blocks on connect. Calling cancel from another thread closes the socket, which aborts a
 * pending connect.
 */
package com.elvodex.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

class ConnectThread extends Thread {
    private final BluetoothSocket socket;
    private final BluetoothDevice device;
    final SwipeCardController controller;

    public ConnectThread(SwipeCardController controller, BluetoothDevice device) {
        this.controller = controller;
        this.device = device;
        // If creating the socket fails, the socket stays null, and run then reports
        // connectionFailed without trying to connect.
        BluetoothSocket tmpSocket = null;

        try {
            tmpSocket = device.createRfcommSocketToServiceRecord(SwipeCardController.SPP_UUID);
        } catch (IOException e) {
            Log.e("SwipeCardController", "create() failed", e);
        }

        this.socket = tmpSocket;
    }

    @Override
    public void run() {
        Log.i("SwipeCardController", "BEGIN mConnectThread");
        this.setName("ConnectThread");
        // Discovery is stopped first because an active scan slows Bluetooth connections.
        this.controller.adapter.cancelDiscovery();
        if (this.socket == null) {
            this.controller.connectionFailed();
            return;
        }

        try {
            this.socket.connect();
        } catch (IOException e) {
            this.controller.connectionFailed();

            try {
                this.socket.close();
            } catch (IOException closeException) {
                Log.e("SwipeCardController", "unable to close() socket during connection failure", closeException);
            }
            return;
        }
        // The controller's reference to this thread is cleared before connected receives the
        // socket.
        synchronized (this) {
            this.controller.connectThread = null;
        }

        this.controller.connected(this.socket, this.device);
    }

    public void cancel() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            Log.e("SwipeCardController", "close() of connect socket failed", e);
        }
    }
}
