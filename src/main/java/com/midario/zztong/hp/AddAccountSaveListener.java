package com.midario.zztong.hp;

import android.view.View;

class AddAccountSaveListener implements View.OnClickListener {
  final AddAccount activity;

  AddAccountSaveListener(AddAccount activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View v) {
    // The save button just closes the activity through closeActivity().
    activity.closeActivity();
  }
}
