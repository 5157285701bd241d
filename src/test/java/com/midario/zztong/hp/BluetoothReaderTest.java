/*
 * Drives the Bluetooth path from a transfer tap on Main to a connected reader. The negative button
 * of the dialog Main shows with no reader leads to the device list. A scan is tried first with no
 * reader installed and then with one, and the picked entry's result is handed back to Main, which
 * reads the reader's CSN into AppState. The steps repeat connectReader from the base class so that
 * each stage can be checked on the way.
 */
package com.midario.zztong.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.midario.framework.AppState;
import com.midario.zztong.cmbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.reader.BluetoothReader;

/** Job 3: a reader picked from the Bluetooth device list is opened and its CSN read. */
public class BluetoothReaderTest extends AppTestBase {

	@Test
	public void pickedReaderIsOpenedAndItsCsnRead() throws Exception {
		Main main = openMain();
		main.findViewById(R.id.ibTransfer).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(main).getNextStartedActivity();
		BTDeviceListActivity list = Robolectric.buildActivity(BTDeviceListActivity.class, pick).setup().get();

		View scan = list.findViewById(R.id.button_scan);
		scan.performClick();
		// Before the reader is installed, the scan only shows the toast asking for Bluetooth to be
		// turned on.
		assertEquals(list.getString(R.string.please_open_bluetooth), ShadowToast.getTextOfLatestToast());

		BluetoothReader reader = BluetoothReader.install();
		scan.performClick();
		ListView found = list.findViewById(R.id.new_devices);
		waitFor("the reader is found", () -> found.getCount() > 0 && found.getChildCount() > 0);
		assertEquals(BluetoothReader.NAME + "\n" + BluetoothReader.ADDRESS, found.getItemAtPosition(0));
		shadowOf(found).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		waitFor("the CSN is read", () -> reader.csn.equals(AppState.getInstance().get("CSN")));
		assertTrue(main.isSwiperOn());
	}
}
