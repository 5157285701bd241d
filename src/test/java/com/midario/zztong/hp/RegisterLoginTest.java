/*
 * Checks which step a menu tap on Main leads to for each device status, and drives Register,
 * CardPin, SetZZTPwd, ModifyPassword and Login through their number keyboards and alerts. Before
 * the tap, the tests set server.status and server.password to choose the path. The helpers type
 * key strings, read the message of the last alert shown and count lit password dots. Screens
 * reached from Main are chained with next and await, and when a screen returns to Main its result
 * is passed back with receiveResult so that Main goes on to its next step.
 */
package com.midario.zztong.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.zztong.cmbc.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 4 to 7: the device status decides the step after a menu tap (register, set the password
 * again, log in), each driven through its screens.
 */
public class RegisterLoginTest extends AppTestBase {
	/**
	 * The array is indexed by digit value, so DIGITS[3] is the 3 key.
	 */
	private static final int[] DIGITS = { R.id.hpKbNum0, R.id.hpKbNum1, R.id.hpKbNum2, R.id.hpKbNum3, R.id.hpKbNum4,
			R.id.hpKbNum5, R.id.hpKbNum6, R.id.hpKbNum7, R.id.hpKbNum8, R.id.hpKbNum9 };
	private static final int[] DOTS = { R.id.pwdHolder1, R.id.pwdHolder2, R.id.pwdHolder3, R.id.pwdHolder4 };
	private static final String ID_NO = "11010519491231002X";

	/** Taps the keys on the screen's number keyboard: digits, "<" for delete, "=" for OK. */
	private static void keys(Activity screen, String keys) {
		// Any character other than '<' and '=' is taken as a digit, and one outside 0 to 9 gives
		// an index outside DIGITS and throws.
		for (char c : keys.toCharArray())
			screen.findViewById(c == '<' ? R.id.hpKbDelete : c == '=' ? R.id.hpKbOk : DIGITS[c - '0']).performClick();
	}

	/** The alert shown last (progress dialogs aside), or null. */
	private static AlertDialog shownAlert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks back from the newest dialog. ProgressDialog is an AlertDialog subclass, so it is
		// skipped here, or a busy spinner would be returned instead of the message.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** The message of the alert shown last. */
	private static String alert() {
		AlertDialog dialog = shownAlert();
		// With no alert this returns null, and a null message becomes the text null instead of
		// throwing.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** How many of the four password dots are lit. */
	private static int litDots(Activity screen) {
		int lit = 0;
		// A dot counts as lit when its drawable was created from R.drawable.mactive.
		for (int id : DOTS)
			if (shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.mactive)
				lit++;
		return lit;
	}

	/** A tap on the menu button with the reader connected; waits for the screen it starts. */
	private static Intent tap(Main main, int menuButton) throws InterruptedException {
		main.findViewById(menuButton).performClick();
		// peek leaves the intent queued, so next can still take it afterwards.
		waitFor("a screen is started", () -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).peekNextStartedActivity();
	}

	private static void fillRegister(Register register, String cardNo, String name, String idNo) {
		((EditText) register.findViewById(R.id.cardNoEditText)).setText(cardNo);
		((EditText) register.findViewById(R.id.userNameEditText)).setText(name);
		((EditText) register.findViewById(R.id.idNoEditText)).setText(idNo);
		register.findViewById(R.id.nextButton).performClick();
	}

	@Test
	public void registerChecksCardNumberBankNameIdNumberAndAgreement() {
		// Register is built on its own, with no Main or reader, so only its own checks run.
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		fillRegister(register, "6222021001234561", "张三", ID_NO);
		// All fields are valid but no bank is chosen, so the bank alert comes first.
		assertEquals(register.getString(R.string.hint_input_bank_type), alert());
		register.findViewById(R.id.bankType).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(register.getString(R.string.bank_icbc), ((TextView) register.findViewById(R.id.bankType)).getText().toString());

		String card = register.getString(R.string.input_right_card_no_tip);
		String name = register.getString(R.string.input_right_user_name_tip);
		String id = register.getString(R.string.input_right_id_no_tip);
		// Each case changes one field of the valid entry. The last case is valid in all three
		// fields and fails only because the agreement box is not yet ticked, which shows that
		// spaces in the card number and a lower-case x in the ID are accepted.
		String[][] cases = {
				// card number, name, ID number, the alert
				{ "", "张三", ID_NO, card },
				{ "6222021001234562", "张三", ID_NO, card }, // fails the Luhn check
				{ "622202100123454", "张三", ID_NO, card }, // passes it, but 15 digits
				{ "6222021001234561", "", ID_NO, name },
				{ "6222021001234561", "张三3", ID_NO, name },
				{ "6222021001234561", "张三", "11010519491231002", id }, // 17 digits
				{ "6222021001234561", "张三", "110105194912310021", id }, // wrong check digit
				{ "6222021001234561", "张三", "110105194902310026", id }, // 31 February
				{ "6222021001234561", "张三", "110105209912310029", id }, // born in 2099
				{ "6222 0210 0123 4561", "张三", "11010519491231002x", register.getString(R.string.input_agree) } };
		for (String[] c : cases) {
			fillRegister(register, c[0], c[1], c[2]);
			assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], alert());
			// A refused entry starts no screen.
			assertNull(shadowOf(register).getNextStartedActivity());
		}

		register.findViewById(R.id.agreeUserServiceCheckBox).performClick();
		fillRegister(register, "6222 0210 0123 4561", "张三", ID_NO);
		Intent pin = shadowOf(register).getNextStartedActivity();
		assertEquals(CardPin.class.getName(), pin.getComponent().getClassName());
		// The card number reaches CardPin with its spaces removed.
		assertEquals("6222021001234561", pin.getStringExtra("Register_Card_No_Key"));
	}

	/** A new device: Main opens Register, where a bank is picked and the agreement ticked. */
	private Register openRegister() throws Exception {
		main = openMain();
		reader = connectReader(main, R.id.ibTransfer);
		tap(main, R.id.ibTransfer);
		assertEquals("01", AppState.getInstance().get("SwiperStatus"));
		Register register = next(main, Register.class);
		register.findViewById(R.id.bankType).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		register.findViewById(R.id.agreeUserServiceCheckBox).performClick();
		return register;
	}

	@Test
	public void newDeviceRegistersItsCardAndPassword() throws Exception {
		Register register = openRegister();
		fillRegister(register, "6222021001234561", "张三", ID_NO);

		// The reader encrypts the card number, the PIN is typed on it, and the card is checked.
		CardPin cardPin = next(register, CardPin.class);
		// CardPin finishes once it has started the next screen, which is then taken with next.
		waitFor("the card is checked", () -> shadowOf(cardPin).peekNextStartedActivity() != null);
		assertTrue(cardPin.isFinishing());
		// The server is at 01 after the card check and reaches 00 only once the password is set
		// below.
		assertEquals("01", server.status);

		SetZZTPwd setPwd = next(cardPin, SetZZTPwd.class);
		TextView tips = setPwd.findViewById(R.id.tipsTextView);
		// Two digits and OK are refused; 34 then completes 1234, and the screen asks for it a
		// second time.
		keys(setPwd, "12=");
		assertEquals(setPwd.getString(R.string.input_4_zzt_pwd_tip), alert());
		keys(setPwd, "34=");
		assertEquals(setPwd.getString(R.string.set_pwd_again_tip), tips.getText().toString());
		// The second entry, 1235, differs from 1234, so the screen starts over: the first prompt
		// returns and no dots are lit.
		keys(setPwd, "1235=");
		assertEquals(setPwd.getString(R.string.input_error_reset_zzt_pwd_tip), alert());
		assertEquals(setPwd.getString(R.string.set_pwd_tip), tips.getText().toString());
		assertEquals(0, litDots(setPwd));
		keys(setPwd, "1234=1234=");
		waitFor("registered", () -> setPwd.getString(R.string.register_succes).equals(alert()));
		assertEquals("00", server.status);
		assertEquals("6222021001234561", server.accounts.values().iterator().next());
		assertNotNull("the holder's name is kept as sent", server.name);

		// Confirming the success alert closes SetZZTPwd and Register and leaves Main holding the
		// typed password and status 00.
		shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("back on Main", () -> setPwd.isFinishing() && register.isFinishing());
		assertFalse(main.isFinishing());
		assertEquals("1234", AppState.getInstance().get("CSNPWD"));
		assertEquals("00", AppState.getInstance().get("SwiperStatus"));
	}

	@Test
	public void readerRefusingTheEncryptionIsShownOnCardPin() throws Exception {
		Register register = openRegister();
		// cancelAt is set before the form is sent, so the reader refuses the card-number
		// encryption that CardPin asks for.
		reader.cancelAt = 0x06;
		fillRegister(register, "6222021001234561", "张三", ID_NO);
		CardPin cardPin = next(register, CardPin.class);
		waitFor("the alert", () -> cardPin.getString(R.string.warning_ency_failed).equals(alert()));
		shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("CardPin closes", cardPin::isFinishing);
	}

	@Test
	public void statusRpAsksForANewPassword() throws Exception {
		// With status RP the tap leads to ModifyPassword instead of Login.
		server.status = "RP";
		Main main = openMain();
		connectReader(main, R.id.ibAccounts);
		Intent started = tap(main, R.id.ibAccounts);
		ModifyPassword modify = next(main, ModifyPassword.class);
		EditText[] fields = modify.passwordFields;
		assertTrue(fields[0].isFocused());
		// The fifth digit does not enter the full first field, which stays 1234. In the new field
		// the delete turns 5679 into 5678, and the confirmation gets 5679, so the two differ.
		keys(modify, "12345=5679<8=5679=");
		assertEquals("1234", fields[0].getText().toString());
		assertEquals("5678", fields[1].getText().toString());
		assertEquals(modify.getString(R.string.alert_input_differentpdw), alert());

		// In each case one field is short or empty, and the alert names that field.
		String[][] cases = {
				// old, new, confirm, the alert
				{ "123", "5678", "5678", modify.getString(R.string.alert_input_oldpdw) },
				{ "1234", "", "5678", modify.getString(R.string.alert_input_newpdw) },
				{ "1234", "5678", "567", modify.getString(R.string.alert_input_confirmpdw) } };
		for (String[] c : cases) {
			for (int i = 0; i < 3; i++)
				fields[i].setText(c[i]);
			keys(modify, "=");
			assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], alert());
		}

		// The last case left the confirmation at 567, so one more 8 makes 5678, equal to the new
		// password, and the change goes through.
		keys(modify, "8=");
		waitFor("the password is changed",
				() -> modify.getString(R.string.modifyok).equals(String.valueOf(shadowOf(shownAlert()).getTitle())));
		assertEquals("00", server.status);
		assertNotNull(server.password);
		shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the screen closes", modify::isFinishing);
		assertEquals("00", AppState.getInstance().get("SwiperStatus"));
		// Main goes on with its checks: the new password is asked for at login.
		shadowOf(main).receiveResult(started, shadowOf(modify).getResultCode(), null);
		next(main, Login.class);
	}

	@Test
	public void loginThenThePendingMenuActionRuns() throws Exception {
		// Registered, but the server holds no password for the device: it refuses any.
		server.status = "00";
		// Without a password on the server, any login attempt is refused, as the alert below
		// shows.
		Main main = openMain();
		connectReader(main, R.id.ibPassword);
		Intent toLogin = tap(main, R.id.ibPassword);
		Login login = next(main, Login.class);

		keys(login, "123=");
		assertEquals(login.getString(R.string.input_4_zzt_pwd_tip), alert());
		// The refused 123 stays typed: the 4 makes four digits, the delete takes it off and the 5
		// puts one back, so 1235 is held with four dots lit.
		keys(login, "4<5");
		assertEquals(4, litDots(login));
		keys(login, "=");
		waitFor("the server's refusal", () -> "密码错误".equals(alert()));
		// After the server's refusal the entry is cleared, and Login stays open for another try.
		assertEquals(0, litDots(login));
		assertFalse(login.isFinishing());

		// With a password now on the server, the same 1235 is accepted and kept as CSNPWD.
		server.password = "set at registration";
		keys(login, "1235=");
		waitFor("logged in", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("1235", AppState.getInstance().get("CSNPWD"));

		shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, null);
		// ibPassword was the button tapped, so once Login's result comes back Main runs that
		// button's job, ModifyPassword.
		next(main, ModifyPassword.class);
	}

	@Test
	public void menuTapBeforeTheVersionCheckRunsOnceItPasses() throws Exception {
		Main main = openMain();
		// A logged-in device on a home screen whose version is still to be checked.
		String[][] state = { { "CSN", "B1201500000000000001" }, { "SwiperStatus", "00" }, { "CSNPWD", "1234" } };
		// AppState is filled by hand as after a login, with VerifyVersionOK still false, so the
		// tap comes before the version check has passed and QueryBills must open all the same.
		for (String[] entry : state)
			AppState.getInstance().put(entry[0], entry[1]);
		AppState.getInstance().put("SwiperOn", Boolean.TRUE);
		AppState.getInstance().put("VerifyVersionOK", Boolean.FALSE);
		tap(main, R.id.ibQueryBills);
		next(main, QueryBills.class);
	}
}
