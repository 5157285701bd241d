/*
 * Holds the views of one account row so that AccountAdapter's listeners can recolor its texts and
 * show or hide its delete panel.
 */
package com.midario.zztong.hp.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class AccountViewHolder {
    TextView cardNumber;
    TextView accountName;
    ImageView logo;
    RelativeLayout deleteLayout;
    LinearLayout deleteButton;
    final AccountAdapter adapter;

    AccountViewHolder(AccountAdapter accountAdapter) {
        this.adapter = accountAdapter;
    }
}
