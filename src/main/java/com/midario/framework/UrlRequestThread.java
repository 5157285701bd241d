package com.midario.framework;

import java.util.Hashtable;

class UrlRequestThread extends Thread {
	final String url;
	final String data;
	final BaseActivity activity;
	final boolean flag;
	
	UrlRequestThread( String url, String data , BaseActivity activity, boolean flag){
		this.url = url;
		this.data = data;
		this.activity = activity;
		this.flag = flag;
	}

	@Override
	public void run() {
		
		Hashtable<String, Object> resp = HttpSession.connectUrl(url,data);
		activity.dispatchRequest(url, resp, flag, HttpSession.contentType==2);
	}
}
