package com.midario.framework;

import java.util.Hashtable;

class PostRequestThread extends Thread {
	final String url;
	final Hashtable params;
    final BaseActivity activity;
    final boolean flag;

    PostRequestThread(String url, Hashtable params,  BaseActivity activity, boolean flag) {
        this.url = url;
        this.params = params;
        this.activity = activity;
        this.flag  = flag;
    }

    @Override
    public void run() {

		Hashtable<String, Object> resp = HttpSession.connectPost(url,params);

        activity.dispatchRequest(url, resp, flag, HttpSession.contentType==2);
    }
}
