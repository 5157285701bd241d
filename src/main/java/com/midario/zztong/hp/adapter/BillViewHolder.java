package com.midario.zztong.hp.adapter;

import android.view.View;
import android.widget.TextView;

/**
 * Views of one bill row, kept as the row view's tag.
 */
class BillViewHolder {
    TextView transTime;
    TextView transStatus;
    TextView transSn;
    TextView cardNoIn;
    TextView cardNoOut;
    TextView amount;
    TextView fee;
    TextView total;
    View trTransSn;
    final BillAdapter adapter;

    BillViewHolder(BillAdapter billAdapter) {
        this.adapter = billAdapter;
    }
}
