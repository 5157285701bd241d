/*
 * Shows the user's saved payment accounts. If the Intent carries no list, onResume posts
 * zztGetAccounts.do. handleResponse then reads the limit and the name, builds PaymentInfo entries
 * and calls refreshList. refreshList rebuilds the adapter and hides the add button once the count
 * reaches the limit. A zztDelAccount.do reply with code 0 removes an account through the adapter.
 */
package com.midario.zztong.hp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.midario.framework.AppState;
import com.midario.framework.LogUtil;
import com.midario.framework.LuaTableHelper;
import lua.runtime.core.vm.ParsedResponse;
import com.midario.framework.CryptoSession;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.adapter.AccountAdapter;
import com.midario.zztong.hp.model.PaymentInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class Accounts extends ZZTong {
	
	/**
	 * Set in onCreate when the Intent carries a list, and passed to every adapter built by
	 * refreshList.
	 */
	boolean fromTransfer = false;
	
	List<PaymentInfo> accounts;
	
	/**
	 * Static, so each onCreate overwrites it with the newest activity's view.
	 */
	public static LinearLayout accountsBackground;
	
	private Button addAccountButton;
	private AccountAdapter accountsAdapter;
	
	private ListView accountList;

	/**
	 * Limit from the last list response. It stays 0 until one arrives, so a list passed in the
	 * Intent is shown with the add button hidden.
	 */
	private int maxAccounts;
	
	private void refreshList(int maxAccounts){
		
		// Example: with a limit of 5 and 3 accounts the add button shows; with 5 accounts it is
		// hidden.
		if(accounts.size() < maxAccounts){
			addAccountButton.setVisibility(View.VISIBLE);
		}else{
			addAccountButton.setVisibility(View.GONE);
		}
		
		accountsAdapter = new AccountAdapter(this, accounts, fromTransfer);
		accountsAdapter.notifyDataSetChanged();
		accountList.setAdapter(accountsAdapter);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean handleResponse(String tag,
			Hashtable<String, Object> hashTable, boolean isCancel) {
		
		dismissProgress();
		
		// The base class handles common failures first; the reply is only parsed here when it
		// returns false.
		boolean result = super.handleResponse(tag, hashTable, isCancel);
		
		if(!result){
			if(tag.equals("zztDelAccount.do")){
				LogUtil.info("netResponse", "action:" + tag);
				
				String errMsg = (String)hashTable.get("respErrMsg");
				
				byte[] data =(byte[])hashTable.get("respData");
				ParsedResponse response = LuaTableHelper.parseLuaTable(data);
				
				Double respCode = (Double)response.get("responseCode");
				
				LogUtil.info("respCode", "respCode:"+ respCode);
				
				// Code 0 removes the account and shows the add button again without rechecking the
				// limit.
				if(respCode - 0.0 == 0.0){
					accountsAdapter.removeAccount();
					
					addAccountButton.setVisibility(View.VISIBLE);
					
				}
				else if(errMsg != null){
					LogUtil.info("netResponse", "errMsg:" + errMsg);

					AppState.showToast(this, errMsg);
				}
					
				
			}
			else{
				// Any tag other than the delete tag is treated as the list reply. A cast or parse
				// failure reaches the catch and shows a data-error alert.
				try {
					byte[] data =(byte[])hashTable.get("respData");
					ParsedResponse response = LuaTableHelper.parseLuaTable(data);

					maxAccounts = ((Double)response.get("max")).intValue();
					String name = (String)response.get("name");

					if(!TextUtils.isEmpty(name)){
						// The name passes through the session cipher with mode 0, and the result
						// is shared by every account built below.
						name = CryptoSession.getInstance().encryptOrDecrypt(name, 0, null);
					}

					Vector<ParsedResponse> arrayList = LuaTableHelper.arraySubTables((ParsedResponse)response.get("list"));

					int size = arrayList.size();

					accounts = new ArrayList<PaymentInfo>();

					for(int i = 0; i < size; i++){
						PaymentInfo accInfo = CommonUtil.toPaymentInfo(arrayList.get(i),name);
						accounts.add(accInfo);
					}

					refreshList(maxAccounts);
				} catch (Exception e) {
					LogUtil.info("Accounts", e.toString());
					showErrorAlert(this, getString(R.string.dataerror));
				}
			}
			
		}
		
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.accounts);
		
		Button btnBack = (Button)this.findViewById(R.id.btnBack);

		btnBack.setOnClickListener(new AccountsClickListener(this));//实例化事件侦听器 (onClick)
		
		addAccountButton = (Button)findViewById(R.id.btnAddAccount);
		
		addAccountButton.setOnClickListener(new AccountsAddListener(this));//实例化事件侦听器 (onClick)
		
		accountList = (ListView)findViewById(R.id.lvAccounts);
		
		accountsBackground = (LinearLayout)findViewById(R.id.lvAccountsBg);
		
		accountList.setOnItemClickListener(new AccountsItemClickListener(this));
		
		
		// A list supplied by the caller means onResume skips the network request.
		accounts = (List<PaymentInfo>)this.getIntent().getSerializableExtra("Transfer_To_Accounts_Key");
		
		if(accounts != null){
			fromTransfer = true;
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// The request is only sent while no list exists; once a reply fills accounts, later
		// resumes just redraw it.
		if(accounts == null){
			Hashtable<String, String> hashtable = new Hashtable<String, String>();
			String csn = (String)AppState.getInstance().get("CSN");
			hashtable.put("csn", CryptoSession.getInstance().encryptOrDecrypt(csn, 1, null));
			hashtable.put("channel", AppState.channel);
			
			showProgress(this, getString(R.string.pleasewait));
			
			postRequest(this,"zztGetAccounts.do", hashtable);
		}
		else{
			refreshList(maxAccounts);
		}
	}
}
