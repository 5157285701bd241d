package com.midario.zztong.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.midario.framework.AppState;
import com.midario.zztong.cmbc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: Welcome checks the version and opens the home screen with its menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void welcomeOpensMainWithItsMenu() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(welcome).getNextStartedActivity();
		}
		assertNotNull("Welcome opened no screen", next);
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals(Boolean.TRUE, AppState.getInstance().get("VerifyVersionOK"));
		assertTrue(welcome.isFinishing());

		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		for (int id : new int[] { R.id.ibTransfer, R.id.ibSuperTransfer, R.id.ibAccounts, R.id.ibSameTransfer }) {
			View button = main.findViewById(id);
			assertNotNull(button);
			assertEquals(View.VISIBLE, button.getVisibility());
		}
	}
}
