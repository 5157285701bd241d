/*
 * Dialog button handler that finishes the CardPin activity whichever button index it receives.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

class CardPinCloseListener implements DialogInterface.OnClickListener {
  final CardPin pin;

  CardPinCloseListener(CardPin pin) {
    this.pin = pin;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    pin.finish();
  }
}
