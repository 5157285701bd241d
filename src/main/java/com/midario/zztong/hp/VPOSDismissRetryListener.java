/*
 * Click handler that dismisses the dialog and retries by calling VPOS's own onClick with a null
 * view.
 */
package com.midario.zztong.hp;

import android.app.AlertDialog;
import android.view.View;

class VPOSDismissRetryListener implements View.OnClickListener {
  final AlertDialog dialog;
  final VPOS vpos;
  
  VPOSDismissRetryListener(VPOS vpos, AlertDialog dialog) {
    this.vpos = vpos;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View v) {
    dialog.dismiss();
    vpos.onClick(null);
  }
}
