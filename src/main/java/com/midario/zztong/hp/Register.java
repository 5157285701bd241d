/*
 * First step of registration: the user enters a card number, picks a bank, enters a name and an ID
 * number, agrees to the service terms, then moves on to CardPin. onCreate fills the bank selector
 * with every BankType. On next, onClick checks the fields in order and passes the card number,
 * name and ID number on as Intent extras, which SetZZTPwd later reads back under the same keys.
 * The chosen bank must be set but is not passed on.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.midario.framework.ui.HPEditText;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.BankType;
import com.midario.zztong.hp.ui.HPSelectBankView;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Register extends ZZTong implements View.OnClickListener {
	private HPSelectBankView bankSelector;
	private EditText cardNoEdit;
	private EditText userNameEdit;
	private HPEditText idNoEdit;
	private CheckBox agreeCheckBox;
	private Button nextButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);		
		((Button) findViewById(R.id.goBackButton)).setOnClickListener(this);
		
		this.cardNoEdit = (EditText) findViewById(R.id.cardNoEditText);
		userNameEdit = (EditText) findViewById(R.id.userNameEditText);
		this.idNoEdit = (HPEditText) findViewById(R.id.idNoEditText);
		agreeCheckBox = (CheckBox) findViewById(R.id.agreeUserServiceCheckBox);
		agreeCheckBox.setOnClickListener(this);
		((Button) findViewById(R.id.userServiceButton)).setOnClickListener(this);
		this.nextButton = (Button) findViewById(R.id.nextButton);
		this.nextButton.setOnClickListener(this);

		this.bankSelector = (HPSelectBankView) findViewById (R.id.bankType);
		// Each BankType entry adds its code, its localized name and its logo to the selector.
		for (BankType type : BankType.values()) {
			bankSelector.addBanks(type.code, getResources().getString(type.nameRes), type.logoRes);
		}
		bankSelector.setBankHints(R.string.hint_input_bank_type);

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.goBackButton:
			closeActivity();
			break;
		case R.id.userServiceButton: {
			// Opens the service agreement page in ShowHtml with a fixed title and page address.
			Intent intent = new Intent (this, ShowHtml.class);
			intent.putExtra("ShowHtml_Title_Key", "账账通服务协议");
			intent.putExtra("ShowHtml_Html_Path_Key", "http://www.payservice.example/web/ServiceAgreements.html");
			startActivity(intent);
			break;
		}
		case R.id.agreeUserServiceCheckBox:
			CheckBox checkbox = (CheckBox) findViewById(R.id.agreeUserServiceCheckBox);
			if (checkbox.isChecked()) {
			}
			break;
		case R.id.nextButton:
			// Spaces are removed first, so "1234 5678 9012 3456" becomes 16 digits and meets the
			// minimum length before isValidCardNo runs.
			String cardNo = cardNoEdit.getText().toString().replace(" ", "");
			if (cardNo == null || cardNo.length() < 16 || !CommonUtil.isValidCardNo(cardNo)) {
				showAlertByResource(this, R.string.tip, R.string.input_right_card_no_tip);
				cardNoEdit.requestFocus();
				return;
			}
			if (bankSelector.getSelectedBankId() == null) {
				showAlertByResource(this, R.string.tip, R.string.hint_input_bank_type);
				cardNoEdit.requestFocus();
				return;
			}			
			
			// Same name rule as in RealNameAuthentication: non-empty, at most 10 characters, none
			// of the digits 0-9.
			String userName = userNameEdit.getText().toString();
			Pattern p = Pattern.compile("[0-9]");
			Matcher m = p.matcher(userName);
			if (!TextUtils.isEmpty(userName) && userName.length() <= 10 
			    	&& !m.find()) {				
			} else { 
				showAlertByResource(this, R.string.tip, R.string.input_right_user_name_tip);
				userNameEdit.requestFocus();
				return;
			}
			
			// The ID fails when checkIdNo returns an error string or throws ParseException; both
			// cases show the same alert.
			String idNo = this.idNoEdit.getText().toString();
			try {
				String error = CommonUtil.checkIdNo(idNo);
				if (error != null) {
					showAlertByResource(this, R.string.tip, R.string.input_right_id_no_tip);
					this.idNoEdit.requestFocus();
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				showAlertByResource(this, R.string.tip, R.string.input_right_id_no_tip);
				this.idNoEdit.requestFocus();
				return;
			}
			
			// Agreement is checked last, after all the field checks have passed.
			if (!agreeCheckBox.isChecked()) {
				showAlertByResource(this, R.string.tip, R.string.input_agree);
				return;
			}
			// SetZZTPwd reads these same keys from its own Intent.
			Intent intent = new Intent(this, CardPin.class);
			intent.putExtra("Register_Card_No_Key", cardNo);
			intent.putExtra("Register_User_Name_Key", userName);
			intent.putExtra("Register_Id_No_Key", idNo);
			startActivity(intent);
			break;
		}
	}

}
