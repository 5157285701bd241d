package com.elvodex.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.elvodex.listener.CardEventListener;
import com.elvodex.protocol.SwipeProtocol;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth link to the card reader. Commands go out as AA, length, command, payload, EE, XOR;
 * replies are parsed by IncomingHandler on the thread that created this controller. The owner's
 * handler gets message 11 (arg1 3) when the link is up and 16 when it fails or drops.
 */
public class SwipeCardController {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // 回复数据为 tag, length, value 的序列，tag 即下标；cardNum 为 ASCII，其余为十六进制
    private static final String[] TAGS = {null, "account", "pin", "amount", "track2", "track3",
            "dynamicKeyData", "cardNum"};

    final BluetoothAdapter adapter;
    final CardEventListener listener;
    final Handler stateHandler;
    private final Handler handler;
    ConnectThread connectThread;
    ConnectedThread connectedThread;
    String pendingText = "";
    /** Factor of the last card PIN request; it keys the MAC of the reply. */
    private String macFactor;

    public SwipeCardController(CardEventListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.stateHandler = new IncomingHandler(this);
    }

    public synchronized void connect(BluetoothDevice device) {
        stop();
        connectThread = new ConnectThread(this, device);
        connectThread.start();
    }

    synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (connectedThread != null) {
            connectedThread.cancel();
        }
        pendingText = "";
        connectedThread = new ConnectedThread(this, socket);
        connectedThread.start();
        handler.obtainMessage(11, 3, -1).sendToTarget();
    }

    void connectionFailed() {
        handler.sendEmptyMessage(16);
    }

    void connectionLost() {
        handler.sendEmptyMessage(16);
    }

    public synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /** Device serial number; the reply is command 05 with a status byte and 20 ASCII bytes. */
    public void requestSerialNumber() {
        send("05", "");
    }

    /** Transfer mode 1 (super) or 2 (normal). */
    public void setTransMode(int transMode) {
        String selector = "00";
        if (1 == transMode) {
            selector = "11";
        } else if (2 == transMode) {
            selector = "01";
        }
        send("b1", "3f" + selector);
    }

    /** Shows the amount on the reader for confirmation. */
    public void confirmAmount(String amount, int timeout) {
        send("08", byteHex(timeout) + SwipeProtocol.toHexString(amount.getBytes()));
    }

    /** Waits for a swipe. */
    public void swipe(int timeout, String factor) {
        send("0c", byteHex(timeout) + factorHex(factor));
    }

    /** PIN entry after a swipe. */
    public void inputPin(int timeout, String factor) {
        send("0d", byteHex(timeout) + factorHex(factor));
    }

    /** PIN entry for a card being registered. */
    public void inputCardPin(int timeout, String factor) {
        macFactor = factorHex(factor);
        send("07", byteHex(timeout) + macFactor);
    }

    /** Encrypts hex data with key keyId ("13" or "15") and the session factor. */
    public void encrypt(String keyId, String data, String factor) {
        send("06", keyId + factorHex(factor) + data);
    }

    /** Gives the frame once it is complete and its checksum holds, else null. */
    String checkTrailer(String text) {
        if (text.length() < 10 || !text.startsWith("bb")
                || !SwipeProtocol.checkFrame(SwipeProtocol.hexStringToBytes(text))) {
            return null;
        }
        return text;
    }

    /** The status code of a short status frame. */
    String parseCommand(String frame) {
        SwipeProtocol.checkFrame(SwipeProtocol.hexStringToBytes(frame));
        return SwipeProtocol.getPayloadHex();
    }

    /** A swipe or PIN reply: its command, its status byte as swipeState, and its fields. */
    HashMap<String, String> parseResponse(String frame) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("cmd", frame.substring(4, 6).toLowerCase(Locale.US));
        String data = frame.substring(6, frame.length() - 4);
        map.put("swipeState", data.substring(0, 2));
        int pos = 2;
        while (pos + 4 <= data.length()) {
            int tag = Integer.parseInt(data.substring(pos, pos + 2), 16);
            int end = pos + 4 + 2 * Integer.parseInt(data.substring(pos + 2, pos + 4), 16);
            if (end > data.length()) {
                break;
            }
            String value = data.substring(pos + 4, end);
            if (tag == 7) {
                map.put(TAGS[tag], SwipeProtocol.hexToAscii(value));
            } else if (tag < TAGS.length && TAGS[tag] != null) {
                map.put(TAGS[tag], value);
            }
            pos = end;
        }
        return map;
    }

    /**
     * The data ends in a 4-byte MAC over the rest, keyed by the factor of the PIN request. Gives
     * the data without the MAC when it matches, else null.
     */
    String verifyMac(String data) {
        if (macFactor == null || data.length() <= 8) {
            return null;
        }
        String body = data.substring(0, data.length() - 8);
        byte[] mac = SwipeProtocol.computeMac(SwipeProtocol.hexStringToBytes(macFactor),
                SwipeProtocol.hexStringToBytes(body));
        if (!SwipeProtocol.toHexString(mac).equalsIgnoreCase(data.substring(data.length() - 8))) {
            Log.e("SwipeCardController", "mac error");
            return null;
        }
        return body;
    }

    private void send(String cmd, String payload) {
        String head = "aa" + byteHex(payload.length() / 2 + 1) + cmd + payload + "ee";
        byte[] body = SwipeProtocol.hexStringToBytes(head);
        byte[] frame = new byte[body.length + 1];
        System.arraycopy(body, 0, frame, 0, body.length);
        frame[body.length] = (byte) SwipeProtocol.xorChecksum(body);
        ConnectedThread thread;
        synchronized (this) {
            thread = connectedThread;
        }
        if (thread == null) {
            Log.e("SwipeCardController", "not connected");
            return;
        }
        thread.write(frame);
    }

    private static String byteHex(int value) {
        return String.format(Locale.US, "%02x", value & 0xFF);
    }

    // 因子为16位数字，按8字节发送；没有因子时为全0
    private static String factorHex(String factor) {
        return factor == null ? "0000000000000000" : factor;
    }
}
