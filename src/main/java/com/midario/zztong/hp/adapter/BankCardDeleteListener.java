/*
 * Forwards a delete tap to the adapter's listener, using the Integer position that getView stores
 * in the button's tag.
 */
package com.midario.zztong.hp.adapter;

import android.view.View;

class BankCardDeleteListener implements View.OnClickListener {
    final BankCardAdapter adapter;

    BankCardDeleteListener(BankCardAdapter bankCardAdapter) {
        this.adapter = bankCardAdapter;
    }

    @Override
    public void onClick(View v) {
        this.adapter.dispatchDelete(((Integer) v.getTag()).intValue());
    }
}
