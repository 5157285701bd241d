/*
 * Shows a balance and card number taken from the Intent extras. A back button and a query button
 * are each handled by their own listener class.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;

public class BalanceEnquiry extends ZZTong {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.balanceenquiry);
		
		Button goBackButton = (Button)this.findViewById(R.id.goBackButton);
		goBackButton.setOnClickListener(new BalanceEnquiryCloseListener(this));
		
		Intent intent = this.getIntent();
		
		Bundle extras = intent.getExtras();
		
		TextView balanceTextView = (TextView)this.findViewById(R.id.balanceTextView);
		// The balance extra is divided by 100 before formatting, so 12345 is shown from 123.45.
		balanceTextView.setText(CommonUtil.formatAmount(extras.getDouble("Balance_Enquriy_Balance_Key")/100.0));
		
		TextView cardNoTextView = (TextView)this.findViewById(R.id.cardNoTextView);
		cardNoTextView.setText(CommonUtil.formatCardNo(extras.getString("Balance_Enquriy_Card_No_Key")));
		
		Button queryButton = (Button)this.findViewById(R.id.queryButton);
		queryButton.setOnClickListener(new BalanceEnquiryVposListener(this));
		
	}
}
