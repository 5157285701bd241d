/*
 * Collects a card PIN for a card chosen earlier and submits it, either to add the card as an
 * account or to register it, depending on the intent's action byte (5 means add). onCreate reads
 * the card number, action, user name and ID number from the intent. It then shows a PWDScreen2 in
 * the content area and starts the card transaction. The swiper callbacks drive the rest: a
 * successful sub-action 3 card-number callback sends the request, sub-action 5 encryption results
 * update cardNo, and timeouts show a toast. handleResponse moves on to SetZZTPwd after
 * registration, or back to Accounts after adding.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.framework.LogUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.ui.PWDScreen2;

import java.util.Hashtable;

/**
 * 添加或注册卡时，输入卡密码的操作界面。
 */
public class CardPin extends ZZTong implements View.OnClickListener {
	/**
	 * Holds the value sent as "pin" in the last request; it starts empty and is forwarded to
	 * SetZZTPwd after registration.
	 */
	private String pin = "";		
	/**
	 * Card number from the intent; onEncrypted replaces it with nextSequence on a successful
	 * sub-action 5, and addAccount and registerCard overwrite it with their argument.
	 */
	private String cardNo;	
	private LinearLayout contentLayout;
	private String userName;
	private String idNo;
	/**
	 * Read from the intent's "action" extra, 0 when absent; 5 selects adding an account, any other
	 * value selects registration.
	 */
	byte action = 0;

	private PWDScreen2 pinScreen = null;

	@Override
	public void onClick(View v) {
		// Back stops the swiper and then closes the screen; other views fall through to default
		// and do nothing.
		switch (v.getId()) {
		case R.id.goBackButton: {
			this.stopSwiper();
			this.closeActivity();
		}
		default:
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cardpin);
        
		// The swiper is reset before this screen starts its own transaction below.
		this.resetSwiper();		
		
		Button goBack = (Button) findViewById(R.id.goBackButton);
		goBack.setOnClickListener(this);				
		
		contentLayout = (LinearLayout) this.findViewById(R.id.llContent);
		
		
		cardNo = this.getIntent().getStringExtra("Register_Card_No_Key");		
		action = getIntent().getByteExtra("action", (byte)0);
		
		// The transaction starts before userName and idNo are read; those are only used later,
		// when onCardNumber calls registerCard.
		this.startCardTransaction(cardNo);
		
		userName = this.getIntent().getStringExtra("Register_User_Name_Key");
		idNo = this.getIntent().getStringExtra("Register_Id_No_Key");


		// PWDScreen2 replaces whatever the layout placed in llContent.
		pinScreen = new PWDScreen2(CardPin.this, null);
		
		contentLayout.removeAllViews();
		contentLayout.addView(pinScreen);  
		
		// For the add-account flow only the title changes; the rest of the screen is the same as
		// for registration.
		if(action == 5) {
			TextView tvCardTitle = (TextView) findViewById(R.id.tvCardPinTitle);
			tvCardTitle.setText(R.string.addaccount_title);
		}
	}
	
	/**
	 * Starts the swiper transaction with the cardNo field read in onCreate.
	 */
	public void startCardTransaction(String message) {
		this.startTransaction(cardNo);
	}
	
	@Override
	public void onResult(int subActionID, int result){
		// Only sub-action 3 is handled here: result 2 is a PIN-entry timeout and shows a toast,
		// result 1 closes the screen, and other results are ignored; every other sub-action goes
		// to the parent.
		if(3 == subActionID) {
			if(2 == result)	{				
				AppState.showToast(this, getString(R.string.input_password_timeout));
			} 
			else if(1 == result) {
				this.closeActivity();
			}
		}
		else {
			super.onResult(subActionID,result);
		}
	}
	
	
	@Override
	public void onCardNumber(int subActionID, int result, String cardNo){
		// A successful sub-action 3 delivers a string that is sent as the pin, paired with the
		// stored card number; for example, action 5 calls addAccount(received, this.cardNo), and
		// any other action calls registerCard the same way.
		if(3==subActionID&&result==0){
			if (action == 5) {
				addAccount(cardNo, this.cardNo);
			}
			else {
				registerCard(cardNo,this.cardNo);
			}
		}
		else{
			super.onCardNumber(subActionID,result,cardNo);
		}
			
	}
	
	@Override
	public void onEncrypted(int subActionID, int result, String cipherPIN, String nextSequence, String cardNo){
		// Sub-action 5 with result 0 keeps nextSequence as the card number for the next request;
		// result 2 is a timeout; everything else goes to the parent.
		if(5==subActionID&&result==0){
			this.cardNo=nextSequence;
		}
		//密码输入超时
		else if(5==subActionID&&2==result){
			AppState.showToast(this, getString(R.string.input_password_timeout));
		}
		else{
			super.onEncrypted(subActionID,result,cipherPIN,nextSequence,cardNo);
		}			
	}
	
	
	/**
	 * Adds the card as an account.
	 *
	 * @param pin the pin
	 * @param cardNo the card no
	 */
	public void addAccount(String pin, String cardNo) {
		// Both values are kept in fields so handleResponse can forward the same pin and card
		// number.
		this.pin = pin;
		this.cardNo = cardNo;

		
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("cardNo", cardNo);
		hashtable.put("pin", this.pin);
		// factor comes from the session, and csn is the stored CSN encrypted with mode 1.
		hashtable.put("factor", getSessionFactor());
		hashtable.put("csn", CryptoSession.getInstance().encryptOrDecrypt((String) AppState
				.getInstance().get("CSN"), 1, null));
		hashtable.put("channel", AppState.channel);			
		
		// The progress dialog stays until handleResponse dismisses it.
		this.showProgress(this, getString(R.string.pleasewait));
		this.postRequest(this, "zztAddAccount.do", hashtable);
	}
	
	@Override
	public boolean handleResponse(String serviceName, Hashtable<String, Object> hashtable,
			boolean needProcess) {
		// Progress is dismissed for every response, before the parent decides whether it handled
		// it.
		dismissProgress();
		boolean isExit = true;
		// The parent returns true when it handled the response itself, and it is passed
		// CardPinCloseListener; only on false does this screen move on, otherwise isExit stays
		// true.
		if (!super.handleResponseWithListener(serviceName, hashtable,
				needProcess, new CardPinCloseListener(this))) {
			// After registration, the card number, name, ID number, pin and session factor go to
			// SetZZTPwd, and this screen finishes.
			if (serviceName.equals("zztRegister.do")) {
				Intent intent = new Intent(this, SetZZTPwd.class);
				intent.putExtra("Register_Card_No_Key", cardNo);
				intent.putExtra("Register_User_Name_Key", userName);
				intent.putExtra("Register_Id_No_Key", idNo);
				intent.putExtra("CardPin_Card_Pin_Key", pin);
				intent.putExtra("CardPin_Factor_Key", this.getSessionFactor());
				this.startActivity(intent);
				finish();
			} else {
				// zztAddAccount.do
				// -- Return to Accounts screen
				broadcastFinish();
				this.startActivityWith(this, Accounts.class, null/* parameters*/);
			}
			isExit = false;
		}
		return isExit;
	}
	
	/*****
	 * 注册卡的操作。
	 * 
	 */
	public void registerCard(String pin, String cardNo) {

		LogUtil.info("CardPin", "cardNo:" + cardNo);
		this.pin = pin;
		this.cardNo = cardNo;

		// prepare parameters
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("cardNo", cardNo);
		hashtable.put("pin", this.pin);
		// Unlike addAccount, this also sends name and certNo, each encrypted with mode 1, so
		// userName and idNo must already have been read from the intent.
		hashtable
				.put("name", CryptoSession.getInstance().encryptOrDecrypt(userName, 1, null));
		hashtable.put("certNo",
				CryptoSession.getInstance().encryptOrDecrypt(idNo, 1, null));
		hashtable.put("factor", getSessionFactor());
		hashtable.put("csn", CryptoSession.getInstance().encryptOrDecrypt((String) AppState
				.getInstance().get("CSN"), 1, null));
		hashtable.put("channel", AppState.channel);

		showProgress(this, getString(R.string.pleasewait));
		postRequest(this, "zztRegister.do", hashtable);

	}
}
