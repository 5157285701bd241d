/*
 * Drives SwipeController with proxy devices and listeners. With no device set, stopSwiper gives
 * false. A listener that unregisters while an encryption runs does not keep another listener's
 * queued encryption from reaching it, and each result goes only to the listener whose id came with
 * the request.
 */
package com.midario.framework.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The swipe API's worker, shared by every screen that listens to it. */
@RunWith(RobolectricTestRunner.class)
public class SwipeControllerTest {
	private final SwipeController api = new SwipeController();

	@After
	public void shutdown() {
		api.shutdown();
	}

	@Test
	public void stoppingNoDeviceGivesFalse() {
		assertFalse(api.stopSwiper());
	}

	/** A screen closing while another's encryption waits its turn: the other still gets its result. */
	@Test
	public void aListenerLeavingKeepsTheOthersTasks() throws Exception {
		CountDownLatch busy = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Every call but encrypt answers true; encrypt signals busy, then blocks until release, so
		// the first task holds the worker.
		api.setDevice(proxy(SwipeDevice.class, (p, method, args) -> {
			if (!method.getName().equals("encrypt"))
				return true;
			busy.countDown();
			release.await();
			return "E" + args[0];
		}));
		List<String> results = new CopyOnWriteArrayList<String>();
		SwipeListener first = listener(1, results);
		api.registerListener(first);
		api.registerListener(listener(2, results));
		api.encryptPlainData("a", 1);
		busy.await();
		api.encryptPlainData("b", 2);
		// first leaves while "a" is still running and "b" waits behind it.
		api.unregisterListener(first);
		release.countDown();
		// Polls up to 100 times at 20 ms, about 2 s, for the queued result.
		for (int i = 0; i < 100 && results.isEmpty(); i++)
			Thread.sleep(20);
		// Only listener 2 hears back, with "b" and its encryption "Eb"; the result of "a" reaches
		// no one once first is gone.
		assertEquals(Arrays.asList("2 onEncrypted [5, 0, 13, Eb, b]"), results);
	}

	private static SwipeListener listener(long id, List<String> results) {
		return proxy(SwipeListener.class, (p, method, args) -> {
			if (method.getName().equals("getListenerId"))
				return id;
			results.add(id + " " + method.getName() + " " + Arrays.asList(args));
			return null;
		});
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}
}
