/*
 * Dialog handler that opens the app's store page through a market: URL. If that throws, it falls
 * back to the given marketUrl, and if that also throws, the error is only printed.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

import com.midario.framework.AppState;

class ZZTongMarketListener implements DialogInterface.OnClickListener {
  final ZZTong activity;
  final String marketUrl;
  final ZZTong owner;
  
  ZZTongMarketListener(ZZTong owner, ZZTong activity, String marketUrl) {
    this.owner = owner;
    this.activity = activity;
    this.marketUrl = marketUrl;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    try {
      AppState.getInstance().openUrl(activity,
                        "market://details?id=com.midario.zztong.cmbc",
                        true);
    } catch (Exception e) {
      try {
        AppState.getInstance().openUrl(activity, marketUrl, true);
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
  }
}
