package com.midario.framework.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.reader.BluetoothReader;

/** The Bluetooth reader's calls, each blocking until the reader answers or drops the link. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSwiperTest {
	private final BluetoothSwiper swiper = new BluetoothSwiper(RuntimeEnvironment.getApplication(),
			BluetoothReader.ADDRESS);

	/** The reader drops the link (status 21) while a call waits: no result, not an earlier call's. */
	@Test
	public void aDisconnectGivesNoEarlierResult() throws Exception {
		// Marked up with no link, so the commands go nowhere and the answers are the test's.
		swiper.connected = true;
		// Earlier calls: the amount confirmed, a card's PIN read, the PIN typed after a swipe.
		swiper.onAmountConfirmed("00");
		swiper.onRegisterPassword("0102030405060708");
		HashMap<String, String> pin = new HashMap<String, String>();
		pin.put("cmd", "0a");
		swiper.onPinInput(pin);

		assertEquals(ResultCode.ERROR, disconnectDuring(() -> swiper.confirmAmount("10000", 30)));
		assertEquals(SwipeStatus.SWIPE_ERROR, disconnectDuring(() -> swiper.readCardNumber(null, 30)).status);
		assertNull(disconnectDuring(() -> swiper.encrypt("6225880000000001", "13", null)));
	}

	private <T> T disconnectDuring(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		while (!task.isDone()) {
			swiper.onSwipeStatusCode("21");
			Thread.sleep(20);
		}
		return task.get();
	}
}
