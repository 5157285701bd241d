package com.midario.zztong.hp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.BaseActivity;
import com.midario.framework.swipe.SwipeManager;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.PaymentConfig;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.reader.BluetoothReader;

import stubs.server.PaymentServer;

/** Each test gets a fresh server stand-in and a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected PaymentServer server;
	protected Main main;
	protected BluetoothReader reader;

	@Before
	public void startServer() throws Exception {
		Field instance = AppState.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Static too: one left by an earlier test's home screen would keep a new one deaf.
		Field receiver = ZZTong.class.getDeclaredField("headsetReceiver");
		receiver.setAccessible(true);
		receiver.set(null, null);
		Field exitPending = BaseActivity.class.getDeclaredField("exitPending");
		exitPending.setAccessible(true);
		exitPending.setBoolean(null, false);
		server = PaymentServer.start(PaymentConfig.environment.port);
	}

	@After
	public void stopServer() {
		SwipeManager.getSwipeApi().disconnectDevice(null);
		server.stop();
	}

	/** Welcome checks the version and opens the home screen. */
	protected static Main openMain() throws InterruptedException {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		waitFor("Welcome finishes", welcome::isFinishing);
		return next(welcome, Main.class);
	}

	/**
	 * A menu tap with no reader, "Bluetooth", and the Bluetooth reader stand-in picked from the
	 * device list: the reader is open and its CSN read.
	 */
	protected static BluetoothReader connectReader(Main main, int menuButton) throws Exception {
		BluetoothReader reader = BluetoothReader.install();
		main.findViewById(menuButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(main).getNextStartedActivity();
		BTDeviceListActivity list = Robolectric.buildActivity(BTDeviceListActivity.class, pick).setup().get();
		list.findViewById(R.id.button_scan).performClick();
		ListView found = list.findViewById(R.id.new_devices);
		waitFor("the reader is found", () -> found.getCount() > 0 && found.getChildCount() > 0);
		shadowOf(found).performItemClick(0);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		waitFor("the CSN is read", () -> reader.csn.equals(AppState.getInstance().get("CSN")));
		return reader;
	}

	/** Lets the app's threads and the main looper run until done holds, for 10 s at most. */
	protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/**
	 * Main with the reader connected through the menu button, the device as a registration of the
	 * reader's card leaves it (zztRegister.do: status 00, a password, the card as account A1), and
	 * the user logged in with 4 digits on Login when the button is tapped again; the button's job
	 * then starts.
	 */
	protected void logIn(int menuButton) throws Exception {
		if (main == null) {
			main = openMain();
			reader = connectReader(main, menuButton);
		}
		server.status = "00";
		server.password = "opaque";
		server.accounts.put("A1", reader.card);
		main.findViewById(menuButton).performClick();
		waitFor("Login opens", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent started = shadowOf(main).peekNextStartedActivity();
		Login login = next(main, Login.class);
		for (int key : new int[] { R.id.hpKbNum1, R.id.hpKbNum2, R.id.hpKbNum3, R.id.hpKbNum4, R.id.hpKbOk })
			login.findViewById(key).performClick();
		waitFor("Login finishes", login::isFinishing);
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
	}

	/** The screen the activity starts next, waited for. */
	protected static <T extends Activity> T await(Activity from, Class<T> type) throws InterruptedException {
		waitFor(type.getSimpleName() + " opens", () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The screen that from started next, of the given class, created and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " was not started", intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
