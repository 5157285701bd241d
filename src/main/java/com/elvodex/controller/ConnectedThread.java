/*
 * Works on an open Bluetooth socket: it reads incoming bytes in a loop and posts each chunk as a
 * hex string to the controller's stateHandler with code 12, while write sends outgoing bytes on
 * the caller's thread. A chunk may hold part of a frame or several frames, so reassembly is left
 * to whoever handles the messages. Calling cancel closes the socket, which ends the blocking read
 * with an IOException.
 */
package com.elvodex.controller;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import com.elvodex.codec.DesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ConnectedThread extends Thread {
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private boolean running = true;
    final SwipeCardController controller;

    public ConnectedThread(SwipeCardController controller, BluetoothSocket socket) {
        this.controller = controller;
        Log.d("SwipeCardController", "create ConnectedThread");
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Stream errors here are only logged. A null stream later makes run or write throw an
        // IOException, which then takes that method's normal error path.
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("SwipeCardController", "temp sockets not created", e);
        }

        this.inputStream = tmpIn;
        this.outputStream = tmpOut;
    }

    @Override
    public void run() {
        Log.i("SwipeCardController", "BEGIN mConnectedThread");
        byte[] buffer = new byte[1024];

        while(true) {
            try {
                if (this.inputStream == null) {
                    throw new IOException("no input stream");
                }
                // The read blocks until data arrives and fills at most 1024 bytes. A count of -1
                // produces an empty hex string.
                int count = this.inputStream.read(buffer);
                String hex = DesUtils.bytesToHex(buffer, count);
                Message message = new Message();
                message.what = 12;
                message.obj = hex;
                this.controller.stateHandler.sendMessage(message);
            } catch (IOException e) {
                // Any read failure, including one caused by cancel closing the socket, cancels the
                // controller's current connected thread and reports connectionLost.
                if(this.controller.connectedThread != null) {
                    this.controller.connectedThread.cancel();
                }
                Log.e("SwipeCardController", "disconnected1111111111111", e);
                this.controller.connectionLost();
                if(this.running) {
                    this.start();
                }
                break;
            }
        }
    }

    public void write(byte[] data) {
        try {
            if (this.outputStream == null) {
                throw new IOException("no output stream");
            }
            this.outputStream.write(data);
        } catch (IOException e) {
            Log.e("SwipeCardController", "Exception during write", e);
        }
    }

    public void cancel() {
        this.running = false;

        try {
            this.socket.close();
        } catch (IOException e) {
            Log.e("SwipeCardController", "close() of connect socket failed", e);
        }
    }
}
