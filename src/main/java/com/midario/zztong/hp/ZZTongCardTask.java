/*
 * Sets the swipe API's transaction type on a background thread while a loading dialog is shown. On
 * success the callback is run on the UI thread. On failure the warning_ency_failed alert appears
 * instead and the callback is skipped.
 */
package com.midario.zztong.hp;

import android.os.AsyncTask;

import com.midario.framework.swipe.SwipeManager;
import com.midario.framework.swipe.TransType;
import com.midario.zztong.cmbc.R;

class ZZTongCardTask extends AsyncTask<Void, String, Boolean> {
  final ZZTong activity;
  final Runnable callback;
  final TransType request;
  
  ZZTongCardTask(ZZTong activity, TransType request, Runnable callback) {
    this.activity = activity;
    this.request = request;
    this.callback = callback;
  }
  
  @Override
  protected Boolean doInBackground(Void... params) {
    return SwipeManager.getSwipeApi().setTransType(request);
  }

  @Override
  protected void onPreExecute() {
    activity.showProgress(activity, activity.getString(R.string.loading));
  }
  
  @Override
  protected void onPostExecute(Boolean success) {
    activity.dismissProgress();
    // success is unboxed here, so doInBackground has to return a non-null Boolean.
    if (!success) {
      activity.showAlertByResource(activity, R.string.tip, R.string.warning_ency_failed);
    } else {
      activity.runOnUiThread(callback);
    }
  }
}
