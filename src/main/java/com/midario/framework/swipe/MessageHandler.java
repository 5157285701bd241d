/*
 * Receives the controller's connection messages on the Looper of the thread that builds
 * BluetoothSwiper, records the link state in the swiper's connected flag and wakes a pending
 * connect wait. Handler's no-argument constructor throws on a thread without a Looper.
 */
package com.midario.framework.swipe;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
    final BluetoothSwiper owner;

    MessageHandler(BluetoothSwiper swiper) {
        this.owner = swiper;
    }

    // updates the connection state and releases a pending connect wait
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 11:
                switch (msg.arg1) {
                    case 3:
                        this.owner.connected = true;
                        this.owner.notifyCommand(10);
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                this.owner.connected = false;
                this.owner.notifyCommand(10);
                break;
            default:
                break;
        }
    }
}
