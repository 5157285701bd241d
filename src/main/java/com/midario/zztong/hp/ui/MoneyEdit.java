package com.midario.zztong.hp.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Amount field in yuan: digits with at most one point and two decimals, e.g. "12.35". Input that
 * would leave any other text is refused.
 */
public class MoneyEdit extends EditText {

	public MoneyEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Added after the layout's own filters (such as maxLength), which stay in force.
		InputFilter[] old = getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String text = dest.subSequence(0, dstart).toString()
						+ source.subSequence(start, end)
						+ dest.subSequence(dend, dest.length());
				return text.matches("(\\d+(\\.\\d{0,2})?)?") ? null : "";
			}
		};
		setFilters(filters);
	}
}
