/*
 * On click, runs Main's menu action 15, but only when checkPrerequisites accepts code 15 first.
 */
package com.midario.zztong.hp;

import android.view.View;

class MainKey15ClickListener implements View.OnClickListener {
	final Main main;

	MainKey15ClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		if (main.checkPrerequisites(main, (byte) 15)) {
			main.onMenuAction((byte) 15);
		}
	}
}
