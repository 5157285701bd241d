/*
 * On click, runs Main's menu action 13, but only when checkPrerequisites accepts code 13 first.
 */
package com.midario.zztong.hp;

import android.view.View;

class MainKey13ClickListener implements View.OnClickListener {
	final Main main;

	MainKey13ClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		if (main.checkPrerequisites(main, (byte) 13)) {
			main.onMenuAction((byte) 13);
		}
	}
}
