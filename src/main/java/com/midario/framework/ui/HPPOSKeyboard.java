/*
 * Inflates a POS-style keypad and forwards each key press to the listener set with
 * setClickButtonLinster. Digit, dot and double-zero keys send their label text; cancel, delete and
 * OK are image buttons with their own callbacks.
 */
package com.midario.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.midario.zztong.cmbc.R;

public class HPPOSKeyboard extends HPKeyBoard implements View.OnClickListener{
	private POSKeyboardOnClickButtonLinster clickButtonLinster;
	/**
	 * Only these ids are cast to Button. The switch's default branch reads the text of any id
	 * other than the three action keys, so a new text key must be added here.
	 */
	private static final int[] idButtonNumbers = new int[]{
		R.id.hpKbNum0,R.id.hpKbNum1,R.id.hpKbNum2,R.id.hpKbNum3,R.id.hpKbNum4,
		R.id.hpKbNum5,R.id.hpKbNum6,R.id.hpKbNum7,R.id.hpKbNum8,R.id.hpKbNum9,R.id.hpKbDot,R.id.hpKbDouble0
	};

	public HPPOSKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.hp_vpos_keyboard, this);
		for(int i = 0; i < idButtonNumbers.length;i++){
			((Button)this.findViewById(idButtonNumbers[i])).setOnClickListener(this);
		}
		((ImageButton)this.findViewById(R.id.hpKbCancle)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.hpKbDelete)).setOnClickListener(this);
		((ImageButton)this.findViewById(R.id.hpKbOk)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.hpKbDelete:
			// The listener must be set before the first press, because it is used without a check.
			clickButtonLinster.onClickDelete();
			break;
		case R.id.hpKbOk:
			clickButtonLinster.onClickOK();
			break;
		case R.id.hpKbCancle:
			clickButtonLinster.onClickCancel();
			break;
		default:
			clickButtonLinster.onClickNumButton(((Button)v).getText().toString());
			break;
		}
		
	}
	
	
	public void setClickButtonLinster(POSKeyboardOnClickButtonLinster clickButtonLinster) {
		this.clickButtonLinster = clickButtonLinster;
	}

}
