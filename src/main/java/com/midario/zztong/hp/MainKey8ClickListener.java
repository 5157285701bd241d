/*
 * On click, runs Main's menu action 8, but only when checkPrerequisites accepts code 8 first.
 */
package com.midario.zztong.hp;

import android.view.View;

class MainKey8ClickListener implements View.OnClickListener {
	final Main main;
	
	MainKey8ClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		if (main.checkPrerequisites(main, (byte) 8)) {
			main.onMenuAction((byte) 8);
		}
	}
}
