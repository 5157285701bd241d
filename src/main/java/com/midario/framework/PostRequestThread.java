/*
 * Worker thread that runs HttpSession.connectPost for one URL and parameter table, then gives the
 * response to the activity, marked binary when the parsed content type is 2.
 */
package com.midario.framework;

import java.util.Hashtable;

class PostRequestThread extends Thread {
	final String url;
	final Hashtable params;
    final BaseActivity activity;
    final boolean isVerify;

    PostRequestThread(String url, Hashtable params,  BaseActivity activity, boolean isVerify) {
        this.url = url;
        this.params = params;
        this.activity = activity;
        this.isVerify  = isVerify;
    }

    @Override
    public void run() {

		Hashtable<String, Object> resp = HttpSession.connectPost(url,params);

        activity.dispatchRequest(url, resp, isVerify, HttpSession.contentType==2);
    }
}
