/*
 * On click, runs Main's menu action 11, but only when checkPrerequisites accepts code 11 first.
 */
package com.midario.zztong.hp;

import android.view.View;

class MainKey11ClickListener implements View.OnClickListener {
	final Main main;
	
	MainKey11ClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		if (main.checkPrerequisites(main, (byte) 11)) {
			main.onMenuAction((byte) 11);
		}
	}
}
