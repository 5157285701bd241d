package com.midario.zztong.hp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * Bank picker: shows the hint until a bank is chosen; a tap lists the banks (logo and name) in a
 * dialog, and the pick is shown by its name and logo.
 */
public class HPSelectBankView extends TextView implements View.OnClickListener,
		DialogInterface.OnClickListener {
	private final Vector<String> codes = new Vector<String>();
	private final Vector<String> names = new Vector<String>();
	private final Vector<Integer> logos = new Vector<Integer>();
	private String selectedBankId = null;

	public HPSelectBankView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void addBanks(String code, String name, int logoRes) {
		codes.add(code);
		names.add(name);
		logos.add(logoRes);
	}

	public void setBankHints(int resId) {
		setHint(resId);
	}

	/**
	 * The code of the chosen bank, or null while none is chosen.
	 */
	public String getSelectedBankId() {
		return selectedBankId;
	}

	@Override
	public void onClick(View v) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.select_dialog_item, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView item = (TextView) super.getView(position, convertView, parent);
				item.setCompoundDrawablesWithIntrinsicBounds(logos.get(position), 0, 0, 0);
				item.setCompoundDrawablePadding(10);
				return item;
			}
		};
		new AlertDialog.Builder(getContext()).setTitle(getHint())
				.setAdapter(adapter, this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		selectedBankId = codes.get(which);
		setText(names.get(which));
		setCompoundDrawablesWithIntrinsicBounds(logos.get(which), 0, 0, 0);
		dialog.dismiss();
	}
}
