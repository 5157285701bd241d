/*
 * On click, runs Main's menu action 7, but only when checkPrerequisites accepts code 7 first.
 */
package com.midario.zztong.hp;

import android.view.View;

class MainKey7ClickListener implements View.OnClickListener {
	final Main main;
	
	MainKey7ClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		if (main.checkPrerequisites(main, (byte) 7)) {
			main.onMenuAction((byte) 7);
		}
	}
}
