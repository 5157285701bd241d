/*
 * On click, runs Main's menu action 4, but only when checkPrerequisites accepts code 4 first.
 */
package com.midario.zztong.hp;

import android.view.View;

class MainKey4ClickListener implements View.OnClickListener {
	final Main main;
	
	MainKey4ClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		if (main.checkPrerequisites(main, (byte) 4)) {
			main.onMenuAction((byte) 4);
		}
	}
}
