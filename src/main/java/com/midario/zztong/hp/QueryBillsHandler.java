/*
 * Ignores the message's content: any message refreshes the bill list adapter, makes the list
 * visible and dismisses the progress indicator, so one empty message shows the refreshed results.
 */
package com.midario.zztong.hp;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class QueryBillsHandler extends Handler {
	final QueryBills queryBills;

	QueryBillsHandler(QueryBills queryBills) {
		this.queryBills = queryBills;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		queryBills.billAdapter.notifyDataSetChanged();
		queryBills.listView.setVisibility(View.VISIBLE);
		queryBills.dismissProgress();
	}
}
