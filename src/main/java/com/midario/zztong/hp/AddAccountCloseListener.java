package com.midario.zztong.hp;

import android.view.View;

class AddAccountCloseListener implements View.OnClickListener {
  final AddAccount activity;

  AddAccountCloseListener(AddAccount activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    // The back button just closes the activity through closeActivity().
    activity.closeActivity();
  }
}
