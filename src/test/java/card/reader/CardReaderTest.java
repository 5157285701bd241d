/*
 * Tests the reader's frame parsing and a round trip through a simulated headset-jack reader.
 * Frames with a wrong trailer or XOR byte are refused, and a reply after a stray byte is still
 * found. After open(), commands come back decoded until the simulated device is pulled out.
 */
package card.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeoutException;

import stubs.reader.AudioReader;

/** The headset-jack modem the reader jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

	@Test
	public void framesWithABadEndOrChecksumAreRefused() {
		CardReader reader = new CardReader();
		// The first frame ends in 0xAB where 0xAA belongs; the second has the right trailer but
		// XOR byte 0, where its bytes XOR to 0x19.
		assertFalse(reader.parseResponse(new byte[] { (byte) 0xBB, 8, 0, (byte) 0xAB, 0x18 }, 5));
		assertFalse(reader.parseResponse(new byte[] { (byte) 0xBB, 8, 0, (byte) 0xAA, 0 }, 5));
		assertFalse(reader.parseDataFrame(new byte[] { (byte) 0xBB, 2, 5, 0x4E, (byte) 0xAA, 0 }, 6));
		// the XOR byte has not come yet
		assertFalse(reader.parseDataFrame(new byte[] { (byte) 0xBB, 3, 5, 0x10, 0x07, (byte) 0xAA, 0 }, 6));
	}

	@Test
	public void aStatusReplyAfterNoiseIsRead() {
		// The leading 0x11 is passed over; from 0xBB on the frame holds, since 0xBB^0x08^0x00^0xAA
		// is 0x19.
		assertTrue(new CardReader().parseResponse(new byte[] { 0x11, (byte) 0xBB, 8, 0, (byte) 0xAA, 0x19 }, 6));
	}

	/** A frame PlayThread plays is answered, and RecordThread decodes the answer. */
	@Test
	public void commandsComeBackAnsweredThroughTheMicrophone() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AudioReader device = AudioReader.plugIn(app);
		CardReader reader = CardReader.getInstance(app);
		reader.open();
		// Runs the work open() posted to the main looper before any command is sent.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			assertEquals(CardReader.toHex(device.csn.getBytes()), reader.sendCommand(new byte[] { 5 }, 1, 5000));
			assertEquals("00", reader.selectDirector(2));
			device.cancel = true;
			// With cancel set, the simulated reader answers status 05 where it otherwise answers
			// 00.
			assertEquals("05", reader.sendCommand(new byte[] { 8, 30, '1' }, 3, 5000));
			// pulled out, the reader no longer answers
			device.pullOut = true;
			assertThrows(TimeoutException.class, () -> reader.sendWithTimeout(new byte[] { 5 }, 1, 1000));
		} finally {
			reader.close();
		}
	}
}
