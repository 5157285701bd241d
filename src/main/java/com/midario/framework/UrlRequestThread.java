/*
 * Worker thread that runs HttpSession.connectUrl with a raw body, then gives the response to the
 * activity, marked binary when the parsed content type is 2.
 */
package com.midario.framework;

import java.util.Hashtable;

class UrlRequestThread extends Thread {
	final String url;
	final String data;
	final BaseActivity activity;
	final boolean isVerify;
	
	UrlRequestThread( String url, String data , BaseActivity activity, boolean isVerify){
		this.url = url;
		this.data = data;
		this.activity = activity;
		this.isVerify = isVerify;
	}

	@Override
	public void run() {
		
		Hashtable<String, Object> resp = HttpSession.connectUrl(url,data);
		activity.dispatchRequest(url, resp, isVerify, HttpSession.contentType==2);
	}
}
