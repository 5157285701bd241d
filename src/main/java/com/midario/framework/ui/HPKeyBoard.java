package com.midario.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the keypads: a vertical LinearLayout the subclasses inflate their keys into.
 */
public class HPKeyBoard extends LinearLayout {

	public interface OnClickButtonLinster {
		void onClickNumButton(String number);

		void onClickDelete();

		void onClickOK();
	}

	public interface POSKeyboardOnClickButtonLinster extends OnClickButtonLinster {
		void onClickCancel();
	}

	public HPKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
}
