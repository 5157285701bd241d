/*
 * Inflates a number-pad layout and sends every digit key, the OK key and the delete image button
 * to one click handler. The handler forwards each press to the listener given to
 * setClickButtonLinster. Digit keys pass their own label text to that listener.
 */
package com.midario.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.midario.zztong.cmbc.R;

public class HPNumberKeyboard extends HPKeyBoard implements View.OnClickListener{
	private OnClickButtonLinster clickButtonLinster;
	/**
	 * The OK id is kept last so the constructor can take it from the final index after the loop
	 * gives it the shared click listener.
	 */
	private static final int[] idButtonNumbers = new int[]{
		R.id.hpKbNum0,R.id.hpKbNum1,R.id.hpKbNum2,R.id.hpKbNum3,R.id.hpKbNum4,
		R.id.hpKbNum5,R.id.hpKbNum6,R.id.hpKbNum7,R.id.hpKbNum8,R.id.hpKbNum9,R.id.hpKbOk
	};
	
	private Button btnOK;

	public HPNumberKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.hp_number_keyboard, this);
		for(int i = 0; i < idButtonNumbers.length;i++){
			((Button)this.findViewById(idButtonNumbers[i])).setOnClickListener(this);
		}
		btnOK = ((Button)this.findViewById(idButtonNumbers[idButtonNumbers.length-1]));
		((ImageButton)this.findViewById(R.id.hpKbDelete)).setOnClickListener(this);
	}
	
	public void setOKButtonText(String text) {
		btnOK.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.hpKbDelete:
			// setClickButtonLinster must be called before the first key press, because the
			// listener is used without a check.
			clickButtonLinster.onClickDelete();
			break;
		case R.id.hpKbOk:
			clickButtonLinster.onClickOK();
			break;
		default:
			clickButtonLinster.onClickNumButton(((Button)v).getText().toString());
			break;
		
		}
		
	}
	
	
	public void setClickButtonLinster(OnClickButtonLinster clickButtonLinster) {
		this.clickButtonLinster = clickButtonLinster;
	}

}
