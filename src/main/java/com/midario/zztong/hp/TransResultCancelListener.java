/*
 * Dialog button handler that only dismisses the dialog. The held TransResult is not touched.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

class TransResultCancelListener implements DialogInterface.OnClickListener {
  final TransResult result;

  TransResultCancelListener(TransResult result) {
    this.result = result;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
