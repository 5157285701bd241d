/*
 * Makes the first of Transfer's two fee-type buttons the selected one and deselects the second.
 * Clicking it while it is already selected changes nothing.
 */
package com.midario.zztong.hp;

import android.view.View;

class TransferSelectFirstListener implements View.OnClickListener {
  final Transfer transfer;
  
  TransferSelectFirstListener(Transfer transfer) {
    this.transfer = transfer;
  }

  @Override
  public void onClick(View v) {
    if (!transfer.feeTypeButton0.isSelected()) {
      transfer.feeTypeButton0.setSelected(true);
      transfer.feeTypeButton1.setSelected(false);
    }
  }
}
