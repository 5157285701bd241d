/*
 * Collects a card holder's name, ID number and phone number for a pending transfer and submits
 * them to addHXFourElements.do; on success it sends the transfer itself to subatmTransfer.do. The
 * card, the amounts, the keys and the account data come from the launching Intent and are read in
 * onCreate and superTransfer. handleResponse tells the two replies apart by action: a zero
 * responseCode on the first starts the transfer, and a transfer reply opens TransResult with the
 * parsed transaction. The save checkbox only sets saveFlag, which is sent with the first request.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.framework.LogUtil;
import com.midario.framework.LuaTableHelper;
import lua.runtime.core.vm.ParsedResponse;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealNameAuthentication extends ZZTong implements View.OnClickListener{
	private CheckBox saveCheckBox;
	private TextView cardNoView;
	private TextView amountView;
	private EditText nameEdit;
	private EditText idNumberEdit;
	private EditText phoneEdit;
	/**
	 * amount and total are the transfer amount and the amount including the fee, as numeric
	 * strings from the Intent. The screen shows total divided by 100.
	 */
	String amount;
	String cardNum;
	String total;
	/**
	 * "1" while the save box is checked and "0" otherwise; sent as isSave.
	 */
	private String saveFlag="0";
	/**
	 * Posts the transfer with the Intent's values, some sent as they came and others passed
	 * through CryptoSession with mode 1, plus encData as the mac field. It is called only from
	 * handleResponse, after the authentication reply returns code 0.
	 */
	private void superTransfer(String encData) {
		LogUtil.error("zztTransfer", "superTransfer");

		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put ("terminalId", getIntent().getStringExtra("terminalId"));
		params.put ("transTime", getIntent().getStringExtra("time_key"));
		params.put ("channelOrderAmt", CryptoSession.getInstance().encryptOrDecrypt (total, 1, null));
		params.put ("encryAmt", getIntent().getStringExtra("encryAmt"));
		params.put ("channelOrderCurrency", getIntent().getStringExtra("channelOrderCurrency"));
		params.put ("encryCurrency", getIntent().getStringExtra("encryCurrency"));
		params.put ("cardNum", CryptoSession.getInstance().encryptOrDecrypt (getIntent().getStringExtra("cardNum"), 1, null));
		params.put ("accountNumber1", getIntent().getStringExtra("accountNumber1"));
		params.put ("pan", getIntent().getStringExtra("pan"));
		params.put ("track2Data", getIntent().getStringExtra("track2Data"));
		params.put ("acccountNum", CryptoSession.getInstance().encryptOrDecrypt (getIntent().getStringExtra("mTransferInAccount"), 1, null));
		params.put ("accountNumber2", getIntent().getStringExtra("accountNumber2"));
		// The fee is total minus amount, sent as a whole number: total "10200" and amount "10000"
		// give 200.0, which is sent as "200".
		Double ttotal = Double.parseDouble(total);
		Double ctotal = Double.parseDouble(amount);
		Double fee = ttotal - ctotal;
		params.put ("fee", CryptoSession.getInstance().encryptOrDecrypt (String.valueOf (fee.intValue()), 1, null));
		String csn = (String) AppState.getInstance().get("CSN");
		params.put ("cardSerialNumber", CryptoSession.getInstance().encryptOrDecrypt (csn, 1, null));
		params.put ("dynamicKeyData", getIntent().getStringExtra("dynamicKeyData"));
		params.put ("channel",AppState.channel);
		params.put ("mac",encData);
		showProgress (this, getString (R.string.pleasewait));
    	this.postRequest(this, "subatmTransfer.do", params);
		
	}
	/**
	 * Checks the name, then the ID number, then the phone, and toasts on the first failure; focus
	 * moves to the field when the name or the ID fails. The name must be non-empty, at most 10
	 * characters and free of the digits 0-9. The ID passes only if checkIdNo returns null without
	 * throwing. The phone is trimmed before isValidPhoneNumber.
	 */
	private boolean validateInput() {
	   String name = nameEdit.getText().toString();
	   Pattern p = Pattern.compile("[0-9]");
	   Matcher m = p.matcher(name);
	   if (!TextUtils.isEmpty(name) && name.length() <= 10 
		    	&& !m.find()) {	
	     	String idNo = idNumberEdit.getText().toString();
	     	try {
				String error = CommonUtil.checkIdNo(idNo);
				if (error != null) {
					Toast.makeText(RealNameAuthentication.this,
							R.string.input_right_id_no_tip, Toast.LENGTH_SHORT)
							.show();
					idNumberEdit.requestFocus();
					return false;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Toast.makeText(RealNameAuthentication.this,
						R.string.input_right_id_no_tip, Toast.LENGTH_SHORT)
						.show();
				idNumberEdit.requestFocus();
				return false;
			}	

	     	if (!(CommonUtil.isValidPhoneNumber(phoneEdit.getText().toString().trim()))) {
	     		 Toast.makeText(RealNameAuthentication.this, R.string.please_input_right_hpone_number, Toast.LENGTH_SHORT).show();
		         return false;
			}
	    	return true;
	    } else { 
	      Toast.makeText(RealNameAuthentication.this, R.string.input_right_user_name_tip, Toast.LENGTH_SHORT).show();
	      nameEdit.requestFocus();
	      return false;
	    }
	}
	
	
	/**
	 * Sends the four elements for the card. The card number, ID, phone and name go through
	 * CryptoSession with mode 1, while the CSN value and the channel go as they are. The reply is
	 * handled in the addHXFourElements.do branch of handleResponse.
	 */
	private void submitAuthentication()
	{

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("channel", AppState.channel);
		params.put("csn", (String)AppState.getInstance().get("CSN"));
		params.put ("cardNum", CryptoSession.getInstance().encryptOrDecrypt (cardNum, 1, null));
		params.put ("idNum", CryptoSession.getInstance().encryptOrDecrypt (idNumberEdit.getText().toString(), 1, null));
		params.put ("mobileNum", CryptoSession.getInstance().encryptOrDecrypt (phoneEdit.getText().toString(), 1, null));//手机号
		params.put ("userName", CryptoSession.getInstance().encryptOrDecrypt (nameEdit.getText().toString(), 1, null));
		params.put("isSave", saveFlag);		
		showProgress(this, getString(R.string.pleasewait));
		postRequest(this, "addHXFourElements.do", params);
	}

	@Override
	public boolean handleResponse(String action, Hashtable<String, Object> params, boolean formatErrorMsg) {
		// Always returns true. For the authentication reply, a true result from the base class
		// sets RESULT_CANCELED and dismisses progress.
		if(action.equals("addHXFourElements.do")){
			if (super.handleResponse(action, params, formatErrorMsg)) {
				//提交未成功
				setResult(RESULT_CANCELED);

				dismissProgress();
			} else {
				byte[] bytes = (byte[]) params.get("respData");
				ParsedResponse response = LuaTableHelper.parseLuaTable(bytes);
				Object respCodeObj = response.get ("responseCode");
				String errMsg = (String) response.get ("errMessage");
				// rc stays -1 when responseCode is missing, so only an explicit zero, sent as "0"
				// or 0.0, starts the transfer. Any other code shows errMessage in an alert.
				int rc = -1;
				if (respCodeObj != null) {
					if (respCodeObj instanceof String) {
						rc = Integer.parseInt((String) respCodeObj);
					} else {
						rc = ((Double) respCodeObj).intValue();
					}
				}
				
				if (rc == 0) {
					superTransfer(getIntent().getStringExtra ("encData"));
				} else {
					showAlertWithListener(this, getString (R.string.tip), errMsg, true, null);
				}
			}
		}else if(action.equals("subatmTransfer.do")) {
			// For the transfer, the base class gets a RealNameAuthenticationDialogListener for its
			// dialogs. When it returns false, the reply becomes a TransactionInfo and is passed to
			// TransResult with the byte action 15 and the card-in name from this Intent.
			if (super.handleResponseWithListener(action, params, formatErrorMsg, new RealNameAuthenticationDialogListener(this))) {
				
			} else {
				byte[] bytes = (byte[]) params.get("respData");
				ParsedResponse response = LuaTableHelper.parseLuaTable(bytes);

				Intent intent = new Intent(this, TransResult.class);
				intent.putExtra("action", (byte) 15);
				intent.putExtra("TransResult_Bill_Key", CommonUtil.toTransactionInfo(response));
				intent.putExtra("TransResult_Card_In_Name_Key", getIntent().getStringExtra("TransResult_Card_In_Name_Key"));
				startActivity(intent);
				onClick (null);
			}
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		// A null view returns at once, so the onClick(null) call after opening TransResult does
		// nothing.
		if (v == null)
			return;
		switch (v.getId()) {
			case (R.id.goBackButtonReal):
				broadcastFinish();				
				break;
			// saveFlag follows the checkbox state after each click.
			case R.id.isSave:
				if(saveCheckBox.isChecked()){ 
					saveFlag="1";
				}else{
					saveFlag="0";
				}
				break;	
			case (R.id.realNameAuthenticationbt):
				if(validateInput()){
					submitAuthentication();
				}
				break;
		}
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate here.
		setContentView(R.layout.real_name_authentication);
		super.onCreate(savedInstanceState);

		findViewById(R.id.goBackButtonReal).setOnClickListener(this);
		saveCheckBox=(CheckBox)findViewById(R.id.isSave);
		saveCheckBox.setChecked(false);
		saveCheckBox.setOnClickListener(this);
		
		amount=getIntent().getStringExtra("amount");
		cardNum=getIntent().getStringExtra("cardNum");
		total=getIntent().getStringExtra("total");
		cardNoView=(TextView)findViewById(R.id.transfer_CardNo);
		cardNoView.setText(CommonUtil.formatCardNo(cardNum));
		amountView=(TextView)findViewById(R.id.transferAmount);
		// total is parsed and divided by 100 for display, e.g. "10200" reaches formatAmount as
		// 102.0.
		amountView.setText(CommonUtil.formatAmount(Double.parseDouble (total)/100));
		nameEdit=(EditText)findViewById(R.id.householder_name);
		idNumberEdit=(EditText)findViewById(R.id.householder_ID_number);
		phoneEdit=(EditText)findViewById(R.id.householder_phone_number);
		findViewById(R.id.realNameAuthenticationbt).setOnClickListener(this);
		// Closes the activity when there are no extras; this check comes after the fields have
		// been read from the Intent.
		if (getIntent().getExtras() == null) {
			closeActivity();
		}

	}

}
