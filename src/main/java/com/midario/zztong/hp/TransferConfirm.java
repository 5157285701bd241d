/*
 * Shows a transfer confirmation screen. It reads the payee, amount, fee, total and fee type from
 * the launching intent and displays the money values divided by 100. On OK it forwards the action,
 * amount, total and payee to VPOS still in cents; Cancel just closes it.
 */
package com.midario.zztong.hp;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.midario.framework.LogUtil;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.model.PaymentInfo;

import java.util.Hashtable;

public class TransferConfirm extends ZZTong implements View.OnClickListener {

	private PaymentInfo toAccount;
	private double amount;
	/**
	 * Fee in cents as an int. It is shown with fee / 100.0 so 250 displays as 2.5 rather than the
	 * 2 integer division would give. It is not forwarded, since VPOS works the fee out as total
	 * minus amount.
	 */
	private int fee;
	private double total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.transfer_confirm);

		Button okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(this);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		// Defaults to 8 when the extra is missing; VPOS sends actions 8 and 13 down its ordinary
		// transfer path.
		menuAction = getIntent().getByteExtra("action", (byte) 8);
		LogUtil.info("TransferConfirm", "action:" + menuAction);

		toAccount = (PaymentInfo) getIntent().getSerializableExtra("Transfer_To_Accounts_Key");
		amount = getIntent().getDoubleExtra("Transfer_Amount_Key", 0);
		fee = getIntent().getIntExtra("Transfer_Fee_Key", 0);
		total = getIntent().getDoubleExtra("Transfer_Total_Key", 0);

		TextView accountNoTextView = (TextView) findViewById(R.id.cardNoInTextView);
		accountNoTextView.setText(CommonUtil.formatCardNo(toAccount.getCardNo()));
		// Caps the card number view at 60 percent of the screen width, e.g. 432 pixels on a
		// 720-pixel screen, with the cast dropping any fraction.
		accountNoTextView.getLayoutParams().width = (int) (Main.screenWidth * 0.60);
		((TextView) findViewById(R.id.amountTextView)).setText(CommonUtil.formatAmount(amount / 100));
		((TextView) findViewById(R.id.feeTextView)).setText(CommonUtil.formatAmount(fee / 100.0));
		((TextView) findViewById(R.id.totalTextView)).setText(CommonUtil.formatAmount(total / 100));

		// 转账费用类型
		int feeType = getIntent().getIntExtra("Transfer_Fee_Type", 0);
		((TextView) findViewById(R.id.tvTransferFeeType)).setText(feeType == 0 ? R.string.feetype0 : R.string.feetype1);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancelButton:
			closeActivity();
			break;
		case R.id.okButton: {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("action", menuAction);
			data.put("Transfer_Amount_Key", amount);
			data.put("Transfer_Total_Key", total);
			data.put("Transfer_To_Accounts_Key", toAccount);

			startActivityWith(this, VPOS.class, data);
			// Finishing after starting VPOS removes this screen from the back stack, so leaving
			// VPOS does not return here.
			finish();
			break;
		}
		default:
			break;
		}

	}
}
