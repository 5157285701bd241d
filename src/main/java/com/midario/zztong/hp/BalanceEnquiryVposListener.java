/*
 * Click handler that finishes BalanceEnquiry and then opens VPOS, passing action 10 as an entry in
 * the info table given to startActivityWith.
 */
package com.midario.zztong.hp;

import android.view.View;

import java.util.Hashtable;

class BalanceEnquiryVposListener implements View.OnClickListener {
  final BalanceEnquiry enquiry;

  BalanceEnquiryVposListener(BalanceEnquiry enquiry) {
    this.enquiry = enquiry;
  }
  @Override
  public void onClick(View v) {
    enquiry.finish();
    Hashtable<String, Object> intentInfo = new Hashtable<String, Object>();
    intentInfo.put("action", (byte) 10);
    enquiry.startActivityWith(enquiry, VPOS.class, intentInfo);
  }
}
