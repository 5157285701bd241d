/*
 * Item-click handler for the Accounts list. When the list was opened from Transfer, it returns the
 * tapped account's map to the caller and closes the list. Otherwise a tap does nothing.
 */
package com.midario.zztong.hp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.Serializable;
import java.util.Map;

/**
 * 监听选择账户项目<br>
 * 从Transfer入口，将选择的账户返回到Transfer页面
 */
class AccountsItemClickListener implements AdapterView.OnItemClickListener {
  final Accounts accounts;

  AccountsItemClickListener(Accounts accounts) {
    this.accounts = accounts;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    if (accounts.fromTransfer) {
      Intent intent = new Intent();
      Bundle b = new Bundle();
      // The position indexes accounts.accounts directly, so the adapter has to show that list in
      // the same order.
      Map<String, Object> m = accounts.accounts.get(position);
      b.putSerializable("Transfer_Select_Account_Key", (Serializable) m);
      intent.putExtras(b);
      accounts.setResult(Activity.RESULT_OK, intent);
      accounts.finish();
      return;
    }
  }
}
