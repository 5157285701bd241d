/*
 * Click handler that simply finishes the BalanceEnquiry activity it was built with.
 */
package com.midario.zztong.hp;

import android.view.View;

class BalanceEnquiryCloseListener implements View.OnClickListener {
  final BalanceEnquiry enquiry;

  BalanceEnquiryCloseListener(BalanceEnquiry enquiry) {
    this.enquiry = enquiry;
  }

  @Override
  public void onClick(View v) {
    enquiry.finish();
  }
}
