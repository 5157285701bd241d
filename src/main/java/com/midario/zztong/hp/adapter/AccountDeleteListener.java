/*
 * Handles the delete button on an account row. While the row's delete panel is open, it hides the
 * panel and posts a zztDelAccount.do request carrying the card ID, the CSN passed through
 * CryptoSession and the channel. It also records this row's position in the adapter so a later
 * removeAccount drops it.
 */
package com.midario.zztong.hp.adapter;

import android.graphics.Color;
import android.view.View;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.zztong.hp.ZZTong;
import com.midario.zztong.hp.model.PaymentInfo;

import java.util.Hashtable;

class AccountDeleteListener implements View.OnClickListener {
    final AccountAdapter adapter;
    final AccountViewHolder holder;
    final PaymentInfo account;
    final int position;

    AccountDeleteListener(AccountAdapter adapter, AccountViewHolder holder, PaymentInfo account, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.account = account;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Acts only while the delete panel is visible, then hides it.
        if (this.holder.deleteLayout.getVisibility() == View.VISIBLE) {
            this.holder.deleteLayout.setVisibility(View.GONE);
            Hashtable<String, String> param = new Hashtable<>();
            param.put("cardID", this.account.getCardId());
            param.put("csn", CryptoSession.getInstance().encryptOrDecrypt((String) AppState.getInstance().get("CSN"), 1, null));
            param.put("channel", AppState.channel);
            ZZTong.current.postRequest(this.adapter.activity, "zztDelAccount.do", param);
            // Recorded after the request is posted; removeAccount removes whatever row sits at
            // this index when it runs.
            this.adapter.deletePosition = this.position;
            // Black text undoes the highlight colors that were set when the panel was swiped open.
            this.holder.cardNumber.setTextColor(Color.parseColor("#000000"));
            this.holder.accountName.setTextColor(Color.parseColor("#000000"));
        }
    }
}
