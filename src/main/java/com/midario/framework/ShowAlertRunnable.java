/*
 * Builds and shows an alert dialog on the UI thread for BaseActivity's alert methods, which pass
 * every text and listener in through the constructor.
 */
package com.midario.framework;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

class ShowAlertRunnable implements Runnable {
	final BaseActivity activity;
	private Context context;
	private String title;
	private String message;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	private String neutralText;
	private OnClickListener neutralListener;
	private boolean cancelable;

	public ShowAlertRunnable(BaseActivity activity, Context ctx, String title, String msg, boolean cancelable, OnClickListener positiveListener, OnClickListener negativeListener, String neutralText,
			OnClickListener neutralListener) {
		this.activity = activity;
		this.context = ctx;
		this.title = title;
		this.message = msg;
		this.cancelable = cancelable;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
		this.neutralText = neutralText;
		this.neutralListener = neutralListener;
	}

	@Override
	public void run() {
		// Any open progress dialog is closed first; run executes on the UI thread, so
		// dismissProgress acts at once.
		try {
			activity.dismissProgress();
			Builder builder = new Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			// The OK button is always added; with a null listener a click just closes the dialog.
			builder.setPositiveButton(android.R.string.ok, positiveListener);
			builder.setNeutralButton(neutralText, neutralListener);
			// The cancel button appears only when a negative listener is given.
			if (negativeListener != null)
				builder.setNegativeButton(android.R.string.cancel, negativeListener);
			builder.setCancelable(cancelable);
			AlertDialog dlg = builder.create();
			dlg.show();
		} catch (Exception e) {
			// A failure while building or showing the dialog is printed, and no alert is shown.
			e.printStackTrace();
		}
	}
}
