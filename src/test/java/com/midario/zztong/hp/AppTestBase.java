package com.midario.zztong.hp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.midario.framework.AppState;
import com.midario.zztong.hp.config.PaymentConfig;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.PaymentServer;

/** Each test gets a fresh server stand-in and a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected PaymentServer server;

	@Before
	public void startServer() throws Exception {
		Field instance = AppState.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = PaymentServer.start(PaymentConfig.environment.port);
	}

	@After
	public void stopServer() {
		server.stop();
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

	/** The screen that from started next, of the given class, created and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " was not started", intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
