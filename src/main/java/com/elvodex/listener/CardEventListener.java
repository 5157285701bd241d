/*
 * Receives reader events as hex strings or string maps, one method for each kind of response, and
 * leaves the handling of each event to implementations.
 */
package com.elvodex.listener;

import java.util.HashMap;

public interface CardEventListener {
    void onSerialNumber(String frame);

    void onSwipeStateChanged(HashMap<String, String> data);

    void onTransModeSet(String status);

    void onPinInput(HashMap<String, String> map);

    void onRegisterPassword(String response);

    void onAmountConfirmed(String result);

    void onEncryptedData(String data);

    void onSwipeStatusCode(String statusCode);

    void onSwiperOff();
}
