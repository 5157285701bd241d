/*
 * Runs the jobs open to a registered, logged-in device against the local PaymentServer and the
 * installed Bluetooth reader: balance enquiry, the account list, bill paging, help pages, the card
 * wallet, the back-key exit guard and the loss of the reader. Most tests start with logIn from the
 * base class, which sets the server's status, password and first account, and then follow the
 * screens each menu button starts, using await and next. PaymentConfig.environment.signedMode and
 * GatewayUrl.url are statics that outlive a test, so the tests that change them restore them in
 * finally blocks.
 */
package com.midario.zztong.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.BaseActivity;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.BankType;
import com.midario.zztong.hp.config.GatewayUrl;
import com.midario.zztong.hp.config.PaymentConfig;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.reader.BluetoothReader;

/** Jobs 10 to 14, run from Main with the Bluetooth reader stand-in and a logged-in device. */
public class LoggedInJobsTest extends AppTestBase {

	@Test
	public void balanceIsShownAndQueriedAgainThroughTheGateway() throws Exception {
		// The first query goes through VPOS to BalanceEnquiry, and the card line shows the
		// reader's card 6222021001234561 with only its first six and last four digits left.
		logIn(R.id.ibBalanceEnquiry);
		BalanceEnquiry result = await(await(main, VPOS.class), BalanceEnquiry.class);
		assertEquals("10000.00", text(result, R.id.balanceTextView));
		assertEquals("6222 02** **** 4561", text(result, R.id.cardNoTextView));

		// Query again, in signed mode: the reader MACs the message and the gateway answers with
		// the balance alone; VPOS then shows the plain card number only a quick-transfer-mode
		// swipe gives, so none here.
		server.balances.put(reader.card, 12345L);
		// signedMode is shared with later tests, so each change sits in a try whose finally turns
		// it off again.
		PaymentConfig.environment.signedMode = true;
		try {
			result.findViewById(R.id.queryButton).performClick();
			assertTrue(result.isFinishing());
			result = await(await(result, VPOS.class), BalanceEnquiry.class);
		} finally {
			PaymentConfig.environment.signedMode = false;
		}
		// The server holds the balance in cents, so the 12345 set above shows as 123.45.
		assertEquals("123.45", text(result, R.id.balanceTextView));
		assertEquals("", text(result, R.id.cardNoTextView));

		// A card the gateway refuses: VPOS closes after the toast, with no balance screen.
		reader.card = "6222021001234562";
		// The card set above differs from the registered one only in its last digit, which makes
		// it fail the Luhn check.
		PaymentConfig.environment.signedMode = true;
		try {
			result.findViewById(R.id.queryButton).performClick();
			VPOS vpos = await(result, VPOS.class);
			waitFor("VPOS closes", vpos::isFinishing);
			// No screen follows VPOS, so no BalanceEnquiry is built for the refused card.
			assertNull(shadowOf(vpos).getNextStartedActivity());
		} finally {
			PaymentConfig.environment.signedMode = false;
		}
	}

	@Test
	public void accountsAreListedDeletedAndAdded() throws Exception {
		logIn(R.id.ibAccounts);
		// With A1 from logIn and A2 added here, the list is at the maxAccounts limit of 2, so the
		// add button stays hidden until a row is gone.
		server.accounts.put("A2", "6225880000000001");
		server.maxAccounts = 2;
		Accounts accounts = await(main, Accounts.class);
		ListView list = accounts.findViewById(R.id.lvAccounts);
		waitFor("the list", () -> list.getChildCount() == 2);
		// The logos follow the card prefixes: A1's 622202 card shows the ICBC logo and A2's 622588
		// card shows the CMB one.
		assertEquals(R.drawable.bank_icbc, logo(list.getChildAt(0)));
		assertEquals(R.drawable.bank_cmb, logo(list.getChildAt(1)));
		View add = accounts.findViewById(R.id.btnAddAccount);
		assertEquals(View.GONE, add.getVisibility());

		// A row swiped right shows its delete button, the first row too.
		View row = null;
		for (int r = 0; r < 2; r++) {
			row = list.getChildAt(r);
			// Each row gets a down at x 10, a move to 60 and an up at 60, a 50-pixel drag to the
			// right; obtain takes the action first, then x and y.
			for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
					{ MotionEvent.ACTION_UP, 60 } })
				row.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 10, 0));
			assertEquals(View.VISIBLE, row.findViewById(R.id.llDelete).getVisibility());
		}
		// After the loop, row is the second row, so A2 is deleted and A1 stays on the server.
		row.findViewById(R.id.btnDelete).performClick();
		waitFor("the row is deleted", () -> list.getAdapter().getCount() == 1);
		assertEquals("[A1]", server.accounts.keySet().toString());
		assertEquals(View.VISIBLE, add.getVisibility());

		add.performClick();
		AddAccount form = next(accounts, AddAccount.class);
		EditText cardNo = form.findViewById(R.id.etCardNo);
		// Leaving out the last digit and doubling every second digit from the right, the others
		// add up to 14 (the 1 gives 2, the leading 6 gives 12, counted as 3, plus the 7 and the
		// 2). A last 7 makes 21 and is refused, while a last 6 makes 20, a multiple of 10.
		cardNo.setText("6217 0000 0000 0007");
		form.findViewById(R.id.btnAdd).performClick();
		assertEquals(form.getString(R.string.input_right_card_no_tip), alertMessage());
		cardNo.setText("6217 0000 0000 0006");
		form.findViewById(R.id.btnAdd).performClick();
		assertEquals(form.getString(R.string.hint_input_bank_type), alertMessage());
		form.findViewById(R.id.bankType).performClick();
		// The bank is picked by its position in BankType, and CCB's logo is the one checked on the
		// new list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BankType.CCB.ordinal());
		form.findViewById(R.id.btnAdd).performClick();

		// The card's PIN on the reader, then zztAddAccount.do and the list again.
		CardPin pin = next(form, CardPin.class);
		assertEquals(pin.getString(R.string.addaccount_title), text(pin, R.id.tvCardPinTitle));
		Accounts again = await(pin, Accounts.class);
		// All three screens of the add flow finish and a fresh Accounts is started, so the rows
		// are read from again and not from accounts.
		assertTrue(accounts.isFinishing() && form.isFinishing() && pin.isFinishing());
		ListView newList = again.findViewById(R.id.lvAccounts);
		waitFor("the new list", () -> newList.getChildCount() == 2);
		assertEquals(R.drawable.bank_ccb, logo(newList.getChildAt(1)));
		// The server holds the card number without the spaces typed into the form.
		assertTrue(server.accounts.containsValue("6217000000000006"));
	}

	@Test
	public void billsArePagedWithinTheChosenDates() throws Exception {
		// Stands for six transfers made today, the last one failed.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		for (int i = 1; i <= 6; i++) {
			Map<String, Object> bill = new LinkedHashMap<String, Object>();
			bill.put("transTime", today + "00000" + i);
			if (i < 6)
				bill.put("transSN", "00000000000" + i);
			bill.put("transStatus", i < 6 ? "交易成功" : "交易失败");
			bill.put("cardNoIn", "622588******0001");
			bill.put("cardNoOut", "622202******4561");
			bill.put("amount", 1000L);
			bill.put("fee", 200L);
			bill.put("total", 1200L);
			bill.put("resultCode", i < 6 ? 1 : 0);
			server.bills.add(bill);
		}
		logIn(R.id.ibQueryBills);
		QueryBills bills = await(main, QueryBills.class);
		bills.findViewById(R.id.queryButton).performClick();
		// Six bills come back as two pages: page 1 holds five and page 2 the one left, and the
		// previous-page button is off on page 1.
		waitFor("page 1", () -> "第1页  共2页".equals(text(bills, R.id.tvPageInfo)));
		assertEquals(5, bills.billAdapter.getCount());
		// Each bill's amount is 1000, so 50.00 equals five amounts read as cents (5 × 1000 =
		// 5000), the five with resultCode 1, while the count takes in all six.
		assertEquals("合计金额：50.00 元", text(bills, R.id.tvAmounts));
		assertEquals("交易笔数：6 笔", text(bills, R.id.tvItems));
		assertFalse(bills.findViewById(R.id.btnLast).isEnabled());
		// The failed one, first, has no batch number: its row hides the line, shown again when
		// the row is reused for the next bill.
		View row = bills.billAdapter.getView(0, null, null);
		assertEquals(View.GONE, row.findViewById(R.id.trTransSn).getVisibility());
		row = bills.billAdapter.getView(1, row, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.trTransSn).getVisibility());
		// Each step is a button and the page it must lead to: next to 2, previous to 1, end to 2,
		// first to 1; the next button is enabled only on page 1.
		int[][] paging = { { R.id.btnNext, 2 }, { R.id.btnLast, 1 }, { R.id.btnEnd, 2 }, { R.id.btnIndex, 1 } };
		for (int[] step : paging) {
			bills.findViewById(step[0]).performClick();
			waitFor("page " + step[1], () -> ("第" + step[1] + "页  共2页").equals(text(bills, R.id.tvPageInfo)));
			assertEquals(step[1] == 1 ? 5 : 1, bills.billAdapter.getCount());
			assertEquals(step[1] == 1, bills.findViewById(R.id.btnNext).isEnabled());
		}

		// An end before the start is refused; a range without bills says so.
		pickDate(bills, R.id.endDateRow, -1);
		// The end row now holds yesterday, which is before the start, so the query is refused with
		// the date tip.
		bills.findViewById(R.id.queryButton).performClick();
		assertEquals(bills.getString(R.string.select_date_tip), alertMessage());
		// With the start ten days back, the range ends yesterday, before all six bills made today,
		// so the server finds none.
		pickDate(bills, R.id.startDateRow, -10);
		bills.findViewById(R.id.queryButton).performClick();
		waitFor("the empty range", () -> bills.getString(R.string.no_data).equals(alertMessage()));
		assertEquals(0, bills.billAdapter.getCount());
	}

	@Test
	public void helpAndServiceAgreementOpenInShowHtml() throws Exception {
		// Help needs neither a reader nor a login.
		main = openMain();
		main.findViewById(R.id.ibHelp).performClick();
		ShowHtml help = next(main, ShowHtml.class);
		assertPage(help, main.getString(R.string.helpinfo), "http://www.paydocs.example/web/zzt/Useinfo.html");
		help.findViewById(R.id.goBackButton).performClick();
		assertTrue(help.isFinishing());

		// A new device is sent to Register, whose agreement button opens the agreement.
		connectReader(main, R.id.ibTransfer);
		// No status is set on the server here, and the tap leads to Register as it does for a new
		// device.
		main.findViewById(R.id.ibTransfer).performClick();
		Register register = await(main, Register.class);
		register.findViewById(R.id.userServiceButton).performClick();
		assertPage(next(register, ShowHtml.class), "账账通服务协议",
				"http://www.payservice.example/web/ServiceAgreements.html");
	}

	@Test
	public void cardWalletListsAndDeletesCardsThroughTheGateway() throws Exception {
		// Stands for cards the gateway saved from earlier quick transfers.
		server.gateway.wallet.add("6225880000000001");
		server.gateway.wallet.add("6217000000000006");
		// The reader is switched to its new type before logIn connects it.
		BluetoothReader.install().useNewType();
		logIn(R.id.ibSuperTransfer);
		Transfer transfer = await(main, Transfer.class);
		transfer.findViewById(R.id.transferCaptionButton).performClick();
		assertPage(next(transfer, ShowHtml.class), transfer.getString(R.string.transferinfo),
				"http://www.transfer-help.example/web/newzzt/kuaisuzz.html");

		transfer.findViewById(R.id.cardManagerButton).performClick();
		CardPackManagerActivity wallet = next(transfer, CardPackManagerActivity.class);
		ListView list = wallet.findViewById(R.id.lvAccount);
		waitFor("the wallet", () -> list.getChildCount() == 2);
		assertEquals("6225 8800 0000 0001", ((TextView) list.getChildAt(0).findViewById(R.id.carNumber)).getText().toString());
		// The counts are ten less the cards held: 8 with two cards, and 9 after one is deleted.
		assertEquals(wallet.getString(R.string.tips_left_card, 8), text(wallet, R.id.siExplain));
		wallet.findViewById(R.id.btnTips).performClick();
		assertEquals(wallet.getString(R.string.tips_card_manager, 10, 5), alertMessage());

		// Edit mode shows each card's delete button.
		wallet.findViewById(R.id.btnRightFunc).performClick();
		// idle lets the work posted by the edit-mode button run before the delete button is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		View delete = list.getChildAt(0).findViewById(R.id.llDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		waitFor("the card is deleted", () -> list.getAdapter().getCount() == 1);
		assertEquals("[6217000000000006]", server.gateway.wallet.toString());
		assertEquals(wallet.getString(R.string.notify_delete_card_success), ShadowToast.getTextOfLatestToast());
		assertEquals(wallet.getString(R.string.tips_left_card, 9), text(wallet, R.id.siExplain));

		// A delete the reader refuses to MAC shows the error; past it, the card can still be deleted.
		reader.cancelAt = 0x06;
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		waitFor("the error", () -> wallet.getString(R.string.warning_ency_failed).equals(alertMessage()));
		// Only the alert is dismissed; the card the reader refused is still listed, as the next
		// delete and the count of 0 show.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		waitFor("the last card is deleted", () -> list.getAdapter().getCount() == 0);

		// A listing that fails shows the error, and its OK closes the wallet.
		String gateway = GatewayUrl.url;
		// Port 0 takes a free local port, and the socket closes when the try ends, so the gateway
		// URL points at a port with no listener and the listing fails with a ConnectException.
		try (ServerSocket closed = new ServerSocket(0)) {
			GatewayUrl.url = "http://localhost:" + closed.getLocalPort() + "/gateway";
		}
		try {
			transfer.findViewById(R.id.cardManagerButton).performClick();
			CardPackManagerActivity failed = next(transfer, CardPackManagerActivity.class);
			waitFor("the error", () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
					.contains("ConnectException"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("the wallet closes", failed::isFinishing);
		} finally {
			// Later tests need the real gateway URL, even when an assertion above fails.
			GatewayUrl.url = gateway;
		}
	}

	@Test
	public void backOnceWarnsAndTwiceWithinThreeSecondsExits() throws Exception {
		// exitPending is a static of BaseActivity that the base class resets to false before each
		// test; it is read here through reflection.
		Field pending = BaseActivity.class.getDeclaredField("exitPending");
		pending.setAccessible(true);
		main = openMain();
		assertFalse("other keys go on to the system",
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再点一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A second press now would end the process (System.exit), so the test stops short of it.
		assertTrue(pending.getBoolean(null));
		// 3.1 s is past the three-second window, leaving 100 ms for the flag to be cleared.
		Thread.sleep(3100);
		assertFalse("3 s later one press is needed again", pending.getBoolean(null));
	}

	@Test
	public void swiperOffDropsTheDevice() throws Exception {
		assertLosingTheReader(new Intent("swiper_off"));
	}

	@Test
	public void bluetoothOffDropsTheDevice() throws Exception {
		assertLosingTheReader(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF));
	}

	@Test
	public void unpluggingTheReaderDropsTheDevice() throws Exception {
		assertLosingTheReader(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}

	@Test
	public void aSecondHomeScreenLeavingKeepsTheFirstListening() throws Exception {
		main = openMain();
		// Only the first Main is left alive. CSN going back to null shows that it still handles
		// swiper_off after the second one is destroyed.
		Robolectric.buildActivity(Main.class).setup().destroy();
		AppState.getInstance().put("CSN", "B1201500000000000001");
		main.sendBroadcast(new Intent("swiper_off"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AppState.getInstance().get("CSN"));
	}

	/** With a logged-in device and a screen over Main, the broadcast clears the device state. */
	private void assertLosingTheReader(Intent broadcast) throws Exception {
		// QueryBills serves only as a screen on top of Main: the broadcast must close it while
		// Main stays open.
		logIn(R.id.ibQueryBills);
		QueryBills screen = await(main, QueryBills.class);
		main.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.toast_device_disconnect), ShadowToast.getTextOfLatestToast());
		// These three keys are the device state that logIn built up, and each one must be gone.
		for (String key : new String[] { "CSN", "CSNPWD", "SwiperStatus" })
			assertEquals(key, null, AppState.getInstance().get(key));
		assertFalse(main.isSwiperOn());
		assertTrue(screen.isFinishing());
		assertFalse(main.isFinishing());
	}

	private static void assertPage(ShowHtml page, String title, String url) {
		assertEquals(title, text(page, R.id.navigationBarTitleTextView));
		// The shadow keeps the last URL handed to the WebView, so the page is checked without
		// loading it.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.userServiceWebView)).getLastLoadedUrl());
	}

	/** The date dialog of a date row, set to today plus days and confirmed. */
	private static void pickDate(QueryBills bills, int row, int days) {
		bills.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar day = Calendar.getInstance();
		// A negative count moves back across month and year ends, so -10 near the start of a month
		// still gives a real date.
		day.add(Calendar.DATE, days);
		((DatePicker) shadowOf(dialog).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DATE));
		// The positive button confirms the date, and idle runs the work the click posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int logo(View row) {
		// Returns the resource id the logo drawable was created from, so it can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) row.findViewById(R.id.ivAccountLogo)).getDrawable()).getCreatedFromResId();
	}

	private static String alertMessage() {
		// The looper runs first so that an alert posted to it is shown before the latest one is
		// read; with no alert at all, this throws on the null dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
