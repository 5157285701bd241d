/*
 * Click handler that dismisses the given dialog and then moves VPOS to status 4 through
 * refreshStatus.
 */
package com.midario.zztong.hp;

import android.app.AlertDialog;
import android.view.View;

class VPOSDismissCodeListener implements View.OnClickListener {
  final AlertDialog dialog;
  final VPOS vpos;
  
  VPOSDismissCodeListener(VPOS vpos, AlertDialog dialog) {
    this.vpos = vpos;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View v) {
    dialog.dismiss();
    vpos.refreshStatus(4);
  }
}
