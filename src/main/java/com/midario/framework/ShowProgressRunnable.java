/*
 * Replaces the activity's progress dialog on the UI thread: any dialog already open is closed,
 * then a new one is built from the stored settings and kept in activity.progressDialog so
 * DismissProgressRunnable can close it later.
 */
package com.midario.framework;

import android.app.ProgressDialog;
import android.content.Context;

class ShowProgressRunnable implements Runnable {
	final BaseActivity activity;
	private Context context;
	private String title;
	private String message;
	private int style;
	private boolean cancelable;
	private int max;

	public ShowProgressRunnable(BaseActivity activity, Context ctx, ProgressDialog progressDialog, String title, String msg, int style, boolean cancelable, int max) {
		this.activity = activity;
		this.context = ctx;
		this.title = title;
		this.message = msg;
		this.style = style;
		this.cancelable = cancelable;
		this.max = max;
	}

	@Override
	public void run() {
		// Closing first keeps at most one tracked dialog; a failure here is printed and the new
		// dialog is still created.
		try {
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}

		try {
			activity.progressDialog = new ProgressDialog(context);
			activity.progressDialog.setTitle(title);
			activity.progressDialog.setMessage(message);
			activity.progressDialog.setProgressStyle(style);
			activity.progressDialog.setCancelable(cancelable);
			// max only shows in the horizontal style; the default spinner ignores it.
			activity.progressDialog.setMax(max);
			activity.progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
