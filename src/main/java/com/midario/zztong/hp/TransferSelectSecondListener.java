/*
 * Makes the second of Transfer's two fee-type buttons the selected one and deselects the first.
 * Clicking it while it is already selected changes nothing.
 */
package com.midario.zztong.hp;

import android.view.View;

class TransferSelectSecondListener implements View.OnClickListener {
  final Transfer transfer;
  
  TransferSelectSecondListener(Transfer transfer) {
    this.transfer = transfer;
  }

  @Override
  public void onClick(View v) {
    if (!transfer.feeTypeButton1.isSelected()) {
      transfer.feeTypeButton1.setSelected(true);
      transfer.feeTypeButton0.setSelected(false);
    }
  }
}
