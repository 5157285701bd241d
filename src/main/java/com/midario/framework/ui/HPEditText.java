/*
 * Gives an EditText a clear button that empties the field. The button is a private Button that
 * never joins the view tree: onMeasure sizes it, onLayout makes it a square, and dispatchDraw
 * paints it at the right edge while there is text. dispatchTouchEvent sends touches in the
 * right-hand strip to it, and those touches also clear the text.
 */
package com.midario.framework.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.midario.zztong.cmbc.R;

@SuppressLint({"NewApi", "Recycle"})
public class HPEditText extends EditText{
	private Button btn;

	// Gap in pixels beside the button on the right. mButtonHeightPadding is the gap above and
	// below it, used in both measuring and hit-testing.
	private int mButtonWidthPadding = 10;
	private int mButtonHeightPadding = 10;
	
	public HPEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	
	private void init(){
		
		btn = new Button(getContext());
		btn.setBackgroundResource(R.drawable.delete_touch);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HPEditText.this.setText("");
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if(this.getText().toString().length() > 0){
			canvas.save();
			int buttonWidth = 0;
			if(btn.getMeasuredWidth() > btn.getMeasuredHeight()){
				buttonWidth = btn.getMeasuredHeight();
			}
			else{
				buttonWidth = btn.getMeasuredWidth();
			}
			// Puts the square at the right edge and centres it vertically. For a 300x60 view with
			// a 40-pixel side, the button is drawn at (250, 10).
			canvas.translate(getMeasuredWidth() - (mButtonWidthPadding + buttonWidth) , (getMeasuredHeight() - buttonWidth)/2);
			btn.draw(canvas);
			canvas.restore();
		}
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean isHandle;
		// This strip is checked even when the text is empty and no button is drawn, so touches
		// there never reach the EditText.
		if(event.getY() > mButtonHeightPadding && event.getY() < getHeight()-mButtonHeightPadding &&  event.getX() > getWidth() - mButtonWidthPadding - btn.getMeasuredWidth()
				&& event.getX() < getWidth()){
			this.setText("");
			isHandle = btn.dispatchTouchEvent(event);
		}
		else{
			isHandle =  super.dispatchTouchEvent(event);
		}
		
		return isHandle;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int buttonWidth = 0;
		if(btn.getMeasuredWidth() > btn.getMeasuredHeight()){
			buttonWidth = btn.getMeasuredHeight();
		}
		else{
			buttonWidth = btn.getMeasuredWidth();
		}
		// Laid out at the origin because dispatchDraw moves the canvas to the button's place
		// before drawing.
		btn.layout(0, 0, buttonWidth, buttonWidth);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is the field's height less both paddings, e.g. 60 - 2*10 = 40. That value
		// caps the square side used in onLayout and dispatchDraw.
		btn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(getMeasuredHeight() - mButtonHeightPadding*2, MeasureSpec.EXACTLY));
		
	}
}
