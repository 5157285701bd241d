/*
 * Shows a six-digit PIN keypad whose digit buttons fill a masked, non-editable text view and light
 * one indicator image per entered digit. Digit taps go through doPassword. The delete button calls
 * doClear, and the cancel button repeats doClear until the text is empty, so the text length and
 * the number of visible indicators move together. The OK button runs doOK, which alerts if fewer
 * than minlen digits were entered and otherwise calls the listener given to setOkClickLinener. The
 * keypad table is hidden when construction ends and is shown through setNumberLayoutVisible.
 */
package com.midario.zztong.hp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.midario.zztong.cmbc.R;

import java.util.Vector;

public class PWDScreen2 extends LinearLayout {

	private Context context;

	// 标题
	private String msg;

	// 密码长度
	private int minlen = 6;
	private int maxlen = 6;

	// 键盘
	private TableLayout tlNumber;

	// 按钮
	private Button[] btnNumbers;
	private ImageButton ivNumDelete;

	private ImageButton ivNumOK;
	private ImageButton ibNumCancle;
	TextView etPassword;

	// 消息标题
	private TextView tvInfo;

	private LinearLayout layout;
	TextView mDialogText;

	/** 数字 */
	private static final int[] idButtonNumbers = { R.id.btnNum0, R.id.btnNum1, R.id.btnNum2, R.id.btnNum3, R.id.btnNum4, R.id.btnNum5, R.id.btnNum6,
			R.id.btnNum7, R.id.btnNum8, R.id.btnNum9 };

	/**
	 * Indicator views in entry order: position i is shown when the (i+1)th digit is typed and
	 * hidden when that digit is deleted.
	 */
	private static final int[] imageIds = { R.id.keyword_0, R.id.keyword_1, R.id.keyword_2, R.id.keyword_3, R.id.keyword_4, R.id.keyword_5 };
	/** This pad's six indicator images, which doPassword and doClear toggle. */
	private final ImageView[] imageViews = new ImageView[6];

	/**
	 * doOK calls this directly once the entry is long enough, so setOkClickLinener has to run
	 * before then.
	 */
	private View.OnClickListener okClick = null;
	protected final android.content.DialogInterface.OnClickListener oclNull = new android.content.DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	public PWDScreen2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 取得布局填充服务
		layout = (LinearLayout) inflater.inflate(R.layout.securitykeyboard0, null);

		tlNumber = (TableLayout) layout.findViewById(R.id.tlNumber);
		// 初始化数字控件
		btnNumbers = new Button[idButtonNumbers.length];
		for (int i = 0; i < idButtonNumbers.length; i++) {
			btnNumbers[i] = (Button) layout.findViewById(idButtonNumbers[i]);
		}
		ivNumDelete = (ImageButton) layout.findViewById(R.id.ibNumDelete);

		ivNumOK = (ImageButton) layout.findViewById(R.id.btnOk);
		ibNumCancle = (ImageButton) layout.findViewById(R.id.ibNumCancle);

		for(int i =0;i <imageIds.length;i++){
			imageViews[i] = (ImageView) layout.findViewById(imageIds[i]);
		}
		
		
		tvInfo = (TextView) layout.findViewById(R.id.tvInfo);
		etPassword = (TextView) layout.findViewById(R.id.tfPwd);

		// With msg null or empty the info line is removed from the layout.
		if (TextUtils.isEmpty(msg)) {
			tvInfo.setVisibility(View.GONE);
		} else {
			tvInfo.setVisibility(View.VISIBLE);
			tvInfo.setText(msg);
		}

		// TYPE_NULL keeps the system soft keyboard from editing the field, so digits arrive only
		// from this pad, and the transformation masks them.
		etPassword.setInputType(InputType.TYPE_NULL);
		etPassword.setTransformationMethod(new PasswordTransformationMethod());

		// OnTouchListener
		OnTouchListener onTouch = new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				Button obutton = (Button) v;
				String sKey = obutton.getText().toString();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					showKey(true, sKey);
				}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE: {
					showKey(false, sKey);
				}
					break;
				default:
					;
				}
				// Returning false leaves the event unconsumed, so the button's click listener
				// still runs and enters the digit.
				return false;
			}

		};

		// 初始化数字按钮
		if (btnNumbers != null) {
			String[] values = null;

			// Labels are "0" to "9" in order, matching idButtonNumbers, so button i shows digit i
			// and its click handler reads that digit back from the label.
			Vector<String> array = new Vector<String>();
			for (int i = 0; i < 10; i++) {
				array.add("" + i);
			}
			values = new String[array.size()];
			for (int i = 0; i < array.size(); i++) {
				values[i] = array.get(i);
			}

			for (int i = 0; i < btnNumbers.length; i++) {

				String sText = values[i];
				btnNumbers[i].setText(sText);
				btnNumbers[i].setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Button obutton = (Button) v;
						doPassword(obutton.getText().toString());
					}
				});
				btnNumbers[i].setOnTouchListener(onTouch);

			}
		}

		OnClickListener okListener = new OnClickListener() {
			public void onClick(View v) {
				doOK(v);
			}
		};

		if (ivNumOK != null) {
			ivNumOK.setOnClickListener(okListener);
		}

		OnClickListener clearListener = new OnClickListener() {
			public void onClick(View v) {
				doClear();
			}
		};

		if (ivNumDelete != null) {
			ivNumDelete.setOnClickListener(clearListener);
		}

		if (ibNumCancle != null) {
			ibNumCancle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each doClear removes one character and hides its indicator, so looping until
					// empty also hides every shown indicator.
					while (etPassword.length() > 0) {
						doClear();
					}
				}
			});
		}

		addView(layout);

		setNumberLayoutVisible(View.GONE);
	}

	final void doClear() {
		String content = "";
		if (etPassword != null) {
			content = etPassword.getText().toString();
			if (content.length() > 0) {
				String text = content.substring(0, content.length() - 1);
				etPassword.setText(text);

			}
		}
		// Index of the last character before deletion: "123" becomes "12" and imageViews[2] fades
		// out, while an empty field yields 0 and the check below skips it.
		int index = content.length() - 1 >= 0?content.length() - 1:0;
		ImageView cp = imageViews[index];
		if(content.length()!=0)	{
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f); // 创建一个透明度动画
			alphaAnimation.setDuration(200);
			cp.startAnimation(alphaAnimation);
			cp.setVisibility(View.GONE);
		}
	}

	final void doOK(View v) {
		String content = "";
		if (etPassword != null) {
			content = etPassword.getText().toString();
		}

		// With minlen and maxlen both 6, only exactly six digits reach okClick; shorter input gets
		// an alert whose button just dismisses it.
		if (content.length() < minlen) {
			new AlertDialog.Builder(context).setTitle("提示").setMessage("密码长度不正确！").setPositiveButton("确定", null).create().show();
		} else {

			okClick.onClick(v);
		}
	}

	final void doPassword(String n) {
		String content = "";
		if (etPassword != null) {
			content = etPassword.getText().toString();
		}

		// content is the text before appending, so a full field ignores further digits.
		if (content.length() < maxlen && etPassword != null) {
			etPassword.setText(content + n);
		}
		// The new length is 1 to 6 here: "12" becomes "123" and imageViews[2] is shown. With
		// maxlen at 6 this agrees with the append check above.
		if(content.length() < 6){
			imageViews[etPassword.getText().toString().length() -1].setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("unused")
	final void showKey(boolean isShow, String key) {
		new ShowKey(key, isShow);
	}

	class ShowKey implements Runnable {

		final String key;

		final boolean isShow;

		ShowKey(String key, boolean isShow) {
			this.key = key;
			this.isShow = isShow;
		}

		public void run() {
			mDialogText.setText(key);
			mDialogText.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		}

	};

	/** 获取密码框内密码 */
	public String getPassword() {
		return etPassword.getText().toString();
	}

	/** 设置数字键盘的可见性 */
	public void setNumberLayoutVisible(int visibility) {
		this.tlNumber.setVisibility(visibility);
	}

	public void setOkClickLinener(View.OnClickListener okClick) {
		this.okClick = okClick;
	}

}
