/*
 * Closes the activity's progress dialog on the UI thread and clears the field even when dismiss
 * throws, so a later show starts fresh.
 */
package com.midario.framework;

class DismissProgressRunnable implements Runnable {
	final BaseActivity activity;

	DismissProgressRunnable(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			activity.progressDialog = null;
		}
	}
}
