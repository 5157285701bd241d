package com.elvodex.listener;

import java.util.HashMap;

public interface CardEventListener {
    void onCardNumber(String cardNumber);

    void onSwipeStateChanged(HashMap<String, String> data);

    void onPowerStatus(String status);

    void onRecordMap(HashMap<String, String> map);

    void onDataReceived(String response);

    void onCommandResult(String result);

    void onTrackData(String track);

    void onSwipeStatusCode(String statusCode);

    void onCardInserted();
}
