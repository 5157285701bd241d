/*
 * Dialog OK handler that calls TransResult.uploadSignature with a null argument and then dismisses
 * the dialog.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

class TransResultOkListener implements DialogInterface.OnClickListener {
  final TransResult result;
  
  TransResultOkListener(TransResult result) {
    this.result = result;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    result.uploadSignature(null);
    dialog.dismiss();
  }
}
