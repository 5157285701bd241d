/*
 * Drives a card-swiper transaction for ordinary transfers (actions 8 and 13), balance enquiry (10)
 * and the multi-step super transfer (15). Swiper callbacks (onResult, onBankInfo, onEncrypted)
 * move the flow forward and queue screen-state changes through refreshStatus, while server replies
 * arrive in handleResponse. In a super transfer, the plain card number triggers a fee query and a
 * confirmation dialog. Full card data then starts a chain of device encryptions of terminal id,
 * currency, padded total and payee account, followed by a four-elements query. That query leads
 * either to real-name authentication or to the final subatmTransfer.do request. Card and key data
 * captured along the way are kept in fields that these asynchronous steps share.
 */
package com.midario.zztong.hp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.framework.HttpSession;
import com.midario.framework.LogUtil;
import com.midario.framework.LuaTableHelper;
import com.midario.framework.util.CommonUtil;
import com.midario.framework.cup.CupRequestBuilder;
import com.midario.framework.cup.CupResponseParser;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.GatewayUrl;
import com.midario.zztong.hp.config.PaymentConfig;
import com.midario.zztong.hp.model.PaymentInfo;
import com.midario.zztong.hp.ui.SwiperCardView;
import lua.runtime.core.vm.ParsedResponse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * 刷卡交易页面：转账、余额查询和超级转账。
 */
public class VPOS extends ZZTong implements View.OnClickListener {
    SwiperCardView swiperCardView;
    /**
     * Set from the fee-query reply via encryptOrDecrypt mode 0, then replaced by the
     * device-encrypted form once onEncrypted sees it echoed back, so later requests carry the
     * encrypted value.
     */
    private String terminalId;
    /**
     * First holds the amount string from the full swipe data, then is overwritten with the
     * device-encrypted padded total during the super transfer chain.
     */
    private String encryptedAmount;
    private String encryptedCurrency;
    private PaymentInfo toAccount;
    LinearLayout contentLayout = null;
    /**
     * Transfer amount in cents; totalAmount below includes the fee and is recomputed from the fee
     * reply for a super transfer.
     */
    private Double amount;
    Double totalAmount;
    // 人民币币种代码
    private final String currencyCode = "156";
    // 加密后的2帐户
    private String encryptedAccountNumber2;
    /**
     * Card data from the last full swipe, kept so later asynchronous steps can reuse it; pan holds
     * the value onBankInfo reads under the "pin" key.
     */
    private String cardNo;
    /**
     * Plain card number from the swiper's first report; onBankInfo falls back to it when the full
     * report has none.
     */
    private String cardNum;
    private String pan;
    private String track2Data;
    private String dynamicKeyData;

    /**
     * Filled from the four-elements reply; only status drives a decision, the other three are
     * stored as returned.
     */
    private String mobileNum;
    private String userName;
    private String status;
    private String idNum;
    /**
     * Device output of the pwdType 15 step, later sent as the mac by superTransfer or passed to
     * real-name authentication.
     */
    private String encData;

    public VPOS() {
        // refreshStatus is first called from onCreate and needs this handler, so it is created in
        // the constructor.
        statusHandler = new VPOSHandler(this);
    }

    /** 发送超级转账请求 */
    private void superTransfer(String mac) {
        LogUtil.error("zztTransfer", "superTransfer");

        Hashtable<String, String> data = new Hashtable<String, String>();
        // 和手台通信使用的终端号
        data.put("terminalId", terminalId);
        data.put("transTime", getFactorTime());
        // new BigDecimal(double) prints the double's exact value without a trailing ".0", e.g.
        // 10050.0 becomes "10050".
        BigDecimal b = new BigDecimal(totalAmount);
        data.put("channelOrderAmt", CryptoSession.getInstance().encryptOrDecrypt(b.toString(), 1, null));
        data.put("encryAmt", encryptedAmount);
        data.put("channelOrderCurrency", currencyCode);
        data.put("encryCurrency", encryptedCurrency);
        data.put("cardNum", CryptoSession.getInstance().encryptOrDecrypt(cardNum, 1, null));
        data.put("accountNumber1", cardNo);
        data.put("pan", pan);
        data.put("track2Data", track2Data);
        // 收款卡 卡号
        data.put("acccountNum", CryptoSession.getInstance().encryptOrDecrypt(toAccount.getRemark(), 1, null));
        data.put("accountNumber2", encryptedAccountNumber2);
        // 手续费
        Double fee =  totalAmount - amount;
        // Fee is the difference truncated by intValue: total 10050 minus amount 10000 gives "50"
        // before encryption.
        data.put("fee", CryptoSession.getInstance().encryptOrDecrypt(String.valueOf(fee
                .intValue()), 1, null));

        String csn = (String) AppState.getInstance().get("CSN");
        data.put("cardSerialNumber", CryptoSession.getInstance().encryptOrDecrypt(csn, 1, null));

        data.put("dynamicKeyData", dynamicKeyData);

        data.put("channel", AppState.channel);
        // mac is the encData produced by the device for the pwdType 15 step.
        data.put("mac", mac);
        postRequest(VPOS.this, "subatmTransfer.do", data);
    }

    @Override
    public void closeActivity() {
        // 重置刷卡器 关闭操作
        resetSwiper();
        stopSwiper();
        // The swiper is reset and stopped before the base close on every close path, including
        // onClick(null) from handleResponse.
        super.closeActivity();
    }

    @Override
    public void onClick(View v) {
        // The view is ignored, which lets handleResponse call onClick(null) to close the screen.
        closeActivity();
    }

    private void doNext(String cardNo, String cardNum, String pan, String track2Data, String track3, String amount,
            String dynamic) {
        LogUtil.error("doNext", "action:" + menuAction);
        // Only actions 8, 10, 13 and 15 act here; for any other action the swiped data is dropped.
        switch (menuAction) {
        case 10:
            // 银联
            if (PaymentConfig.environment.signedMode) {
                // Signed mode keeps the card data in fields and sends a command to the device. The
                // request itself is built in onEncrypted once the device returns its pwdType 15
                // result.
                String message = String.format("%1$s %2$s %3$s %4$s", getFactorTime(), cardNo, track2Data, getCsn());
                this.cardNo = cardNo;
                this.pan = pan;
                this.dynamicKeyData = dynamic;
                this.track2Data = track2Data;
                sendCommand(message);
            } else {
                Hashtable<String, String> data = new Hashtable<String, String>();
                data.put("cardNo", cardNo);
                // The pan parameter carries the value onBankInfo read under the "pin" key.
                data.put("pin", pan);
                data.put("track2", track2Data);
                onReady();
                String serialCode = (String) AppState.getInstance().get("CSN");
                data.put("csn", CryptoSession.getInstance().encryptOrDecrypt(serialCode, 1, null));
                data.put("factor", getSessionFactor());

                data.put("channel", AppState.channel);
                postRequest(VPOS.this, "zztBalanceEnquiry.do", data);
            }
            break;
        case 8:
        case 13:
            zztTransfer(cardNo, cardNum, pan, track2Data, track3, amount, dynamic);
            break;
        case 15:
            this.cardNo = cardNo;
            this.cardNum = cardNum;
            this.pan = pan;
            this.track2Data = track2Data;
            // Here amount is the device-reported string, not the field; the encryption chain
            // overwrites it later.
            this.encryptedAmount = amount;
            this.dynamicKeyData = dynamic;
            showProgress(this, getString(R.string.pleasewait));
            // Starts the chain handled in onEncrypted: the terminal id goes first, and each echoed
            // result triggers sending the next value.
            sendData(terminalId);
            break;
        }
    }

    
    /** zztong转账 */
    private void zztTransfer(String cardNo, String cardNum, String pan, String track2Data, String track3,
            String amount, String dynamic) {
        LogUtil.error("zztTransfer", "zztTransfer");

        Hashtable data = new Hashtable();
        data.put("cardID", toAccount.getCardId());

        data.put("cardNo", cardNo);
        data.put("pin", pan);
        data.put("track2", track2Data);

        // The parameter amount shadows the field. The field, in cents and truncated to an int, is
        // encrypted into "amount", while the swiper's amount string goes into "total" unchanged.
        data.put("amount", CryptoSession.getInstance().encryptOrDecrypt("" + this.amount.intValue(), 1, null));
        data.put("total", amount);

        onReady();
        String csn = (String) AppState.getInstance().get("CSN");
        data.put("csn", CryptoSession.getInstance().encryptOrDecrypt(csn, 1, null));
        data.put("factor", getSessionFactor());
        data.put("channel", AppState.channel);
        String feeId = (String) AppState.getInstance().get("feeID");
        // feeID is sent only when one was stored, and isSame only for action 13.
        if (!TextUtils.isEmpty(feeId)) {
            data.put("feeID", feeId);
        }
        if (menuAction == 13) {
            data.put("isSame", "true");
        }
        postRequest(VPOS.this, "zztTransfer.do", data);
    }

    // 查询四要素
    private void queryFourElements() {
        // cardNum is the plain number saved from the swiper; the reply is handled under
        // queryHXFourElements.do in handleResponse.
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("channel", AppState.channel);
        data.put("csn", (String) AppState.getInstance().get("CSN"));
        data.put("cardNum", CryptoSession.getInstance().encryptOrDecrypt(cardNum, 1, null));
        postRequest(VPOS.this, "queryHXFourElements.do", data);
    }

    /**
     * Values are in cents: with amount 10000 and totalAmount 10050, formatAmount receives 100.0,
     * 100.5 and a fee of 0.5.
     */
    private void showTransferConfirm() {
        View view = LayoutInflater.from(this).inflate(R.layout.super_transfer_confirm, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setView(view, 0, 0, 0, 0);
        // Not cancelable, so the dialog is left only through its two buttons.
        alertDialog.setCancelable(false);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new VPOSDialogLayoutListener(this, view, alertDialog));

        ((TextView) view.findViewById(R.id.cardNoInTextView)).setText(toAccount.getCardNo());
        ((TextView) view.findViewById(R.id.tvCardInName)).setText(toAccount.getPayeeName());
        ((TextView) view.findViewById(R.id.amountTextView)).setText(CommonUtil.formatAmount(amount / 100.0));
        ((TextView) view.findViewById(R.id.totalTextView)).setText(CommonUtil.formatAmount(totalAmount / 100.0));
        ((TextView) view.findViewById(R.id.feeTextView)).setText(CommonUtil.formatAmount((totalAmount - amount) / 100.0));
        Button btnCancel = ((Button) view.findViewById(R.id.cancelButton));
        btnCancel.setOnClickListener(new VPOSDismissRetryListener(this, alertDialog));
        Button btnOk = ((Button) view.findViewById(R.id.okButton));
        btnOk.setOnClickListener(new VPOSDismissCodeListener(this, alertDialog));

        alertDialog.setOwnerActivity(this);
        alertDialog.show();
    }

    private Handler statusHandler;

    // 通过handler刷新界面状态
    protected void refreshStatus(int stateCode) {
        LogUtil.error("refreshStatus", "" + stateCode);
        // The state goes through statusHandler instead of touching views here, so swiper callbacks
        // only queue the change.
        Bundle b = new Bundle();
        b.putInt("status", stateCode);
        Message m = new Message();
        m.setData(b);
        statusHandler.sendMessage(m);
    }

    @Override
    public void onResult(int status, int errorCode) {
        super.onResult(status, errorCode);
        LogUtil.error("onSwiperStatus", status + " : " + errorCode);
        // For actions 8, 9, 13 and 14, swiper status 4 maps to screen state 1, status 1 to state 3
        // and status 3 to state 6. Actions 1 and 5 use status 5 in place of 4, action 10 has no
        // first step, and action 15 moves to state 3 on status 4.
        if (errorCode == 0) {
            switch (menuAction) {
            case 1:
            case 5:
                if (status == 5) {
                    refreshStatus(1);
                } else if (status == 1) {
                    refreshStatus(3);
                } else if (status == 3) {
                    refreshStatus(6);
                }
                break;
            case 8:
            case 9:
            case 13:
            case 14:
                if (status == 4) {
                    refreshStatus(1);
                } else if (status == 1) {
                    refreshStatus(3);
                } else if (status == 3) {
                    refreshStatus(6);
                }
                break;
            case 10:
                if (status == 1) {
                    refreshStatus(3);
                } else if (status == 3) {
                    refreshStatus(6);
                }
                break;
            case 15:
                if (1 == status) {
                    LogUtil.info("VPOS", "super trans: stauts_swipe");
                } else if (4 == status) {
                	refreshStatus(3);
                }
                break;
            }
        } else {
            // Error 1 closes the screen. Errors 2 and 3 retry the step matching the status, but
            // only while the swiper is on and a CSN is known.
            if (1 == errorCode) {
                // 关闭本页面
                closeActivity();
            } else if (2 == errorCode || 3 == errorCode) {
                switch (menuAction) {
                case 8:
                case 9:
                case 10:
                case 13:
                case 14:
                case 15:
                    if (!isSwiperOn() || !hasCsn()) {
                        LogUtil.info("VPOS", "unplug device");
                    } else {
                        if (status == 1) {
                            startSwipe();
                        }
                        else if (status == 4) {
                            refreshStatus(4);
                        }
                        else if (status == 2) {
                            inputPin();
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCardNumber(int status, int errorCode, String cardNo) {
        LogUtil.debug("VPOS", "onSwiperStatus encPwd");
        super.onCardNumber(status, errorCode, cardNo);
    }

    @Override
    public void onEncrypted(int status, int errorCode, String pwdType, String encPwd, String plainData) {
        LogUtil.debug("VPOS", "onSwiperStatus result :" + errorCode + " encData:" + encPwd
                + " keyIndex:" + pwdType);
        // Only successful results with output are handled here; every call still reaches the base
        // class at the end.
        if (5 == status && errorCode == 0 && !TextUtils.isEmpty(encPwd)) {
            // 超级转账 步骤
            if (15 == menuAction) {
                // Each device result is matched by comparing its plaintext with the values sent,
                // checked in order: terminal id, currency, padded total, payee account. A
                // plaintext equal to an earlier value takes that earlier branch. totalAmount must
                // not change meanwhile, because the padded string is rebuilt for the comparison.
                if (plainData.equals(terminalId)) {
                    // From here terminalId holds the encrypted form, which the message below and
                    // superTransfer send.
                    terminalId = encPwd;
                    sendData(currencyCode);
                } else if (plainData.equals(currencyCode)) {
                    encryptedCurrency = encPwd;
                    sendData(CommonUtil.padAmount(totalAmount, 12));
                } else if (plainData.equals(CommonUtil.padAmount(totalAmount, 12))) {
                    encryptedAmount = encPwd;
                    sendData(toAccount.getRemark());
                } else if (null != toAccount && plainData.equals(toAccount.getRemark())) {
                    // Last link of the chain: the space-separated message of time, terminal id,
                    // amount, currency, card number, track 2, CSN and account 2 goes to the
                    // device.
                    encryptedAccountNumber2 = encPwd;
                    StringBuilder builder = new StringBuilder(150);
                    builder.append(getFactorTime());
                    builder.append(" ");
                    builder.append(terminalId);
                    builder.append(" ");
                    builder.append(encryptedAmount);
                    builder.append(" ");
                    builder.append(encryptedCurrency);
                    builder.append(" ");
                    builder.append(cardNo);
                    builder.append(" ");
                    builder.append(track2Data);
                    builder.append(" ");
                    String CSN = (String) AppState.getInstance().get("CSN");
                    builder.append(CSN);
                    builder.append(" ");
                    builder.append(encryptedAccountNumber2);
                    String mStr = builder.toString();
                    sendCommand(mStr);
                } else if ("15".equals(pwdType)) {
                    // 查询四要素
                    queryFourElements();
                    // Stored for superTransfer or real-name authentication once the four-elements
                    // reply arrives.
                    encData = encPwd;
                } else {
                    // Any other plaintext during a super transfer ends the screen.
                    LogUtil.error("VPOS", "encry data logic error!");
                    closeActivity();
                }
            }
            // 查询余额部分 银联
            else if (10 == menuAction && PaymentConfig.environment.signedMode) {
                if ("15".equals(pwdType)) {
                    // Takes the first 14 characters of the session factor, which must be at least
                    // that long or substring throws.
                    String mStr = CupRequestBuilder.build(getSessionFactor().substring(0, 14), cardNo, this.pan,
                            track2Data, getCsn(), dynamicKeyData, encPwd);
                    HttpSession.requestUrl(this, GatewayUrl.url, mStr, true);
                }
            }
        }
        super.onEncrypted(status, errorCode, pwdType, encPwd, plainData);
    }

    @Override
    public void onBankInfo(int status, int errorCode, HashMap<String, String> hmData) {
        LogUtil.debug("VPOS", "onSwiperStatus hmData. status:" + status);
        // Status 2 carries full card data and continues in doNext; status 1 carries only the plain
        // card number.
        if (errorCode == 0 && 2 == status) {
            String accountNo = hmData.get("account");
            String plaitCardNum = hmData.get("PlainAccountKey");
            // 没有明文卡号时使用之前保存的卡号
            if (TextUtils.isEmpty(plaitCardNum) && !TextUtils.isEmpty(cardNum)) {
                plaitCardNum = cardNum;
            }
            String PIN = hmData.get("pin");
            String track2 = hmData.get("track2");
            String track3 = hmData.get("track3");
            String encryAmt = hmData.get("amount");
            String dynamicKeyData = hmData.get("dynamicKeyData");
            doNext(accountNo, plaitCardNum, PIN, track2, track3, encryAmt, dynamicKeyData);
        } else if (errorCode == 0 && 1 == status) {
            String plaitCardNum = hmData.get("PlainAccountKey");
            LogUtil.info("VPOS", "plainAccount received");
            // 将结果设置到cardNum
            this.cardNum = plaitCardNum;
            // For a super transfer the plain number starts the fee query. The swiped card goes as
            // inCardNo, the payee's remark as outCardNo, and the amount as whole cents.
            if (15 == menuAction) {
                Hashtable<String, String> data = new Hashtable<String, String>();
                data.put("accountType", "K");
                String encryAmt = CryptoSession.getInstance().encryptOrDecrypt("" + amount.intValue(), 1, null);
                data.put("amount", encryAmt);
                data.put("inCardNo", CryptoSession.getInstance().encryptOrDecrypt(plaitCardNum, 1, null));
                data.put("outCardNo", CryptoSession.getInstance().encryptOrDecrypt(toAccount.getRemark(), 1, null));

                String csn = (String) AppState.getInstance().get("CSN");
                data.put("csn", CryptoSession.getInstance().encryptOrDecrypt(csn, 1, null));
                data.put("channel", AppState.channel);
                showProgress(this, getString(R.string.pleasewait));
                postRequest(VPOS.this, "subatmQueryFee.do", data);
            }
            else if (8 == menuAction
                    || 9 == menuAction
                    || 13 == menuAction || 14 == menuAction
                    || 10 == menuAction) {
                // The other transfer actions and balance enquiry only advance the screen to state
                // 2.
                refreshStatus(2);
            }
        }
        super.onBankInfo(status, errorCode, hmData);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean handleResponse(String cmd, Hashtable<String, Object> data, boolean isUrl) {
        // Returns early when the base class has already handled the reply.
        if (super.handleResponseWithListener(cmd, data, isUrl, new VPOSOnClickListener(this))) {
            return true;
        }

        // respData is parsed as a Lua table for every reply; the gateway branch parses it again
        // with CupResponseParser.
        ParsedResponse parsed = LuaTableHelper.parseLuaTable((byte[]) data.get("respData"));
        if (cmd.equals("zztBalanceEnquiry.do") || cmd.equals(GatewayUrl.url)) {
            Intent intent = new Intent(this, BalanceEnquiry.class);
            Double balance = 0.0;
            String cardNo = "";
            if (cmd.equals(GatewayUrl.url)) {
                Hashtable analyticsData = CupResponseParser.getInstance().parse((byte[]) data.get("respData"));
                // Keys are lowercased with Locale.US so the result does not depend on the device
                // locale, such as a Turkish dotless i.
                if (analyticsData != null && "00".equals(analyticsData
                        .get("cupMobile.transaction.responseCode".toLowerCase(Locale.US)))) {
                    balance = Double.parseDouble((String) analyticsData
                            .get("cupMobile.transaction.accountBalance".toLowerCase(Locale.US)));
                    // The card number shown is the plain one saved from the swiper.
                    cardNo = cardNum;
                } else {
                    AppState.showToast(this, "查询手续费失败! reponseCode: "
                            + (analyticsData == null ? null : (String) analyticsData
                                    .get("cupMobile.transaction.responseCode".toLowerCase(Locale.US))));
                    // onClick(null) closes this screen after the toast, and returning true marks
                    // the reply handled.
                    onClick(null);
                    return true;
                }
            } else {
                balance = Double.parseDouble((String) parsed.get("balance"));
                cardNo = (String) parsed.get("cardNo");
            }
            intent.putExtra("Balance_Enquriy_Balance_Key", balance);
            intent.putExtra("Balance_Enquriy_Card_No_Key", cardNo);
            startActivity(intent);
            onClick(null);
        } else if (cmd.equals("subatmQueryFee.do")) {
            // 刷卡后查询手续费
            String fee = String.valueOf(parsed.get("fee"));
            // fee and amount are both in cents, e.g. fee 50 and amount 10000 give a total of
            // 10050.
            totalAmount = Double.parseDouble(fee) + amount;
            terminalId = (String) parsed.get("terminalId");
            if (!TextUtils.isEmpty(terminalId)) {
                // Decoded with mode 0, unlike the mode 1 used for outgoing fields; a missing id
                // stays empty and is only logged.
                terminalId = CryptoSession.getInstance().encryptOrDecrypt(terminalId, 0, null);
            } else {
                LogUtil.error("VPOS", "terminalId null");
            }
            // 获取成功后显示对话框
            showTransferConfirm();
        } else if (cmd.equals("queryHXFourElements.do")) {
            status = String.valueOf(parsed.get("status"));
            // Parsed as a double so both "1" and "1.0" are accepted. 0 sends the user to real-name
            // authentication with all collected transfer data, 1 completes the transfer through
            // superTransfer, and any other value does nothing.
            Double d = Double.parseDouble(status);
            idNum = String.valueOf(parsed.get("idNum"));
            mobileNum = String.valueOf(parsed.get("mobileNum"));
            userName = String.valueOf(parsed.get("userName"));
            if (d.intValue() == 0) {
                Intent intent = new Intent(this, RealNameAuthentication.class);
                intent.putExtra("terminalId", terminalId);
                BigDecimal b = new BigDecimal(totalAmount);
                intent.putExtra("total", b.toString());
                intent.putExtra("encryAmt", encryptedAmount);
                intent.putExtra("channelOrderCurrency", currencyCode);
                intent.putExtra("encryCurrency", encryptedCurrency);
                intent.putExtra("accountNumber1", cardNo);
                intent.putExtra("pan", pan);
                intent.putExtra("track2Data", track2Data);
                intent.putExtra("dynamicKeyData", dynamicKeyData);
                intent.putExtra("accountNumber2", encryptedAccountNumber2);
                intent.putExtra("cardNum", cardNum);
                b = new BigDecimal(amount);
                intent.putExtra("amount", b.toString());
                intent.putExtra("encData", encData);
                intent.putExtra("mTransferInAccount", toAccount.getRemark());
                intent.putExtra("TransResult_Card_In_Name_Key", toAccount.getPayeeName());
                intent.putExtra("time_key", getFactorTime());
                startActivity(intent);
                onClick(null);
            } else if (1 == d.intValue()) {
                superTransfer(encData);
            }
        } else {
            // 转账
            Intent intent = new Intent(this, TransResult.class);
            // Any other command, such as zztTransfer.do or subatmTransfer.do, ends up as a
            // transfer result screen.
            intent.putExtra("action", menuAction);
            intent.putExtra("TransResult_Bill_Key", CommonUtil.toTransactionInfo(parsed));
            intent.putExtra("TransResult_Card_In_Name_Key", toAccount.getPayeeName());
            startActivity(intent);
            onClick(null);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpos);
        resetSwiper();

        contentLayout = (LinearLayout) findViewById(R.id.llContent);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras there is no action or amount to work with, so the screen closes at once.
        if (null == bundle) {
            closeActivity();
            return;
        }
        // getByte returns 0 for a missing key, which matches none of the action cases.
        menuAction = bundle.getByte("action");
        LogUtil.info("VPOS", "action:" + menuAction);
        findViewById(R.id.btnBack).setOnClickListener(this);
        amount = bundle.getDouble("Transfer_Amount_Key");
        totalAmount = bundle.getDouble("Transfer_Total_Key");
        toAccount = (PaymentInfo) intent.getSerializableExtra("Transfer_To_Accounts_Key");
        // 当前非超级转账
        if (15 != menuAction) {
            forResult = bundle.getBoolean("forresult");
            // Balance enquiry starts at state 1 and the other non-super actions at state 4;
            // forResult is read only for these.
            int status = 10 == menuAction ? 1 : 4;
            refreshStatus(status);
        } else {
            refreshStatus(1);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the swiper view if one was set and clears the field so later code sees it gone.
        if (swiperCardView != null) {
            swiperCardView.doDestroy();
            swiperCardView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        LogUtil.info("time", "VPOS:onResume");
        super.onResume();
    }

}
