/*
 * Queries and deletes bank cards in a card pack through a small state machine. queryCard or
 * deleteCard set a service code and start card mode. The first onEncrypted with source 5 posts a
 * MAC-covered request to the gateway. handleResponse parses the reply and passes its MAC data to
 * sendCommand through doMacCheck. The second onEncrypted compares the two MACs, handleUpResponse
 * updates the list or warns, and resetState returns to idle.
 */
package com.midario.zztong.hp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.LogUtil;
import com.midario.framework.HttpSession;
import com.midario.framework.cup.CupResponseParser;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.adapter.OnBankCardDeleteListener;
import com.midario.zztong.hp.config.GatewayUrl;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CardPackManagerActivity extends ZZTong implements View.OnClickListener {
	TextView explainText;
	private ListView cardList;
	com.midario.zztong.hp.adapter.BankCardAdapter cardAdapter;
	private String serviceCode;
	int pendingIndex;
	private Hashtable<String, String> pendingResponse;
	
	/**
	 * Only one operation runs at a time: each entry point returns without acting unless the status
	 * is the one it expects.
	 */
	private final int STATUS_IDLE = -1;
	private final int STATUS_QUERY = 0;
	private final int STATUS_DELETE = 1;
	private final int STATUS_MAC_CHECK = 2;
	
	/**
	 * Stored as a byte, so the int constants are cast back whenever a status is restored.
	 */
	byte status = STATUS_IDLE;
	
	private OnBankCardDeleteListener deleteListener = new CardPackDeleteListener(this);
	
	void deleteCard(int cardPos) {
		
		if(STATUS_IDLE != status){
			LogUtil.debug("CardPackManagerActivity", "cancel deleteCard. status error!");
			return;
		}
		showProgress(this, this.getResources().getString(R.string.pleasewait));
		status = STATUS_DELETE;
		// The card number is padded with spaces and cut to exactly 20 characters. A 16-digit
		// number gains four spaces, and a longer one is truncated.
		serviceCode = 
			"VI02" + 
			(cardAdapter.getCardNumber(cardPos) + "                    ").substring(0, 20);
		
		// Kept so the delete runnable can remove the row after the server confirms.
		pendingIndex = cardPos;

		startCardMode();
	}
	
	private void doMacCheck(String reqData, Hashtable<String, String> table){
		if (STATUS_DELETE != status && STATUS_QUERY != status) {
			LogUtil.debug("CardPackManagerActivity", "cancel doMacCheck. status error!");
			return;
		}
		showProgress(this, this.getResources().getString(R.string.pleasewait));
		status = STATUS_MAC_CHECK;
		// Held until the MAC computed for it arrives in onEncrypted.
		pendingResponse = table;
		
		sendCommand(reqData);
	}
	
	private void handleUpResponse(Hashtable<String, String> table) {
		if (null != table) {
			// Only 00 counts as success. A delete removes the row; a query parses serviceInfo into
			// the card list. Both run on the UI thread.
			if ("00".equals(getResponseField("cupMobile.transaction.responseCode", table))) {
				if (STATUS_DELETE == status) {
					runOnUiThread(new CardPackDeleteRunnable(this, pendingIndex));
				} else {
					List<String> wallet = CommonUtil.parseServiceInfo(
							getResponseField("cupMobile.transaction.serviceInfo", table));
					runOnUiThread(new CardPackRefreshRunnable(this, wallet));
				}
			} else {
				LogUtil.info("CardPackManagerActivity", "UP Response error!");
				if (STATUS_DELETE == status) {
					// A delete failure with XU gets its own message; any other code gets the
					// general delete error.
					if ("XU".equals(getResponseField("cupMobile.transaction.responseCode", table))) {
						AppState.showToast(this, this.getResources()
								.getString(R.string.notify_delete_card_overrun));
					} else {
						AppState.showToast(this, this.getResources().getString(R.string.notify_delete_card_error));
					}
				} else {
					// A failed query also closes the activity.
					AppState.showToast(this, this.getResources().getString(R.string.warning_ency_failed));
					closeActivity();
				}
			}
			// Runs after any parsed reply, success or failure, so the next operation can start.
			resetState();
		} else {
			// A null table covers a missing, unparsable or unverified reply. This branch does not
			// reset the state.
			String msg = (STATUS_DELETE == status) ?
					getString(R.string.notify_delete_card_exeception)
					: getString(R.string.notify_exeception);
			
			showAlertWithListener(this, getString(R.string.tip),
					msg, false, new CardPackTimeoutListener(this));
		}

	}
	
	private String getResponseField(String tag, Hashtable<String, String> hashTable){
		// Keys are looked up in lower case with Locale.US, so the parsed table must store
		// lower-case keys.
		return hashTable.get(tag.toLowerCase(Locale.US));
	}
	
	private void queryCard() {
		if (STATUS_IDLE != status) {
			LogUtil.debug("CardPackManagerActivity", "cancel queryCard. status error!");
			return;
		}
		showProgress(this, this.getResources().getString(R.string.pleasewait));
		status = STATUS_QUERY;
		serviceCode = "VI01";
		
		startCardMode();
	}
	
	final void resetState() {
		resetSwiper();
		pendingResponse = null;
		serviceCode = null;
		pendingIndex = -1;
		status = STATUS_IDLE;
	}
	
	@Override
	public void onEncrypted(int source, int resultCode, String number,
			String loadMac, String maskNumber) {
		
		// Only source 5 is handled here; every call still reaches the base class at the end.
		if(5 == source){
			// status to return to once the MAC check has finished
			int oldStatus = STATUS_IDLE;
			// During a MAC check, the state to return to comes from the service code prefix. With
			// neither prefix it stays STATUS_IDLE.
			if(STATUS_MAC_CHECK == this.status) {
				if (!TextUtils.isEmpty(this.serviceCode) && this.serviceCode.startsWith("VI01")) {
					oldStatus = STATUS_QUERY;
				} else if (!TextUtils.isEmpty(this.serviceCode) && this.serviceCode.startsWith("VI02")) {
					oldStatus = STATUS_DELETE;
				} else {
					LogUtil.info("CardPackManagerActivity", "mServiceInfo null? " + this.serviceCode);
				}
			}
			
			// A non-zero result code or an empty MAC aborts. A pending MAC check is rolled back and
			// reported as no response; a request still being prepared goes back to idle.
			if (0 != resultCode || TextUtils.isEmpty(loadMac)) {
				if(STATUS_MAC_CHECK == this.status){
					this.status = (byte) oldStatus;
					handleUpResponse(null);
				} else {
					resetState();
				}
				dismissProgress();
			}else{
				if (STATUS_MAC_CHECK == this.status) {
					this.status = (byte) oldStatus;
					// The local MAC must equal the reply's cupMobile.mac, ignoring case; a
					// mismatch is treated as no reply.
					if (loadMac.equalsIgnoreCase(
							getResponseField("cupMobile.mac", pendingResponse))) {
						handleUpResponse(pendingResponse);
					} else {
						LogUtil.debug("CardPackManagerActivity", "Mac 校验失败");
						handleUpResponse(null);
					}
					dismissProgress();
				}else{
				
					// First callback of an operation: the request is built from the factor time,
					// CSN, service code and MAC, then posted to the gateway. The reply comes back
					// through handleResponse.
					if (STATUS_DELETE == this.status || STATUS_QUERY == this.status){
						
						String data = com.midario.framework.cup.CupRequestBuilder.build(getFactorTime(),getCsn(),this.serviceCode,loadMac);
						HttpSession.requestUrl(this,
								GatewayUrl.url,
								data, true);
						
					}
				}
			}
		}
		super.onEncrypted(source, resultCode, number, loadMac, maskNumber);
	}
	
	@Override
	public boolean handleResponse(String tag,
			Hashtable<String, Object> hashTable, boolean isCancel) {
		if(!super.handleResponseWithListener(tag, hashTable, true, new CardPackConfirmListener(this))){
			if (STATUS_QUERY == status
					|| STATUS_DELETE == status) {
				Hashtable<String, String> responseData = 
					CupResponseParser.getInstance().parse((byte[]) hashTable.get("respData"));
				
				String reqData = null;
				
				if (null == responseData) {
					handleUpResponse(null);
				} else {
					// A reply without MAC data cannot be verified, so it is handled as no reply.
					if (!TextUtils.isEmpty(reqData = CupResponseParser.getInstance().getMacData(responseData))) {
						doMacCheck(reqData, responseData);
					} else {
						handleUpResponse(null);
					}
				}
				
			}
			else{
				// A reply that arrives while idle or mid-check is reported as no reply.
				handleUpResponse(null);
				
				LogUtil.info("CardPackManagerActivity","current activity status invalid!");
			}
		}
		return true;
	}
	
	@Override
	public void closeActivity() {
		resetSwiper();
		stopSwiper();
		super.closeActivity();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.goBackButton:
			this.closeActivity();
			break;
		case R.id.btnRightFunc:
			Button bt = (Button)v;
			// Toggles edit mode: the button shows done while editing and edit otherwise.
			boolean showbtn = cardAdapter.isEditMode();
			LogUtil.debug("CardPackManager", "current show? " + showbtn);
			if(showbtn){
				bt.setBackgroundResource(R.drawable.edit);
			}else{
				bt.setBackgroundResource(R.drawable.done);
			}
			cardAdapter.setEditMode(!showbtn);
			break;
		case R.id.btnTips:
			showInfoAlert(this,
					this.getResources().getString(R.string.tip_title), 
					String.format(
					this.getResources().getString(R.string.tips_card_manager), 
					10, 
					5));
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardpack);
		cardList = (ListView) findViewById(R.id.lvAccount);
		cardAdapter = new com.midario.zztong.hp.adapter.BankCardAdapter(this, R.layout.delete_layout);
		cardAdapter.setOnDeleteListener(deleteListener);
		explainText = (TextView)this.findViewById(R.id.siExplain);
		findViewById(R.id.goBackButton).setOnClickListener(this);
		findViewById(R.id.btnRightFunc).setOnClickListener(this);
		findViewById(R.id.btnTips).setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts a query; if an operation is still running, the status check makes
		// this call do nothing.
		queryCard();
		cardList.setAdapter(cardAdapter);
	}
	
	
}
