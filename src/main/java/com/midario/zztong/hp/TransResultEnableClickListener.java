/*
 * Dialog button handler that makes TransResult's signature image clickable again and does nothing
 * else.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

class TransResultEnableClickListener implements DialogInterface.OnClickListener {
  final TransResult result;
  
  TransResultEnableClickListener(TransResult result) {
    this.result = result;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    result.signatureImage.setClickable(true);
  }
}
