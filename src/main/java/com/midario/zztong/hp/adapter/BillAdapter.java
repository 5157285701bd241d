/*
 * Shows a list of TransactionInfo records in inflated bill_item rows, one row per record. Each row
 * shows the time, status, serial number, incoming and outgoing card numbers, amount, fee and
 * total. Rows are recycled through a BillViewHolder kept in the row's tag. Every shown field is
 * rewritten on each bind, so no value is carried over from a row's earlier use.
 */
package com.midario.zztong.hp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midario.framework.util.DateFormatter;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.ZZTong;
import com.midario.zztong.hp.model.TransactionInfo;

import java.util.List;

/**
 * 账单列表适配器
 */
public class BillAdapter extends BaseAdapter {
	private List<TransactionInfo> transactions;
	private LayoutInflater inflater;

	public BillAdapter(ZZTong activity, List<TransactionInfo> transactions) {
		this.transactions = transactions;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return transactions.size();
	}

	@Override
	public Object getItem(int i) {
		return transactions.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {

		BillViewHolder holder = new BillViewHolder(this);
		// A view without a holder tag is inflated anew, since its child views cannot be reached
		// through a tag.
		if((view == null) || (view.getTag() == null)){
			LinearLayout div = (LinearLayout) inflater.inflate(
					R.layout.bill_item, null);
			holder.transTime = (TextView) div.findViewById(R.id.transTime);
			holder.transStatus = (TextView) div.findViewById(R.id.transStatus);
			holder.transSn = (TextView) div.findViewById(R.id.transSn);
			holder.cardNoIn = (TextView) div.findViewById(R.id.cardNoIn);
			holder.cardNoOut = (TextView) div.findViewById(R.id.cardNoOut);
			holder.amount = (TextView) div.findViewById(R.id.amount);
			holder.fee = (TextView) div.findViewById(R.id.fee);
			holder.total = (TextView) div.findViewById(R.id.total);
			holder.trTransSn = div.findViewById(R.id.trTransSn);
			div.setTag(holder);
			
			view = div;
		}else{
			holder = (BillViewHolder) view.getTag();
		}
		// The record is read by index on every bind, whether the row is new or recycled.
		TransactionInfo ti = transactions.get(i);
		if(ti.getTransSn() != null && ti.getTransSn().length() > 0){
			holder.transSn.setText(ti.getTransSn());
			holder.trTransSn.setVisibility(View.VISIBLE);
		}else{
			// Without a serial number the trTransSn view is hidden; with one it is shown again, as
			// a recycled row may come hidden.
			holder.trTransSn.setVisibility(View.GONE);
		}
		// getTransTime() is parsed as a yyyyMMddHHmmss timestamp and shown as yyyy-MM-dd HH:mm:ss.
		holder.transTime.setText(DateFormatter.format(DateFormatter.parse(ti.getTransTime(), "yyyyMMddHHmmss"), "yyyy-MM-dd HH:mm:ss"));
		// Status and card numbers are shown exactly as stored, with no masking or formatting.
		holder.transStatus.setText(ti.getTransStatus());
		holder.cardNoIn.setText(ti.getCardNoIn());
		holder.cardNoOut.setText(ti.getCardNoOut());
		// Amount, fee and total are divided by 100.0 before formatting, so a stored 12345 reaches
		// formatAmount as 123.45.
		holder.amount.setText(CommonUtil.formatAmount(ti.getAmount()/100.0));
		holder.fee.setText(CommonUtil.formatAmount(ti.getFee()/100.0));
		holder.total.setText(CommonUtil.formatAmount(ti.getTotal()/100.0));
		return view;
	}

}
