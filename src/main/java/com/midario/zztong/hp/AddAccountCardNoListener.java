/*
 * Checks the card number typed on AddAccount and opens CardPin to register it once every check
 * passes. Spaces are stripped first. The number must then be non-empty, at least 16 characters
 * long and accepted by CommonUtil.isValidCardNo, and a bank must be chosen in bankSelector. Each
 * failed check shows a tip alert and returns without going further.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;

class AddAccountCardNoListener implements View.OnClickListener {
  final AddAccount activity;
  final EditText cardNoEdit;

  AddAccountCardNoListener(AddAccount activity, EditText cardNoEdit) {
    this.activity = activity;
    this.cardNoEdit = cardNoEdit;
  }
  
  @Override
  public void onClick(View v) {
    // Removing spaces lets grouped input, typed in blocks of four, count toward the 16-character
    // minimum.
    String cardNo = cardNoEdit.getText().toString()
        .replace(" ", "");
    if (TextUtils.isEmpty(cardNo)) {
      activity.showAlertByResource(activity,
          R.string.tip,
          R.string.input_right_card_no_tip);
      return;
    } else {
      if (cardNo == null || cardNo.length() < 16
          || !CommonUtil.isValidCardNo(cardNo)) {
        activity.showAlertByResource(activity,
            R.string.tip,
            R.string.input_right_card_no_tip);
        return;
      }
      // 选择卡的发行机构(卡种)
      if (activity.bankSelector.getSelectedBankId() == null) {
        activity.showAlertByResource(activity,
            R.string.tip,
            R.string.hint_input_bank_type);
        return;
      }
      
      Intent intent = new Intent(activity, CardPin.class);
      // CardPin receives action 5, and the space-free number under Register_Card_No_Key.
      intent.putExtra("action", (byte) 5);
      intent.putExtra("Register_Card_No_Key", cardNo);
      activity.startActivity(intent);
    }
  }
}
