/*
 * Tests SwipeProtocol.checkFrame on hex frames, and that getPayloadHex then gives the bytes
 * between the command byte and the trailer.
 */
package com.elvodex.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reply frame counts only when its head, length, trailer and XOR byte all hold. */
@RunWith(RobolectricTestRunner.class)
public class SwipeProtocolTest {

	@Test
	public void checkFrameTakesOnlyWholeFrames() {
		// The XOR of every byte before it, bb^04^06^a1^b2^c3^aa, is c3, so only c3 passes.
		assertTrue(check("bb0406a1b2c3aa" + "c3"));
		assertEquals("a1b2c3", SwipeProtocol.getPayloadHex());
		assertFalse(check("bb0406a1b2c3aa" + "c2"));
		// c2 is the right XOR for this text, so the trailer ab alone makes it fail.
		assertFalse(check("bb0406a1b2c3ab" + "c2"));
		// Here c2 is the right XOR byte, so only the length 05 fails: one more than the four bytes
		// from 06 to c3.
		assertFalse(check("bb0506a1b2c3aa" + "c2"));
		assertTrue(check("bb0800aa" + "19"));
		assertEquals("00", SwipeProtocol.getPayloadHex());
		assertTrue(check("bb0805aa" + "1c"));
		assertEquals("05", SwipeProtocol.getPayloadHex());
		assertFalse(check("bb0800aa" + "18"));
		assertFalse(check("bb0800ab" + "18"));
	}

	@Test
	public void cutOrHeadlessFramesAreRefused() {
		assertFalse(check("bb0406a1b2c3aa"));
		assertFalse(check("0102030405060708"));
		assertFalse(check("01020304"));
		assertFalse(SwipeProtocol.checkFrame(new byte[0]));
	}

	private static boolean check(String hex) {
		return SwipeProtocol.checkFrame(SwipeProtocol.hexStringToBytes(hex));
	}
}
