/*
 * Callback taking a command string, Bundle data and integer code.
 */
package com.elvodex.controller;

import android.os.Bundle;

public interface ResponseListener {
    void onResponse(String command, Bundle data, int code);
}
