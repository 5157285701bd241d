/*
 * Click handler that opens the AddAccount screen, using the Accounts activity it holds as the
 * launching context.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.view.View;

class AccountsAddListener implements View.OnClickListener {
  final Accounts accounts;

  AccountsAddListener(Accounts accounts) {
    this.accounts = accounts;
  }
  
  @Override
  public void onClick(View v) {
    accounts.startActivity(new Intent(accounts, AddAccount.class));
  }
}
