package com.midario.framework;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its activity weakly so queued messages do not keep a finished activity alive.
 */
public class MessageHandler extends Handler {
	private final WeakReference<BaseActivity> activityRef; // stores a weak
															// reference to the
															// containing
															// activity

	public MessageHandler(BaseActivity activity) {
		// create and store a WeakReference
		activityRef = new WeakReference<BaseActivity>(activity);
	}

	public BaseActivity getActivity() {
		return activityRef.get();
	}

	@Override
	public void handleMessage(Message msg) {
		BaseActivity activity = getActivity();
		// the activity may already have been garbage collected
		if (activity != null) {
			// Reads the fields set by dispatchRequest as they are when the message runs.
			activity.handleResponse(activity.pendingAction, activity.pendingParams, activity.pendingVerify);
		}
	}
}
