/*
 * Collects hex text from the connected thread into complete frames and dispatches each frame to
 * the controller's listener, choosing the callback by frame length and by the two-digit codes
 * inside it. Received chunks pile up in controller.pendingText until checkTrailer returns a frame,
 * and then the buffer is emptied. Messages with any other code are ignored.
 */
package com.elvodex.controller;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

class IncomingHandler extends Handler {
    final SwipeCardController controller;

    IncomingHandler(SwipeCardController controller) {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only code 12, which carries received hex text, is handled; every other code falls to the
        // empty default.
        switch(msg.what) {
            case 12:
                String received = (String)msg.obj;
                this.controller.pendingText = (new StringBuilder(String.valueOf(
                        this.controller.pendingText))).append(received).toString();
                Log.i("SwipeCardController", received);
                // While checkTrailer returns null, the accumulated text is kept and waits for the
                // next chunk.
                String frame = this.controller.checkTrailer(this.controller.pendingText);
                if(frame != null) {
                    this.controller.pendingText = "";
                    HashMap<String, String> stateMap;
                    // Characters 2-4 and 4-6 hold the frame's second and third bytes. A
                    // 52-character (26-byte) frame whose third byte is 05 goes to onSerialNumber
                    // whole.
                    if(frame.length() == 52 && frame.substring(4, 6).compareToIgnoreCase("05") == 0) {
                        this.controller.listener.onSerialNumber(frame);
                    } else if(frame.length() == 10 && !frame.contains("21")) {
                        // Short status frame: characters 4-6 carry the status code; the swiper-off
                        // frame, which contains 21, is handled last
                        this.controller.listener.onSwipeStatusCode(frame.substring(4, 6));
                        // Only status 00 is followed up, and the second byte picks the callback.
                        // For a frame starting bb0900, status 00 is reported first, then
                        // onSwipeStateChanged receives cmd 09 and swipeState 00.
                        if(frame.substring(4, 6).compareToIgnoreCase("00") == 0) {
                            if(frame.substring(2, 4).compareToIgnoreCase("b1") == 0) {
                                this.controller.listener.onTransModeSet(frame.substring(2, 4));
                            } else if(frame.substring(2, 4).compareToIgnoreCase("08") == 0) {
                                this.controller.listener.onAmountConfirmed(this.controller.parseCommand(frame));
                            } else if(frame.substring(2, 4).compareToIgnoreCase("09") == 0) {
                                stateMap = new HashMap<String, String>();
                                stateMap.put("cmd", "09");
                                stateMap.put("swipeState", "00");
                                this.controller.listener.onSwipeStateChanged(stateMap);
                            }
                        }
                    } else if(frame.substring(4, 6).compareToIgnoreCase("07") == 0) {
                        // The bounds 6 and length - 4 drop the first three bytes and the last two,
                        // which leaves the frame body.
                        this.controller.listener.onRegisterPassword(
                                frame.substring(6, frame.length() - 4));
                    } else if(frame.substring(4, 6).compareToIgnoreCase("0e") == 0) {
                        String verified = this.controller.verifyMac(frame.substring(6,
                                frame.length() - 4));
                        this.controller.listener.onRegisterPassword(verified);
                    } else {
                        HashMap<String, String> responseMap;
                        if(frame.substring(4, 6).compareToIgnoreCase("0c") == 0) {
                            responseMap = this.controller.parseResponse(frame);
                            this.controller.listener.onSwipeStateChanged(responseMap);
                        } else if(frame.substring(4, 6).compareToIgnoreCase("0d") == 0
                                || frame.substring(4, 6).compareToIgnoreCase("0a") == 0) {
                            responseMap = this.controller.parseResponse(frame);
                            this.controller.listener.onPinInput(responseMap);
                        } else if(frame.substring(4, 6).compareToIgnoreCase("06") == 0) {
                            this.controller.listener.onEncryptedData(
                                    frame.substring(6, frame.length() - 4));
                        } else if(frame.contains("21") && frame.length() == 10) {
                            this.controller.listener.onSwiperOff();
                        }
                    }

                    Log.i("SwipeCardController", frame);
                }
            default:
        }
    }
}
