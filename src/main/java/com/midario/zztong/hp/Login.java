/*
 * Collects a four-digit payment password on the on-screen number keyboard, shows its length in
 * four placeholder images, and submits it with the device CSN to zztLogin.do. The keyboard
 * callbacks edit pinInput and call refreshPinHolders after each change, and onClickOK sends the
 * request only when four digits are present. On success, handleResponse stores the plain digits in
 * AppState under "CSNPWD" and finishes with RESULT_OK; on failure it clears the digits for another
 * try.
 */
package com.midario.zztong.hp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.framework.LogUtil;
import com.midario.framework.ui.HPKeyBoard.OnClickButtonLinster;
import com.midario.framework.ui.HPNumberKeyboard;
import com.midario.zztong.cmbc.R;

import java.util.Hashtable;

/**
 * 输入手机小键盘支付密码，并提交到服务器端登录。
 * 支付密码中4个点的显示，也在此类中。
 */
public class Login extends ZZTong implements View.OnClickListener,
		OnClickButtonLinster {
	
	/**
	 * Digits typed so far; its length never exceeds the number of placeholders, four.
	 */
	private String pinInput = "";
	/**
	 * One image per digit; the array length also sets the required password length.
	 */
	private static final int[] pwdHolderIds = {
		R.id.pwdHolder1, R.id.pwdHolder2, R.id.pwdHolder3, R.id.pwdHolder4
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zztpwd);
		Button goBack = (Button)findViewById(R.id.goBackButton);
		goBack.setOnClickListener(this);
		TextView tvTip = (TextView)findViewById(R.id.tipsTextView);
		tvTip.setText(R.string.input_pwd_tip);
		TextView title = (TextView)findViewById(R.id.tvLogin);
		title.setText(R.string.use_title);
		
		HPNumberKeyboard keyboard = (HPNumberKeyboard)findViewById(R.id.numberKeyBoard);
		keyboard.setClickButtonLinster(this);
		
		
	}
	
	private void refreshPinHolders() {		
		for(int i=0; i<pwdHolderIds.length; ++i) {
			// Holder i is lit when at least i+1 digits exist; with "12" typed, holders 0 and 1
			// show mactive and holders 2 and 3 show m.
			if(i+1 <= pinInput.length()) {
				((ImageView) findViewById(pwdHolderIds[i])).setImageResource(R.drawable.mactive);
			}
			else{
				((ImageView) findViewById(pwdHolderIds[i])).setImageResource(R.drawable.m);
			}
		}
	}

	@Override
	public boolean handleResponse(String serviceName, Hashtable<String, Object> hashtable,
			boolean needProcess) {
		// A false from the parent means the login succeeded.
		if (!super.handleResponse(serviceName, hashtable, needProcess)) {
		
			// write pin string to application memory
			AppState.getInstance().put(
					"CSNPWD",
					pinInput);
			// return result to caller
			setResult(android.app.Activity.RESULT_OK);
			finish();
			dismissProgress();
			return false;
		}
		// On failure the caller gets RESULT_CANCELED, and entry starts over from an empty
		// password.
		setResult(android.app.Activity.RESULT_CANCELED);
		pinInput = "";
		refreshPinHolders();
		return true;
	}


	/** 按钮事件 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBackButton:
			/*** 点击左上角的返回按钮 */
			closeActivity();
			break;
		}
	}

	@Override
	public void onClickDelete() {
		// Delete on an empty password does nothing; otherwise the last digit is dropped.
		if(pinInput.length() == 0) {
			return;
		}
		pinInput = pinInput.substring(0, pinInput.length()-1);
		refreshPinHolders();
	}

	@Override
	public void onClickNumButton(String num) {
		// Digits past the fourth are ignored.
		if(pinInput.length() < pwdHolderIds.length) {
			pinInput += num;
			refreshPinHolders();
		}
	}

	@Override
	public void onClickOK() {
		// Since input stops at four digits, this branch means fewer than four were typed, and no
		// request is sent.
		if(pinInput.length() < pwdHolderIds.length)
		{
			this.showAlertByResource(this, R.string.tip,
					R.string.input_4_zzt_pwd_tip);
		}
		else{
			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			// The password and the CSN are both encrypted with mode 1 before sending.
			hashtable.put("csnpwd",
					CryptoSession.getInstance().encryptOrDecrypt(pinInput, 1,null));		
			LogUtil.error("TAG","csn"+AppState.getInstance().get("CSN"));
			hashtable.put(
					"csn",
					CryptoSession.getInstance().encryptOrDecrypt((String) AppState.getInstance().get(
							"CSN"), 1,null));
			hashtable.put("channel", AppState.channel);
			this.postRequest(this, "zztLogin.do", hashtable);
			showProgress(this, getString(R.string.pleasewait));
		}				
	}
	
}
