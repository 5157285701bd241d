/*
 * Caches the views of one bank card row; BankCardAdapter stores it in the row's tag so recycled
 * rows skip the view lookups.
 */
package com.midario.zztong.hp.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class BankCardViewHolder {
    TextView cardNumber;

    ImageView bankImage;

    RelativeLayout deleteLayout;

    LinearLayout deleteButton;

    final BankCardAdapter adapter;

    BankCardViewHolder(BankCardAdapter bankCardAdapter) {
        this.adapter = bankCardAdapter;
    }

}
