/*
 * Builds Main directly, with the version check marked done so Welcome is skipped, then taps
 * Transfer with no reader connected. This asks for a reader type, and the test picks voice. With
 * the audio reader plugged into the headset jack, the CSN is read into AppState and SwiperOn is
 * set; with nothing plugged in, a toast asks for the headset and SwiperOn stays unset.
 */
package com.midario.zztong.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.midario.framework.AppState;
import com.midario.zztong.cmbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.reader.AudioReader;

/** Job 2: a menu tap with no reader asks for one; voice opens the reader in the headset jack. */
public class VoiceReaderTest extends AppTestBase {

	private Main tapTransferAndChooseVoice() {
		// Lets Main act on taps without going through Welcome.
		AppState.getInstance().put("VerifyVersionOK", Boolean.TRUE);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.ibTransfer).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.inputswiper), shadowOf(dialog).getMessage().toString());
		// The positive button picks voice, where the negative one picks Bluetooth.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void voiceReadsTheCsnOfTheReaderInTheJack() throws Exception {
		AudioReader reader = AudioReader.plugIn(RuntimeEnvironment.getApplication());
		tapTransferAndChooseVoice();
		waitFor("the reader's CSN", () -> reader.csn.equals(AppState.getInstance().get("CSN")));
		assertEquals(Boolean.TRUE, AppState.getInstance().get("SwiperOn"));
	}

	@Test
	public void voiceWithNoHeadsetAsksToInsertIt() {
		Main main = tapTransferAndChooseVoice();
		assertEquals(main.getString(R.string.toast_insert_voice), ShadowToast.getTextOfLatestToast());
		// Null, since nothing was opened.
		assertNull(AppState.getInstance().get("SwiperOn"));
	}
}
