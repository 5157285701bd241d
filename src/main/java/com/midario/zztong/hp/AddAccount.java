/*
 * Screen for adding an account. The add button hands the card-number field to
 * AddAccountCardNoListener. The bank selector gets one entry per BankType constant, with its code,
 * localized name and logo.
 */
package com.midario.zztong.hp;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.BankType;
import com.midario.zztong.hp.ui.HPSelectBankView;

public class AddAccount extends ZZTong {
	
	HPSelectBankView bankSelector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.addaccount);
		
		Button btnBack = (Button)this.findViewById(R.id.btnBack);
		
		// The back button is wired to AddAccountCloseListener.
		btnBack.setOnClickListener(new AddAccountCloseListener(this));//实例化事件侦听器 (onClick)
		
		EditText etCardNo = (EditText)this.findViewById(R.id.etCardNo);
		
		Button btnAdd = (Button)this.findViewById(R.id.btnAdd);
		
		btnAdd.setOnClickListener(new AddAccountCardNoListener(this, etCardNo));
		
		bankSelector = (HPSelectBankView) findViewById(R.id.bankType);
		// Entries are added in BankType declaration order, since values() returns constants in
		// that order.
		for (BankType bankType : BankType.values()) {
			bankSelector.addBanks(bankType.code, getResources().getString(bankType.nameRes), bankType.logoRes);
		}
		bankSelector.setBankHints(R.string.hint_sign_bank_type);
	}
	
}
