package com.midario.zztong.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.midario.framework.AppState;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.PaymentConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: Welcome checks the version with the server and opens the home screen. */
public class WelcomeTest extends AppTestBase {

	private Welcome openWelcome() {
		return Robolectric.buildActivity(Welcome.class).setup().get();
	}

	@Test
	public void currentVersionOpensMainWithItsMenu() throws Exception {
		Welcome welcome = openWelcome();
		waitFor("Welcome finishes", welcome::isFinishing);
		Main main = next(welcome, Main.class);
		assertEquals(Boolean.TRUE, AppState.getInstance().get("VerifyVersionOK"));
		for (int id : new int[] { R.id.ibTransfer, R.id.ibSuperTransfer, R.id.ibAccounts, R.id.ibSameTransfer })
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		// The layouts are portrait ones: a rotation must not rebuild a screen.
		for (ActivityInfo screen : main.getPackageManager().getPackageInfo(main.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities)
			assertEquals(screen.name, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.screenOrientation);
	}

	@Test
	public void olderVersionOffersTheUpdate() throws Exception {
		server.serverVersion = "2.0";
		Welcome welcome = openWelcome();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(welcome.getString(R.string.updatetitle, "2.0"), shadowOf(dialog).getTitle().toString());
		assertFalse(welcome.isFinishing());
		assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("cancel closes Welcome", welcome::isFinishing);
	}

	@Test
	public void settingsPointTheAppAtTheServer() throws Exception {
		PaymentConfig.environment.showSettings = true;
		try {
			Welcome welcome = openWelcome();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull("no settings dialog", dialog);
			((EditText) dialog.findViewById(R.id.et_domain)).setText("127.0.0.1");
			((EditText) dialog.findViewById(R.id.et_channel)).setText("0001");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("Welcome finishes", welcome::isFinishing);
			next(welcome, Main.class);
			assertEquals("http://127.0.0.1:" + PaymentConfig.environment.port + "/hpaySft/", AppState.BASE_URL);
			assertEquals("0001", AppState.channel);
		} finally {
			PaymentConfig.environment.showSettings = false;
		}
	}
}
