/*
 * Dialog button handler with an empty body, for buttons that need no action of their own.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

class ZZTongNoOpListener implements DialogInterface.OnClickListener {
  final ZZTong activity;
  
  ZZTongNoOpListener(ZZTong activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    
  }
}
