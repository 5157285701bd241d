package com.midario.framework.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Keys;
import stubs.reader.AudioReader;

/** The headset-jack reader behind the swipe API. */
@RunWith(RobolectricTestRunner.class)
public class SwipeCardControllerTest {

	/** In the quick transfer's mode the reader gets the text's bytes, whatever its characters. */
	@Test
	public void quickTransferModeEncryptsTheText() {
		Context app = RuntimeEnvironment.getApplication();
		AudioReader.plugIn(app);
		SwipeCardController controller = new SwipeCardController(app);
		shadowOf(Looper.getMainLooper()).idle();
		try {
			assertTrue(controller.setTransType(TransType.SUPER_TRANS));
			assertEquals(Keys.encrypt("张三"), controller.encrypt("张三", "13", null));
		} finally {
			controller.close();
		}
	}
}
