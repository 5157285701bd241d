/*
 * Has the user set a four-digit password twice on an on-screen number keyboard and, when both
 * entries match, registers with zztRegister.do. Key presses build pwdInput, and refreshPwdDots
 * mirrors its length in four dot images. onClickOK keeps the first entry in firstPwd and compares
 * the second against it. The request also carries the card number, name and ID from Register and
 * the pin and factor read under CardPin keys, all taken from the Intent in onCreate.
 */
package com.midario.zztong.hp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.framework.ui.HPKeyBoard;
import com.midario.framework.ui.HPNumberKeyboard;
import com.midario.zztong.cmbc.R;

import java.util.Hashtable;

public class SetZZTPwd extends ZZTong implements View.OnClickListener, 
	HPKeyBoard.OnClickButtonLinster {
	/**
	 * One dot image per digit; the array length, 4, is also the length limit for the password.
	 */
	private static final int[] pwdHolderIds = {R.id.pwdHolder1, 
		R.id.pwdHolder2, R.id.pwdHolder3, R.id.pwdHolder4
		};
	private String userName;
	private String certNo;
	private String cardNo;
	private TextView tipsView;
	private String factor;
	private String pin;
	
	String pwdInput = "";
	/**
	 * null while the first entry is awaited; during confirmation it holds the first entry.
	 */
	private String firstPwd = null;
	/**
	 * Lights the first pwdInput.length() dots and clears the rest: with two digits typed, holders
	 * 1 and 2 are active and 3 and 4 are plain.
	 */
	private void refreshPwdDots(){
		for(int i =0;i<pwdHolderIds.length;i++){
			if(i+1<=pwdInput.length()){
				((ImageView)findViewById(pwdHolderIds[i])).setImageResource(R.drawable.mactive);
			}else{
				((ImageView)findViewById(pwdHolderIds[i])).setImageResource(R.drawable.m);
			}
		}
	}
	@Override
	public boolean handleResponse(String action,
			Hashtable<String, Object> params, boolean formatErrorMsg) {
		// Failures go to the base class with a cancel listener. Otherwise registration succeeded,
		// and a success alert with a confirm listener is shown.
		if (super.handleResponseWithListener(action, params, formatErrorMsg, new SetZZTPwdCancelListener(this))) {

			return true;
		} else {
			showAlertWithListener(this, getString(R.string.tip), getString(R.string.register_succes), false, new SetZZTPwdConfirmListener(this));
			dismissProgress();
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBackButton:
			closeActivity();
			break;
		}

	}

	@Override
	public void onClickNumButton(String value) {
		// Digits past the fourth are ignored.
		if(this.pwdInput.length()<pwdHolderIds.length){
			this.pwdInput+=value;
			this.refreshPwdDots();
		}
	}

	@Override
	public void onClickDelete() {
		if(this.pwdInput.length()!=0){
			this.pwdInput=this.pwdInput.substring(0, this.pwdInput.length()-1);
			this.refreshPwdDots();
		}
	}

	@Override
	public void onClickOK() {
		// OK with fewer than four digits only alerts, and the input typed so far is kept.
		if(this.pwdInput.length()<pwdHolderIds.length){
			showAlertByResource(this, R.string.tip, R.string.input_4_zzt_pwd_tip);
			return;
		}
		if(firstPwd == null){
			firstPwd = pwdInput;
			tipsView.setText(R.string.set_pwd_again_tip);
			this.pwdInput = "";
			this.refreshPwdDots();
		} else{
			// A mismatch discards both entries and returns to the first prompt.
			if(!firstPwd.equals(pwdInput)){
				showAlertByResource(this, R.string.tip, R.string.input_error_reset_zzt_pwd_tip);
				tipsView.setText(R.string.set_pwd_tip);
				firstPwd = null;
				this.pwdInput = "";
				this.refreshPwdDots();
			} else{
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("cardNo", cardNo);
				params.put("pin", pin);
				// The name, ID, password and CSN value go through CryptoSession with mode 1;
				// cardNo, pin and factor are sent as received.
				params.put ("name", CryptoSession.getInstance().encryptOrDecrypt (userName, 1, null));
				params.put ("certNo", CryptoSession.getInstance().encryptOrDecrypt (certNo, 1, null));
				params.put ("csnpwd", CryptoSession.getInstance().encryptOrDecrypt (this.pwdInput, 1, null));
				params.put ("factor", factor);
				String csn = (String) AppState.getInstance().get("CSN");
				params.put ("csn", CryptoSession.getInstance().encryptOrDecrypt (csn, 1, null));
				params.put("channel", AppState.channel);
				this.postRequest(this, "zztRegister.do", params);
				showProgress(this, getString(R.string.pleasewait));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zztpwd);
		
		((Button) findViewById(R.id.goBackButton)).setOnClickListener(this);
		this.cardNo = getIntent().getStringExtra("Register_Card_No_Key");
		this.userName = getIntent().getStringExtra("Register_User_Name_Key");
		this.certNo = getIntent().getStringExtra("Register_Id_No_Key");
		this.pin = getIntent().getStringExtra ("CardPin_Card_Pin_Key");
		this.factor = getIntent().getStringExtra ("CardPin_Factor_Key");
		this.tipsView = (TextView)findViewById(R.id.tipsTextView);
		HPNumberKeyboard keyboard = (HPNumberKeyboard) this.findViewById(R.id.numberKeyBoard);
		keyboard.setClickButtonLinster(this);
	}
	
}
