package com.midario.zztong.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midario.framework.ui.HPSignatureView;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.ui.PWDScreen2;
import com.midario.zztong.hp.ui.SwiperCardView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.reader.BluetoothReader;

/** Jobs 8 and 9: transfers with the Bluetooth reader, the bill and the signature. */
public class TransferTest extends AppTestBase {
	/**
	 * Registered on the server as account A2. Transfer shows it grouped by four, the bill masks
	 * its middle digits, and the quick-transfer fee dialog shows it as it is.
	 */
	private static final String PAYEE = "6225880000000001";

	/** Transfer as Main opens it, its accounts loaded and the payee picked through Accounts. */
	private Transfer transferToPayee() throws Exception {
		// Needs main from logIn and a menu tap that has started Transfer.
		Transfer transfer = await(main, Transfer.class);
		TextView cardNo = transfer.findViewById(R.id.cardNoTextView);
		// The accounts load off the main thread, and the card text stays empty until they do. The
		// first card shown is the reader's card, A1, in groups of four.
		waitFor("the accounts load", () -> cardNo.getText().length() > 0);
		assertEquals("6222 0210 0123 4561", cardNo.getText().toString());
		transfer.findViewById(R.id.changeAccountView).performClick();
		// Peeked, not taken, so the same intent can be paired with the result below; next then
		// consumes it.
		Intent pick = shadowOf(transfer).peekNextStartedActivity();
		Accounts accounts = next(transfer, Accounts.class);
		ListView list = accounts.findViewById(R.id.lvAccounts);
		// A1 and A2, so the caller must have put A2 before calling.
		assertEquals(2, list.getCount());
		// Row 1 is the second account, which the assertion below shows to be the payee.
		shadowOf(list).performItemClick(1);
		// Robolectric does not pass results between activities, so Accounts' result is delivered
		// to Transfer here.
		shadowOf(transfer).receiveResult(pick, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
		assertEquals("6225 8800 0000 0001", cardNo.getText().toString());
		return transfer;
	}

	/** Types the amount, agrees and taps "swipe". */
	private static void swipe(Transfer transfer, String amount) {
		((EditText) transfer.findViewById(R.id.transferAmountEditText)).setText(amount);
		// A click toggles the box, so it is clicked once on each fresh Transfer.
		transfer.findViewById(R.id.agreeTransferCaptionCheckBox).performClick();
		transfer.findViewById(R.id.swipeButton).performClick();
	}

	@Test
	public void transferWithBillAndSignature() throws Exception {
		// Connects the reader through this button and logs in, leaving Transfer starting.
		logIn(R.id.ibTransfer);
		// Put after logIn and before transferToPayee, which expects the payee as a second account.
		server.accounts.put("A2", PAYEE);
		// An old-type reader can't do the quick transfer.
		main.findViewById(R.id.ibSuperTransfer).performClick();
		assertEquals(main.getString(R.string.warning_new_swiper_only),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Transfer transfer = transferToPayee();
		// With fee type 1, 2000.00 gives a fee of 2.00 and a total of 2002.00, as asserted below.
		transfer.findViewById(R.id.btnFeeType1).performClick();
		swipe(transfer, "2000.00");
		TransferConfirm confirm = await(transfer, TransferConfirm.class);
		assertEquals("6225 8800 0000 0001", text(confirm, R.id.cardNoInTextView));
		assertEquals("2000.00", text(confirm, R.id.amountTextView));
		assertEquals("2.00", text(confirm, R.id.feeTextView));
		assertEquals("2002.00", text(confirm, R.id.totalTextView));
		assertEquals(confirm.getString(R.string.feetype1), text(confirm, R.id.tvTransferFeeType));
		confirm.findViewById(R.id.okButton).performClick();
		// VPOS runs the reader steps, then opens the bill.
		VPOS vpos = await(confirm, VPOS.class);
		TransResult result = await(vpos, TransResult.class);
		// The total confirmed on the reader, the swipe, then the PIN typed on it.
		assertEquals(Arrays.asList(0x08, 0x0C, 0x0D), last(reader.commands, 3));
		assertEquals(result.getString(R.string.deal_success), text(result, R.id.tvDealResult));
		assertEquals(result.getString(R.string.transfer), text(result, R.id.transType));
		assertEquals("622588******0001", text(result, R.id.cardNoIn));
		assertEquals("622202******4561", text(result, R.id.cardNoOut));
		assertEquals("2000.00", text(result, R.id.amount));
		assertEquals("2.00", text(result, R.id.fee));
		assertEquals("2002.00", text(result, R.id.total));
		// The balance is in cents: 1000000 minus the total of 2002.00, which is 200200 cents,
		// leaves 799800.
		assertEquals(Long.valueOf(1000000 - 200200), server.balances.get(reader.card));

		// Saving with no signature asks first; "cancel" uploads nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// No signature has been drawn yet, so saving asks first.
		result.findViewById(R.id.btn_save).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(result.getString(R.string.no_signature_tips), shadowOf(ask).getMessage().toString());
		// The negative button cancels, so nothing reaches server.signatures.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The pad: saving it empty is refused; drawn, cleared and drawn again, it is saved.
		result.findViewById(R.id.iv_signature).performClick();
		// Kept so the pad's result can be delivered back to the bill.
		Intent sign = shadowOf(result).peekNextStartedActivity();
		SignatureActivity pad = next(result, SignatureActivity.class);
		pad.findViewById(R.id.btn_save).performClick();
		// An empty pad answers RESULT_CANCELED. Once that is delivered, the bill still shows its
		// hint.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
		shadowOf(result).receiveResult(sign, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		assertEquals(View.VISIBLE, result.findViewById(R.id.tv_signature_hints).getVisibility());

		result.findViewById(R.id.iv_signature).performClick();
		sign = shadowOf(result).peekNextStartedActivity();
		pad = next(result, SignatureActivity.class);
		HPSignatureView view = pad.findViewById(R.id.hpSigView);
		// One stroke is enough to hide the pad's hint.
		draw(view);
		assertEquals(View.GONE, pad.findViewById(R.id.tv_hints).getVisibility());
		pad.findViewById(R.id.btn_clear).performClick();
		// Clearing empties the view and brings the hint back.
		assertTrue(view.isEmpty());
		assertEquals(View.VISIBLE, pad.findViewById(R.id.tv_hints).getVisibility());
		draw(view);
		pad.findViewById(R.id.btn_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
		shadowOf(result).receiveResult(sign, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		// A drawn signature delivered with RESULT_OK hides the bill's hint.
		assertEquals(View.GONE, result.findViewById(R.id.tv_signature_hints).getVisibility());

		// A second of looper time passes before this save tap, as it did before the first one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		result.findViewById(R.id.btn_save).performClick();
		// The upload is only seen through the success toast, so the test waits for it.
		waitFor("the signature is uploaded", () -> result.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.signatures.size());
		// The way back shows once the signature is saved.
		assertEquals(View.VISIBLE, result.findViewById(R.id.goBackButton).getVisibility());
	}

	@Test
	public void quickTransferAsksForTheRealNameOnce() throws Exception {
		// The reader is made the new type before logIn connects it, because the quick transfer
		// refuses the default type.
		BluetoothReader.install().useNewType();
		logIn(R.id.ibSuperTransfer);
		server.accounts.put("A2", PAYEE);
		Transfer transfer = transferToPayee();
		assertEquals(transfer.getString(R.string.super_transfer), text(transfer, R.id.tvTitle));
		transfer.findViewById(R.id.cardManagerButton).performClick();
		// Taken here so that this start is not mistaken for the VPOS that await expects next.
		assertEquals(CardPackManagerActivity.class.getName(),
				shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());

		// In this mode there is no TransferConfirm; the fee is confirmed in a VPOS dialog. 500.00
		// plus the 2.00 fee makes 502.00.
		swipe(transfer, "500.00");
		VPOS vpos = confirmQuickTransfer(transfer);

		// Not yet known: the real name is asked for (status 0), each field checked.
		RealNameAuthentication realName = await(vpos, RealNameAuthentication.class);
		// Swiped, the total confirmed, the PIN typed, then terminal, currency, amount, payee card and MAC.
		assertEquals(Arrays.asList(0x0C, 0x08, 0x0D, 0x06, 0x06, 0x06, 0x06, 0x06), last(reader.commands, 8));
		// The real-name screen shows the total, fee included.
		assertEquals("502.00", text(realName, R.id.transferAmount));
		// Each row differs from a valid entry in one field: a name with a digit, an ID number
		// whose last character differs from the accepted one, and a 10-digit phone number. Each
		// must give its own toast.
		Object[][] inputs = { { "张三1", "11010519491231002X", "13800138000", R.string.input_right_user_name_tip },
				{ "张三", "110105194912310021", "13800138000", R.string.input_right_id_no_tip },
				{ "张三", "11010519491231002X", "1380013800", R.string.please_input_right_hpone_number } };
		for (Object[] in : inputs) {
			((EditText) realName.findViewById(R.id.householder_name)).setText((String) in[0]);
			((EditText) realName.findViewById(R.id.householder_ID_number)).setText((String) in[1]);
			((EditText) realName.findViewById(R.id.householder_phone_number)).setText((String) in[2]);
			// The fields are set again before each tap, so only the row's own bad field is wrong.
			realName.findViewById(R.id.realNameAuthenticationbt).performClick();
			assertEquals(realName.getString((Integer) in[3]), ShadowToast.getTextOfLatestToast());
		}
		((EditText) realName.findViewById(R.id.householder_phone_number)).setText("13800138000");
		// Saving the real name is what lets the second transfer below skip this screen.
		realName.findViewById(R.id.isSave).performClick();
		realName.findViewById(R.id.realNameAuthenticationbt).performClick();
		TransResult result = await(realName, TransResult.class);
		assertEquals(result.getString(R.string.deal_success), text(result, R.id.tvDealResult));
		assertEquals(result.getString(R.string.super_transfer), text(result, R.id.transType));
		assertEquals("500.00", text(result, R.id.amount));
		assertEquals("2.00", text(result, R.id.fee));
		assertEquals("502.00", text(result, R.id.total));
		// 1000000 minus 50200 cents, the 502.00 total, leaves 949800.
		assertEquals(Long.valueOf(1000000 - 50200), server.balances.get(reader.card));

		// No signature: confirmed, a blank one is uploaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		result.findViewById(R.id.btn_save).performClick();
		// The positive button confirms saving with no signature, and a blank one is uploaded.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the blank signature is uploaded", () -> server.signatures.size() == 1);
		result.findViewById(R.id.goBackButton).performClick();

		// The real name saved (status 1): the transfer is sent at once. A second on, Main takes the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.findViewById(R.id.ibSuperTransfer).performClick();
		transfer = transferToPayee();
		swipe(transfer, "100.00");
		// No real-name screen this time: VPOS goes straight to the bill.
		result = await(confirmQuickTransfer(transfer), TransResult.class);
		assertEquals("100.00", text(result, R.id.amount));
		// 10200 cents is 100.00 plus the 2.00 fee, taken on top of the first transfer.
		assertEquals(Long.valueOf(1000000 - 50200 - 10200), server.balances.get(reader.card));
	}

	@Test
	public void readerCancelClosesVposAndTimeoutRepeatsTheStep() throws Exception {
		logIn(R.id.ibSameTransfer);
		server.accounts.put("A2", PAYEE);
		Transfer transfer = transferToPayee();
		assertEquals(transfer.getString(R.string.same_transfer), text(transfer, R.id.tvTitle));
		swipe(transfer, "100.00");
		TransferConfirm confirm = await(transfer, TransferConfirm.class);
		confirm.findViewById(R.id.okButton).performClick();
		// Taken once and reused, so each case below builds a new VPOS from the same confirmed
		// transfer.
		Intent toVpos = shadowOf(confirm).getNextStartedActivity();

		// cancelled at, timed out at, the reader's commands, what VPOS shows last
		Object[][] cases = {
				// cancelled while confirming the amount, swiping, typing the PIN: VPOS closes
				{ 0x08, 0, Arrays.asList(0x08), LinearLayout.class },
				{ 0x0C, 0, Arrays.asList(0x08, 0x0C), SwiperCardView.class },
				{ 0x0D, 0, Arrays.asList(0x08, 0x0C, 0x0D), PWDScreen2.class },
				// timed out (an error at the PIN): the step again, then cancelled
				{ 0x0C, 0x08, Arrays.asList(0x08, 0x08, 0x0C), SwiperCardView.class },
				{ 0x0D, 0x0C, Arrays.asList(0x08, 0x0C, 0x0C, 0x0D), PWDScreen2.class },
				{ 0x0D, 0x0D, Arrays.asList(0x08, 0x0C, 0x0D, 0x0D), PWDScreen2.class } };
		// Column 0 is the command at which the reader cancels, and column 1 the command at which
		// it first times out, 0 for none. For example, the row with 0x0D and 0x0C times out at the
		// swipe, repeats it, then cancels at the PIN, giving 08, 0C, 0C, 0D.
		for (Object[] c : cases) {
			reader.cancelAt = (Integer) c[0];
			reader.timeOutAt = (Integer) c[1];
			// Only the commands this case sends are compared, starting from this index.
			int from = reader.commands.size();
			ActivityController<VPOS> vpos = Robolectric.buildActivity(VPOS.class, toVpos).setup();
			waitFor("VPOS closes", vpos.get()::isFinishing);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[2], reader.commands.subList(from, reader.commands.size()));
			// The last step's view: LinearLayout for the amount, SwiperCardView for the swipe,
			// PWDScreen2 for the PIN.
			assertEquals(c[3], vpos.get().contentLayout.getChildAt(0).getClass());
			// Destroyed so the next case starts from a fresh VPOS.
			vpos.destroy();
		}

		// Let through, the same-name transfer's bill needs no signature.
		VPOS vpos = Robolectric.buildActivity(VPOS.class, toVpos).setup().get();
		TransResult result = await(vpos, TransResult.class);
		assertEquals(result.getString(R.string.same_transfer), text(result, R.id.transType));
		// The same-name bill hides the signature part, and its way back is shown at once.
		assertEquals(View.GONE, result.findViewById(R.id.layout_signature).getVisibility());
		assertEquals(View.VISIBLE, result.findViewById(R.id.goBackButton).getVisibility());
	}

	/** VPOS from Transfer in the quick-transfer mode: after the swipe, its fee dialog confirmed. */
	private static VPOS confirmQuickTransfer(Transfer transfer) throws InterruptedException {
		// The latest dialog may be an older one, so the wait is for a showing dialog that has the
		// fee layout's ok button.
		VPOS vpos = await(transfer, VPOS.class);
		waitFor("the fee dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okButton) != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Unlike Transfer, the fee dialog shows the payee card ungrouped.
		assertEquals(PAYEE, ((TextView) dialog.findViewById(R.id.cardNoInTextView)).getText().toString());
		assertEquals("2.00", ((TextView) dialog.findViewById(R.id.feeTextView)).getText().toString());
		dialog.findViewById(R.id.okButton).performClick();
		return vpos;
	}

	private static List<Integer> last(List<Integer> list, int n) {
		// A view of the last n entries, so n must not exceed the list's size.
		return list.subList(list.size() - n, list.size());
	}

	/** A stroke across the pad. */
	private static void draw(View pad) {
		// One gesture: down at (10,10), a move to (60,40), and up at (90,20), 10 ms apart.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
	}
}
