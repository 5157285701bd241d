/*
 * Click handler on Transfer that opens CardPackManagerActivity with a plain start, so no result is
 * delivered back to Transfer.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.view.View;

class TransferOpenCardPackListener implements View.OnClickListener {
  final Transfer transfer;
  
  TransferOpenCardPackListener(Transfer transfer) {
    this.transfer = transfer;
  }

  @Override
  public void onClick(View v) {
    Intent imanagerIntent = new Intent(transfer, CardPackManagerActivity.class);
    transfer.startActivity(imanagerIntent);
  }
}
