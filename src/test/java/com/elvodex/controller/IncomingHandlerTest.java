/*
 * Feeds reply frames as hex text straight into the controller's stateHandler and records every
 * listener call, with the listener replaced by a proxy. frame() appends the XOR byte, and
 * receive() clears the record, delivers one message and returns the calls in order. Each assertion
 * pairs one frame with the callbacks it must produce.
 */
package com.elvodex.controller;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvodex.listener.CardEventListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply frames IncomingHandler hands to the listener, each by its kind. */
@RunWith(RobolectricTestRunner.class)
public class IncomingHandlerTest {
	private final List<String> calls = new ArrayList<String>();
	private final SwipeCardController controller = new SwipeCardController(
			(CardEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { CardEventListener.class }, (proxy, method, args) -> {
						// Methods with no arguments are logged with an empty string, hence the
						// trailing space in "onSwiperOff "; maps go through TreeMap so their keys
						// print in sorted order.
						Object arg = args == null ? "" : args[0];
						calls.add(method.getName() + " " + (arg instanceof Map ? new TreeMap<Object, Object>((Map<?, ?>) arg) : arg));
						return null;
					}), new Handler(Looper.getMainLooper()));

	@Test
	public void eachFrameReachesItsCallback() {
		String csn = frame("bb160500" + "4231323031353030303030303030303030303031" + "aa");
		// The first ten bytes alone make no call; once the rest arrives, the joined frame is
		// reported whole, XOR byte included.
		assertEquals("[]", receive(csn.substring(0, 20)));
		assertEquals("[onSerialNumber " + csn + "]", receive(csn.substring(20)));
		assertEquals("[onSwipeStatusCode 00, onTransModeSet b1]", receive(frame("bbb100aa")));
		assertEquals("[onSwipeStatusCode 00, onAmountConfirmed 00]", receive(frame("bb0800aa")));
		assertEquals("[onSwipeStatusCode 05]", receive(frame("bb0805aa")));
		assertEquals("[onSwipeStatusCode 00, onSwipeStateChanged {cmd=09, swipeState=00}]", receive(frame("bb0900aa")));
		assertEquals("[onSwiperOff ]", receive(frame("bb2100aa")));
		assertEquals("[onSwipeStateChanged {cardNum=12, cmd=0c, swipeState=00, track2=abcd}]",
				receive(frame("bb0a0c00070231320402abcdaa")));
		assertEquals("[onPinInput {account=1122, cmd=0a, pin=3344, swipeState=00}]",
				receive(frame("bb0a0a000102112202023344aa")));
		assertEquals("[onEncryptedData a1b2c3]", receive(frame("bb0406a1b2c3aa")));
		assertEquals("[onRegisterPassword a1b2]", receive(frame("bb0307a1b2aa")));
		// A PIN reply with its MAC, d7c8bb17: DES CBC-MAC of the body keyed by the request's factor
		controller.inputCardPin(30, "2024010112000080");
		assertEquals("[onRegisterPassword 0102030405060708090a]", receive(frame("bba560cf482185db38c675e0b2a94d613847")));
		// Same body with the MAC's last byte changed: the PIN reply is still reported, but with
		// null data.
		assertEquals("[onRegisterPassword null]", receive(frame("bbcd4891edef14cdf84c5cf7ac6f54e4f0c1")));
		// A frame whose XOR byte is wrong makes no call at all, not even a status code.
		assertEquals("[]", receive("bb0307a1b2aa00"));
	}

	private String receive(String hex) {
		calls.clear();
		Message message = Message.obtain();
		message.what = 12;
		message.obj = hex;
		// Called directly, not sent through the looper, so every callback has run before receive
		// returns.
		controller.stateHandler.handleMessage(message);
		return calls.toString();
	}

	/** The frame with its XOR byte. */
	private static String frame(String hex) {
		int x = 0;
		for (int i = 0; i < hex.length(); i += 2)
			x ^= Integer.parseInt(hex.substring(i, i + 2), 16);
		return hex + String.format("%02x", x);
	}
}
