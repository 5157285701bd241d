/*
 * Feeds a list of PaymentInfo accounts to a list view, one row per account showing the masked card
 * number, the bank logo and the payee name. Each row gets two listeners. An AccountTouchListener
 * opens a delete panel on a rightward swipe or, in pick mode, returns the tapped account. An
 * AccountDeleteListener sends the delete request. Both listeners keep their touch and open-panel
 * state in this adapter's fields, which all rows share, and removeAccount finishes a delete by
 * dropping the row at deletePosition.
 */
package com.midario.zztong.hp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midario.framework.LogUtil;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.ZZTong;
import com.midario.zztong.hp.config.BankType;
import com.midario.zztong.hp.model.PaymentInfo;

import java.util.List;

public class AccountAdapter extends BaseAdapter {
	/**
	 * Index that AccountDeleteListener sets on a delete click and that removeAccount removes; it
	 * is 0 until a delete click sets it.
	 */
	int deletePosition;
	List<PaymentInfo> accounts;
	ZZTong activity;
	private LayoutInflater inflater;
	/**
	 * Minimum rightward drag in pixels that opens a row's delete panel when swiping is allowed,
	 * that is outside pick mode.
	 */
	float swipeThreshold = 30;
	int shownPosition;
	boolean wasOpenOnTouch = false;
	float touchDownX;
	float touchDownY;
	long touchDownTime;
	/**
	 * Delete panel of the row most recently opened by a swipe, with its row index in
	 * shownPosition, so that opening a different row hides this one first.
	 */
	RelativeLayout shownLayout;
	boolean pickMode = false;

	public AccountAdapter(ZZTong activity, List<PaymentInfo> accountList,
			boolean mode) {
		accounts = accountList;
		this.activity = activity;
		this.pickMode = mode;
		inflater = LayoutInflater.from(activity);
	}

	public void removeAccount() {
		accounts.remove(deletePosition);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int pos) {
		return accounts.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		final Animation animBeforeShownRight = AnimationUtils.loadAnimation(
				activity, R.anim.fade);
		final Animation animBeforeHiddenLeft = AnimationUtils.loadAnimation(
				activity, R.anim.linearlayout_fadeout);

		final AccountViewHolder holder = new AccountViewHolder(this);
		convertView = inflater.inflate(R.layout.account_item, null);
		holder.cardNumber = (TextView) convertView.findViewById(R.id.tvAccountNo);
		holder.logo = (ImageView) convertView.findViewById(R.id.ivAccountLogo);
		
		holder.accountName = (TextView) convertView.findViewById(R.id.tvAccountName);
		holder.deleteLayout = (RelativeLayout) convertView.findViewById(R.id.llDelete);
		holder.deleteButton = (LinearLayout) convertView.findViewById(R.id.btnDelete);
		final PaymentInfo account = accounts.get(position);

		holder.cardNumber
				.setText(CommonUtil.maskCardNo(account.getCardNo()));
		for(BankType bank:BankType.values()){
			if(CommonUtil.matchesBin(convertView.getResources(), bank.binArrayRes, account
				.getCardNo())){
				holder.logo.setImageResource(bank.logoRes);
			}else{
				LogUtil.error("AccountAdapter:", "bank info error!"+bank.toString());
			}
		}
		holder.accountName.setText(account.getPayeeName());
		
		// Every row, the first one too, can be swiped or picked.
		convertView.setOnTouchListener(new AccountTouchListener(this, holder,
				position, animBeforeShownRight, animBeforeHiddenLeft));
		holder.deleteButton.setOnClickListener(new AccountDeleteListener(this, holder, account, position));

		return convertView;
	}

}
