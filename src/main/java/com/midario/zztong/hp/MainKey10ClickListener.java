/*
 * On click, runs Main's menu action 10, but only when checkPrerequisites accepts code 10 first.
 */
package com.midario.zztong.hp;

import android.view.View;

class MainKey10ClickListener implements View.OnClickListener {
	final Main main;
	
	MainKey10ClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		if (main.checkPrerequisites(main, (byte) 10)) {
			main.onMenuAction((byte) 10);
		}
	}
}
