/*
 * Collects a transfer: the account to pay into, the amount, a fee type and acceptance of the
 * terms. onResume requests "zztGetAccounts.do" whenever no accounts are held, and handleResponse
 * fills the list and selects its first entry; the Accounts screen can pick another. The swipe
 * button checks the terms box and the amount. For action 15 it then opens VPOS directly; otherwise
 * it posts "zztQueryFee.do", whose response opens TransferConfirm. menuAction is read from the
 * "action" extra in onCreate and selects the titles, the help page and this branching.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.framework.LuaTableHelper;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.model.PaymentInfo;
import com.midario.zztong.hp.ui.MoneyEdit;

import lua.runtime.core.vm.ParsedResponse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Transfer extends ZZTong implements View.OnClickListener {
    private Button swipeButton;
    /**
     * Filled from the account response and handed to the Accounts screen. It is only appended to,
     * and onResume refetches only while it is null or empty, so a loaded list is not requested
     * again.
     */
    private List<PaymentInfo> accounts;
    private TextView cardNoText;
    private CheckBox agreeCheckBox;
    private MoneyEdit amountEdit;
    /**
     * The account sent on to VPOS or TransferConfirm; set from the first list entry or from the
     * Accounts screen's result.
     */
    private PaymentInfo selectedAccount;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private EditText cardInNameEdit;
    /**
     * onCreate selects the first button; when it is selected the fee type is 0, otherwise 1.
     */
    Button feeTypeButton0;
    Button feeTypeButton1;

    @Override
    public boolean handleResponse(String aUrl, Hashtable<String, Object> r, boolean close) {
        boolean ret = true;
        if (super.handleResponse(aUrl, r, close)) {
        } else {
            byte[] data = (byte[]) r.get("respData");
            ParsedResponse pr = LuaTableHelper.parseLuaTable(data);
            if (aUrl.equals("zztGetAccounts.do")) {
                ParsedResponse list = (ParsedResponse) pr.get("list");
                String name = (String) pr.get("name");
                // The holder name arrives encrypted and is passed through encryptOrDecrypt with
                // argument 0 before each PaymentInfo is built with it.
                if (!TextUtils.isEmpty(name))
                    name = CryptoSession.getInstance().encryptOrDecrypt(name, 0, null);
                if (list != null) {
                    if (accounts == null) {
                        accounts = new ArrayList<PaymentInfo>();
                    }
                    for (ParsedResponse item : LuaTableHelper.arraySubTables(list)) {
                        PaymentInfo paymentInfo = CommonUtil.toPaymentInfo(item, name);
                        accounts.add(paymentInfo);
                    }
                    // An empty list and a missing list both show the no-account alert. With
                    // entries, the first becomes selected and its card number and payee name fill
                    // the form.
                    if (accounts.isEmpty()) {
                        showErrorAlert(this, getString(R.string.noaccount));
                    } else {
                        selectedAccount = accounts.get(0);
                        cardNoText.setText(CommonUtil.formatCardNo(selectedAccount.getCardNo()));
                        cardInNameEdit.setText(selectedAccount.getPayeeName());
                    }
                } else {
                    showErrorAlert(this, getString(R.string.noaccount));
                }
            } else if (aUrl.equals("zztQueryFee.do")) {
                // The values arrive as Double; a missing fee counts as a data error, and no
                // confirmation screen opens.
                Double amount = (Double) pr.get("amount");
                Double fee = (Double) pr.get("fee");
                Double total = (Double) pr.get("total");
                Double feeID = (Double) pr.get("feeID");
                if (fee != null) {
                    // feeID is stored in AppState as an integer string, so 3.0 becomes "3".
                    if (feeID != null)
                        AppState.getInstance().put("feeID", String.valueOf(feeID.intValue()));
                    Intent intent = new Intent(this, TransferConfirm.class);
                    intent.putExtra("action", menuAction);
                    intent.putExtra("Transfer_To_Accounts_Key", selectedAccount);
                    intent.putExtra("Transfer_Amount_Key", amount);
                    // The fee goes on as an int while amount and total stay Double; the fee type
                    // reflects the button selection at the time the response arrives.
                    intent.putExtra("Transfer_Fee_Key", fee.intValue());
                    intent.putExtra("Transfer_Total_Key", total);
                    intent.putExtra("Transfer_Fee_Type", feeTypeButton0.isSelected() ? 0 : 1);
                    startActivity(intent);
                } else
                    showErrorAlert(this, getString(R.string.dataerror));
            }
            ret = false;
            dismissProgress();
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 4582252: request code of the account selection screen
        if (requestCode == 4582252 && resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            // The chosen account replaces the current one and refreshes the card number and payee
            // name fields.
            selectedAccount = (PaymentInfo) bundle.get("Transfer_Select_Account_Key");
            cardNoText.setText(CommonUtil.formatCardNo(selectedAccount.getCardNo()));
            cardInNameEdit.setText(selectedAccount.getPayeeName());
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.goBackButton:
                closeActivity();
                break;
            case R.id.changeAccountView: {
                Intent intent = new Intent(this, Accounts.class);
                // The account list goes to the picker, and its choice comes back through
                // onActivityResult.
                intent.putExtra("Transfer_To_Accounts_Key", (Serializable) accounts);
                startActivityForResult(intent, 4582252);
                break;
            }
            case R.id.agreeTransferCaptionCheckBox: {
                if (((CheckBox) findViewById(R.id.agreeTransferCaptionCheckBox)).isChecked()) {
                }
                break;
            }
            case R.id.transferCaptionButton: {
                Intent intent = new Intent(this, ShowHtml.class);
                intent.putExtra("ShowHtml_Title_Key", getString(R.string.transferinfo));

                // Actions 13 and 15 each open their own help page; every other action opens the
                // general one.
                if (menuAction == 13) {
                    intent.putExtra("ShowHtml_Html_Path_Key", "http://www.transfer-help.example/web/zzt/tmzz.html");
                } else if (menuAction == 15) {
                    intent.putExtra("ShowHtml_Html_Path_Key", "http://www.transfer-help.example/web/newzzt/kuaisuzz.html");
                } else {
                    intent.putExtra("ShowHtml_Html_Path_Key", "http://www.transfer-help.example/web/zzt/TranserInfo.html");
                }

                startActivity(intent);
                break;
            }
            case R.id.swipeButton:
                try {
                    // Checks run in this order: terms accepted, amount not blank, amount positive.
                    // Each failure shows a tip and stops.
                    if (!agreeCheckBox.isChecked()) {
                        showAlertByResource(this, R.string.tip, R.string.transfer_agree);
                    } else {
                        String input = amountEdit.getText().toString();
                        if (TextUtils.isEmpty(input) || input.length() == 0) {
                            showAlertByResource(this, R.string.tip, R.string.input_transfer_amount_tip);
                            return;
                        }
                        // amount in cents
                        BigDecimal bigEditData = new BigDecimal(input);
                        // The precision is the input's length. For "12.34" (length 5), 12.34 × 100
                        // = 1234.00 rounds to 1234.0, so amount is 1234.0.
                        MathContext myMCwithPrecision = new MathContext(input.length(), RoundingMode.HALF_UP);
                        bigEditData = bigEditData.multiply(BigDecimal.valueOf(100),
                                myMCwithPrecision);
                        Double amount = bigEditData.doubleValue();
                        // Zero or negative inputs such as "0" or "-5" stop here.
                        if (amount <= 0) {
                            showAlertByResource(this, R.string.tip, R.string.input_transfer_amount_tip);
                            return;
                        }

                        // Action 15 skips the fee query and sends the amount, with a zero total,
                        // straight to VPOS.
                        if (menuAction == 15) {
                            Intent intent = new Intent(this, VPOS.class);
                            Bundle bundle = new Bundle();
                            bundle.putByte("action", menuAction);
                            bundle.putDouble("Transfer_Amount_Key", amount);
                            bundle.putDouble("Transfer_Total_Key", 0);
                            bundle.putSerializable("Transfer_To_Accounts_Key", selectedAccount);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }

                        Hashtable<String, String> postData = new Hashtable<String, String>();
                        // Only the integer part of the cents value is posted, so 1234.0 becomes
                        // "1234".
                        postData.put("amount", String.valueOf(amount.intValue()));
                        // The CSN from AppState is passed through encryptOrDecrypt with argument 1
                        // before posting.
                        String csn = CryptoSession.getInstance().encryptOrDecrypt(
                                (String) AppState.getInstance().get("CSN"), 1, null);
                        postData.put("csn", csn);
                        postData.put("channel", AppState.channel);
                        postData.put("feeType", feeTypeButton0.isSelected() ? "0" : "1");

                        postRequest(this, "zztQueryFee.do", postData);
                        // The progress dialog is dismissed in handleResponse when the base class
                        // does not handle the response.
                        showProgress(this, getString(R.string.pleasewait));

                    }
                } catch (NumberFormatException e) {
                    // Non-numeric text such as "abc" makes the BigDecimal constructor throw, which
                    // shows the amount tip; any other exception is only printed.
                    showAlertByResource(this, R.string.tip, R.string.input_transfer_amount_tip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);

        Bundle bundle = this.getIntent().getExtras();
        // Without any extras, the action defaults to 8.
        if (bundle != null)
            menuAction = bundle.getByte("action");
        else
            menuAction = 8;

        cardInNameEdit = (EditText) findViewById(R.id.tv_cardUserName);
        // Action 15 shows a payee-name field in place of the fee-type choice and adds a card
        // manager button.
        if (menuAction == 13) {
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.same_transfer);
        } else if (15 == menuAction) {
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.super_transfer);
            ((TextView) findViewById(R.id.tvFeeType)).setText(R.string.card_in_name);
            cardInNameEdit.setVisibility(View.VISIBLE);
            findViewById(R.id.feeType_container).setVisibility(View.GONE);
            View view = findViewById(R.id.cardManagerButton);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new TransferOpenCardPackListener(this));
        }
        feeTypeButton0 = (Button) findViewById(R.id.btnFeeType0);
        feeTypeButton1 = (Button) findViewById(R.id.btnFeeType1);
        // The first fee button starts selected, so fee type 0 is the default.
        feeTypeButton0.setSelected(true);
        feeTypeButton1.setSelected(false);
        feeTypeButton0.setOnClickListener(new TransferSelectFirstListener(this));
        feeTypeButton1.setOnClickListener(new TransferSelectSecondListener(this));

        ((Button) findViewById(R.id.goBackButton)).setOnClickListener(this);
        cardNoText = (TextView) findViewById(R.id.cardNoTextView);
        amountEdit = (MoneyEdit) findViewById(R.id.transferAmountEditText);

        ((LinearLayout) findViewById(R.id.changeAccountView)).setOnClickListener(this);

        agreeCheckBox = ((CheckBox) (findViewById(R.id.agreeTransferCaptionCheckBox)));
        agreeCheckBox.setOnClickListener(this);
        ((Button) findViewById(R.id.transferCaptionButton)).setOnClickListener(this);

        swipeButton = (Button) findViewById(R.id.swipeButton);
        swipeButton.setOnClickListener(this);

        View scrollContent = findViewById(R.id.RelativeLayout1);
        ScrollView scroll = (ScrollView) findViewById(R.id.transferScrollView);

        // The layout listener is kept in a field so onDestroy can remove it.
        layoutListener = new ScrollOnLayoutListener(this, scrollContent, scroll);
        scrollContent.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDestroy() {
        agreeCheckBox.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so the account request repeats on each return to the screen
        // while the list is still empty.
        if (accounts == null || accounts.size() == 0) {
            Hashtable<String, String> postData = new Hashtable<String, String>();
            String csn = CryptoSession.getInstance().encryptOrDecrypt(
                    (String) AppState.getInstance().get("CSN"), 1, null);
            postData.put("csn", csn);
            postData.put("channel", AppState.channel);
            postRequest(this, "zztGetAccounts.do", postData);
            showProgress(this, getString(R.string.pleasewait));
        }
    }
}
