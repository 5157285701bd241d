/*
 * Lists bank cards built from plain card-number strings, choosing each card's logo by matching its
 * BIN against every BankType and falling back to a default logo. Edit mode marks every item
 * selected. getView then shows each row's delete panel, lightens the number and grays the logo,
 * and leaving edit mode restores the normal look. A delete tap reaches the registered
 * OnBankCardDeleteListener with the row position, and removing the item is left to removeItem.
 */
package com.midario.zztong.hp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.BankType;

import java.util.LinkedList;
import java.util.List;

public class BankCardAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BankCardItem> items;
	private int itemLayout;
	private boolean editMode = false;
	private OnBankCardDeleteListener listener;
	/**
	 * Identity 4x5 color matrix that leaves colors unchanged; applying it clears the grayscale
	 * filter from a logo.
	 */
	public static final float[] identityMatrix = { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0,
			0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };
	/**
	 * Normal look: hides the delete panel, uses darker text and restores the logo's colors.
	 * resetNumber, if given, is shown, and with revertNumber set it first loses its background and
	 * margins.
	 */
	private void applyDisabledStyle(RelativeLayout deleteLayout, TextView cardNumber,View resetNumber, ImageView bankImageView, boolean revertNumber){
			deleteLayout.setVisibility(View.GONE);
			cardNumber.setTextColor(Color.parseColor("#5E5E5E"));
			
			if(resetNumber != null){
				if(revertNumber){
					resetNumber.setBackgroundColor(Color.parseColor("#00000000"));
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resetNumber.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
				}
				resetNumber.setVisibility(View.VISIBLE);
			}
			if(bankImageView != null)
			bankImageView.setColorFilter(new ColorMatrixColorFilter(identityMatrix));
	}
	private ColorMatrixColorFilter createGrayscaleFilter(){
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		return new ColorMatrixColorFilter(cm);
	}
	/**
	 * Edit look: shows the delete panel, lightens the text and grays the logo. resetNumber, if
	 * given, stays hidden unless revertNumber is set; then it gets the input background, 1 px
	 * padding and a 40 dp right margin, for example 80 px at density 2.0.
	 */
	private void applyEnabledStyle(RelativeLayout deleteLayout, TextView cardNumber,View resetNumber, ImageView bankImageView, boolean revertNumber){
			deleteLayout.setVisibility(View.VISIBLE);
			cardNumber.setTextColor(Color.parseColor("#B3B3B3"));
			
			if(resetNumber != null)
				resetNumber.setVisibility(View.GONE);
			if(bankImageView != null)
				bankImageView.setColorFilter(createGrayscaleFilter());
			if(revertNumber && resetNumber != null){
				resetNumber.setBackgroundResource(R.drawable.input);
				resetNumber.setPadding(1,1,1,1);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resetNumber.getLayoutParams();
				int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, deleteLayout.getContext().getResources().getDisplayMetrics());
				params.setMargins(0, 0, marginRight, 0);
				resetNumber.setVisibility(View.VISIBLE);
			}else{
				if(resetNumber != null)
					resetNumber.setVisibility(View.GONE);
			}
	}
	public BankCardAdapter(Context context, int itemLayout){
		this.inflater = LayoutInflater.from(context);
		this.itemLayout = itemLayout;
		items = new LinkedList<BankCardItem>();
	}
	final void dispatchDelete(int position){
		if(this.listener != null){
			this.listener.onItemDelete(position);
		}
	}
	public void removeItem(int position){
		// An out-of-range position removes nothing, but the list is still told to refresh.
		if(position >= 0 && position < items.size())
			items.remove(position);
		this.notifyDataSetChanged();
	}
	public void setOnDeleteListener(OnBankCardDeleteListener listener){
		this.listener = listener;
	}
	/**
	 * Rebuilds every item and leaves edit mode. When several BankType BIN lists match a number,
	 * the last match in BankType order gives the logo.
	 */
	public void setBankList(List<String> banks, Resources resources){
		items.clear();
		for(String cardNo:banks){
			int key = R.drawable.bankdefault;
			for(BankType bank:BankType.values()){
				if(CommonUtil.matchesBin(resources, bank.binArrayRes, cardNo))
					key = bank.logoRes;
			}
			items.add(new BankCardItem(key, cardNo));
		}
		this.editMode = false;
		this.notifyDataSetChanged();
	}
	public void setEditMode(boolean yes){
		this.editMode= yes;
		for(BankCardItem b:items)
			b.setSelected(yes);
		notifyDataSetChanged();
	}
	public boolean isEditMode(){
		return this.editMode;
	}
	public String getCardNumber(int position){
		return items.get(position).getCardNumber();
	}
	@Override
	public int getCount() {
		return items.size();
	}


	/**
	 * Items are not exposed here; getCardNumber reads a row's card number by position.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BankCardViewHolder holder = null;
		// A recycled row carries its holder in the view tag, so the child lookups run only when a
		// row is first inflated.
		if(convertView == null){
			holder = new BankCardViewHolder(this);
			convertView = inflater.inflate(this.itemLayout, null);
			
			holder.bankImage = (ImageView) convertView.findViewById(R.id.bankImage);
			holder.cardNumber = (TextView) convertView.findViewById(R.id.carNumber);
			holder.deleteLayout = (RelativeLayout) convertView.findViewById(R.id.llDelete);
			holder.deleteButton = (LinearLayout) convertView.findViewById(R.id.btnDelete);
			convertView.setTag(holder);
		}else{
			holder = (BankCardViewHolder) convertView.getTag();
		}
		
		// The position is tagged again on every bind because recycled rows change position;
		// BankCardDeleteListener reads this tag.
		holder.deleteButton.setTag(position);
		
		holder.bankImage.setImageResource(items.get(position).getBankImageRes());
		holder.cardNumber.setText(CommonUtil.formatCardNo(items.get(position).getCardNumber()));
		if(items.get(position).isSelected()){
			applyEnabledStyle(holder.deleteLayout, holder.cardNumber,null, holder.bankImage,false);
		}else{
			applyDisabledStyle(holder.deleteLayout, holder.cardNumber,null, holder.bankImage,false);
		}
		holder.deleteButton.setOnClickListener(new BankCardDeleteListener(this));
		return convertView;
	}

}
