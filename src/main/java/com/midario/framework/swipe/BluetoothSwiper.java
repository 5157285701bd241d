/*
 * Drives a Bluetooth card reader through SwipeCardController and turns its asynchronous callbacks
 * into blocking calls. Each command method first ensures a connection, clears the field its answer
 * will land in, sends the request, then waits in waitForCommand under a numeric command type. The
 * matching callback writes the answer and calls notifyCommand with that type, which wakes the
 * caller only if the type equals currentCmd. onSwipeStatusCode routes a bare status code to
 * whichever command is pending, and onSwiperOff ends any wait with type -1. A single currentCmd
 * and commandDone track the pending command, so commands are issued one after another; card, track
 * and PIN data collect in the results table, which getBankInfo hands out as a copy.
 */
package com.midario.framework.swipe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.midario.framework.LogUtil;
import com.midario.framework.util.CommonUtil;
import com.elvodex.controller.SwipeCardController;
import com.elvodex.listener.CardEventListener;
import com.elvodex.protocol.SwipeProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Listener callbacks come from the controller and connection messages from MessageHandler; both
 * reach a waiting command only through notifyCommand.
 */
public class BluetoothSwiper implements CardEventListener, SwipeDevice {
    /**
     * Set by onAmountConfirmed or onSwipeStatusCode and read once confirmAmount wakes; null means
     * no answer arrived.
     */
    private ResultCode affirmResult;
    private Context context;
    /**
     * True once notifyCommand released the current wait; waitForCommand resets it before waiting
     * and throws TimeoutException if it is still false afterwards.
     */
    private volatile boolean commandDone;

    private SwipeCardController controller;
    /**
     * Package-private so MessageHandler can set it when the link comes up or drops.
     */
    volatile boolean connected;
    /**
     * Type of the command now waiting, or -1 when none; notifyCommand compares against it, and
     * callbacks read it to tell which command a reply belongs to.
     */
    private volatile int currentCmd;

    private BluetoothDevice device = null;
    private BluetoothAdapter adapter = null;

    private final Handler handler;
    /**
     * Set by onTransModeSet, or by onSwipeStatusCode from the status code, while setTransType
     * waits on type 0.
     */
    private volatile boolean keyExchanged;

    private Object lock;
    /**
     * Shared answer slot for the serial number, the PIN result and the encrypted output; each of
     * those commands clears it before sending.
     */
    private String response;
    /**
     * Answer for readCardNumber: the card number on success, otherwise a status code stored by
     * onSwipeStatusCode.
     */
    String registerPassword;
    /**
     * Synchronised table of card, track, PIN and amount data; onSwipeStateChanged clears it and
     * onPinInput adds to it.
     */
    private final Hashtable<String, String> results;
    private SwipeResult swipeResult;
    /**
     * 1 selects formatData and 2 packData in encrypt; 2 also makes swipe and verifyPin wait on
     * types 8 and 9 instead of 3 and 4. Changed only by a successful setTransType.
     */
    private int transMode = 2;
    /**
     * Reported by isConnected; set false when getSerialNumber cannot connect and set true only by
     * the constructor.
     */
    private volatile boolean available;
    /**
     * Command type of the connect wait, the one MessageHandler releases.
     */
    private final int connectCmdType = 10;

    public BluetoothSwiper(Context mContext, String address) {
        this.lock = new Object();
        this.results = new Hashtable();
        this.handler = new MessageHandler(this);
        this.commandDone = false;
        this.currentCmd = -1;
        this.context = mContext;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice rejects a malformed address with IllegalArgumentException.
        this.device = this.adapter.getRemoteDevice(address);
        // The controller reports through this listener and posts connection messages to the
        // handler.
        this.controller = new SwipeCardController(this, this.handler);
        this.connected = false;
        this.available = true;
    }

    /**
     * Log label for a command type; any value outside 0 to 10, including -1, reads IDLE.
     */
    private String commandName(int cmdType) {
        String retString = "IDLE";
        switch (cmdType) {
            case 0:
                retString = "cmdType0";
                break;
            case 1:
                retString = "getCsn";
                break;
            case 2:
                retString = "affirmAmount";
                break;
            case 3:
                retString = "newSwipeCard";
                break;
            case 4:
                retString = "newInputPwd";
                break;
            case 5:
                retString = "bindCard";
                break;
            case 6:
                retString = "CALCMAC";
                break;
            case 7:
                retString = "CALCDATA";
                break;
            case 8:
                retString = "oldSwipeCard";
                break;
            case 9:
                retString = "oldInputPwd";
                break;
            case 10:
                retString = "connect";
                break;
        }

        return retString;
    }

    // hex-encodes the data and pads it with "0" to a multiple of 16 hex digits
    private String formatData(String data, String keyType) {
        String sReturn = toHex(data);
        // Key type 15 adds an 80 byte before padding: "AB" becomes 4142, then 414280, then
        // 4142800000000000; any other key type gives 4142000000000000.
        if ("15".equals(keyType)) {
            sReturn = sReturn + "80";
        }

        if (sReturn.length() % 16 != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(sReturn);
            String x = sb.toString();

            while (x.length() % 16 != 0) {
                x = sb.append("0").toString();
            }
            sReturn = sb.toString();
        }

        return sReturn;
    }

    // blocks until notifyCommand is called for the given type or the timeout (in seconds) passes
    private void waitForCommand(long timeout, int type) throws TimeoutException {
        // notifyCommand needs the same lock, so it runs either before this block, when currentCmd
        // does not yet match, or while wait has released the lock.
        synchronized (lock) {
            try {
                this.commandDone = false;
                this.currentCmd = type;
                LogUtil.info("lock", "lock at commandType:" + commandName(this.currentCmd));
                // The timeout is in seconds. The confirmAmount, verifyPin, readCardNumber and swipe
                // callers pass their timeout here.
                lock.wait(1000 * timeout);
                LogUtil.info("lock", "unlock at commandType:" + commandName(this.currentCmd));
                // Reset before leaving the lock so late replies for this command are turned away
                // by notifyCommand.
                this.currentCmd = -1;
            } catch (InterruptedException e) {
                // An interrupt returns normally without TimeoutException, so the caller reads its
                // result field as it stands.
                LogUtil.errorWithThrowable("lock", "should never enter!", e);
                return;
            }
            if (!this.commandDone) {
                throw new TimeoutException();
            }
        }
    }

    /**
     * Releases the waiter when type matches currentCmd; type -1 always releases it, which
     * onSwiperOff uses to end any wait. With no waiter, -1 still sets commandDone, which the next
     * waitForCommand resets.
     */
    void notifyCommand(int type) {
        synchronized (lock) {
            if ((type != -1) && ((type != this.currentCmd) || (this.currentCmd == -1))) {
                LogUtil.info("unlock", "fail to notify at commandType:" + commandName(type));
                return;
            }
            LogUtil.info("unlock", "notify at commandType:" + commandName(type) + " and currentCmd " + commandName(this
                    .currentCmd));
            this.commandDone = true;
            lock.notifyAll();
        }
    }

    /**
     * Maps a two-digit device code: 00 gives OK, 03 TIMEOUT, 05 CANCEL; every other code, listed
     * as an error or not, gives ERROR, so 07 and 42 both end as ERROR.
     */
    private ResultCode parseResult(String resultCode) {
        ResultCode swipeResult = ResultCode.ERROR;
        if ("00".equals(resultCode)) {
            swipeResult = ResultCode.OK;
        } else if ("03".equals(resultCode)) {
            swipeResult = ResultCode.TIMEOUT;
        } else if ("05".equals(resultCode)) {
            swipeResult = ResultCode.CANCEL;
        } else if (this.isErrorCode(resultCode)) {
            swipeResult = ResultCode.ERROR;
        }

        return swipeResult;
    }

    /**
     * Connects at most once per call: sends connect and waits up to 30 seconds on type 10, which
     * MessageHandler releases after updating connected. A timeout is only logged; the return value
     * is whatever connected holds afterwards.
     */
    private boolean ensureConnected() {
        boolean result = this.connected;
        if (!this.connected) {
            this.controller.connect(this.device);
            try {
                this.waitForCommand(30, connectCmdType);
            } catch (TimeoutException e) {
                LogUtil.errorWithThrowable("KoalscSwiperBT", "KoalscSwiperBT", e);
            }
            result = this.connected;
        }

        return result;
    }

    /**
     * True only for 01, 02, 04, 07 and 09; null and every other string give false.
     */
    private boolean isErrorCode(String resultCode) {
        return !"01".equals(resultCode) && !"02".equals(resultCode)
                && !"04".equals(resultCode) && !"07".equals(resultCode)
                && !"09".equals(resultCode) ? false : true;
    }

    // length byte, data bytes, 0x80, then zero padding to an 8-byte boundary
    private String packData(String data) {
        String res = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // write(int) keeps only the low 8 bits, so a 300-byte message records a length of 44;
            // getBytes uses the platform default charset.
            bos.write(data.getBytes().length);
            bos.write(data.getBytes());
            bos.write(128);

            // "AB" gives 02 41 42 80 followed by four zero bytes, 8 in all, before hex encoding.
            while (bos.size() % 8 != 0) {
                bos.write(0);
            }

            res = CommonUtil.bytesToHex(bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Two hex digits for each byte of the text, the bytes packData sends too.
     */
    private String toHex(String s) {
        // Hex digits are lowercase: a byte 0xAB gives "ab".
        String res = "";
        byte[] bytes = s.getBytes();
        int count = bytes.length;

        for (int i = 0; i < count; i++) {
            res = res + String.format(Locale.US, "%02x", bytes[i] & 0xFF);
        }

        return res;
    }

    @Override
    public ResultCode confirmAmount(String amount, int timeout) {
        ResultCode result = ResultCode.ERROR;
        if (!this.ensureConnected()) {
            return result;
        } else {
            try {
                // Cleared so that an OK from an earlier call cannot pass as this one's result.
                this.affirmResult = null;
                this.controller.confirmAmount(amount, timeout);
                // Released by onAmountConfirmed, or by onSwipeStatusCode while type 2 is pending. A
                // null affirmResult, as after a disconnect, counts as ERROR.
                this.waitForCommand(timeout, 2);
                if (this.affirmResult == null) {
                    this.affirmResult = ResultCode.ERROR;
                }

                result = this.affirmResult;
            } catch (TimeoutException e) {
                // Only the local wait running out reaches here; the device's own 03 arrives as a
                // code and is mapped by parseResult.
                result = ResultCode.TIMEOUT;
                this.notifyCommand(2);
            }

            return result;
        }
    }

    @Override
    public String encrypt(String message, String algoType, String factor) {
        if (!this.ensureConnected()) {
            return null;
        } else {
            // Mode 1 pads the hex text with formatData; any other mode frames the bytes with
            // packData.
            String data = 1 == transMode ? formatData(message, algoType) : packData(message);
            // Algorithm "13" waits on type 7; every other algorithm waits on type 6. onEncryptedData
            // fills response for both.
            int technicType = "13".equals(algoType) ? 7 : 6;

            try {
                // Cleared so that data another command left here is never returned as the output.
                this.response = null;
                this.controller.encrypt(algoType, data, factor);
                this.waitForCommand(30, technicType);
                // null when a status code arrived instead of data, when the device reported null,
                // or after onSwiperOff.
                return response;
            } catch (TimeoutException e) {
                return null;
            }
        }
    }

    @Override
    public Hashtable<String, String> getBankInfo() {
        // Hands out a copy so callers cannot change the table the callbacks fill.
        return (Hashtable<String, String>) results.clone();
    }

    @Override
    public void onSerialNumber(String rawResponse) {
        LogUtil.info("KoalscSwiperBT", "blueSwipe_getKsn:" + rawResponse);
        if (!TextUtils.isEmpty(rawResponse)) {
            // Drops the first 8 and last 4 hex characters and decodes the rest to text; a response
            // shorter than 12 characters makes substring throw.
            this.response = SwipeProtocol.hexToAscii(rawResponse.substring(8, rawResponse.length() - 4));
        } else {
            this.response = null;
        }

        this.notifyCommand(1);
    }

    @Override
    public void onSwipeStateChanged(HashMap<String, String> result) {
        LogUtil.info("KoalscSwiperBT", "blueSwipe_swipCard:");
        String response = result.get("swipeState");
        SwipeStatus status;
        String retDataEn = null;
        // Every swipe callback starts a fresh table, so track and PIN data from an earlier card do
        // not carry over.
        this.results.clear();
        // The mapping follows parseResult, except that a code that is neither known nor an error
        // code counts as SWIPE_OK and is itself returned, upper-cased, as the data.
        if ("00".equals(response)) {
            status = SwipeStatus.SWIPE_OK;
            retDataEn = result.get("cardNum");
            if (!TextUtils.isEmpty(retDataEn)) {
                retDataEn = retDataEn.toUpperCase(Locale.US);
                results.put("PlainAccountKey", retDataEn);
            }

            String track2 = result.get("track2");
            String track3 = result.get("track3");
            if (!TextUtils.isEmpty(track2)) {
                results.put("track2", track2.toUpperCase(Locale.US));
            }
            if (!TextUtils.isEmpty(track3)) {
                results.put("track3", track3.toUpperCase(Locale.US));
            }
            String dynamicKeyData = result.get("dynamicKeyData");
            if (!TextUtils.isEmpty(dynamicKeyData)) {
                results.put("dynamicKeyData", dynamicKeyData.toUpperCase(Locale.US));
            }
        } else if ("03".equals(response)) {
            status = SwipeStatus.SWIPE_TIMEOUT;
        } else if ("05".equals(response)) {
            status = SwipeStatus.SWIPE_CANCEL;
        } else if (this.isErrorCode(response)) {
            status = SwipeStatus.SWIPE_ERROR;
        } else {
            status = SwipeStatus.SWIPE_OK;
            retDataEn = response.toUpperCase(Locale.US);
        }

        this.swipeResult = new SwipeResult(status, retDataEn);
        // The reply's cmd tells the mode: 0c releases the type 3 wait and 09 the type 8 wait; only
        // the one swipe is waiting on gets through notifyCommand.
        if (result.get("cmd").equals("0c")) {
            this.notifyCommand(3);
        } else if (result.get("cmd").equals("09")) {
            this.notifyCommand(8);
        }

    }

    @Override
    public boolean setTransType(TransType transType) {
        if (!this.ensureConnected()) {
            return false;
        } else {
            // NORMAL_TRANS or null keep mode 2; SUPER_TRANS selects mode 1.
            int transMode1 = 2;
            // Cleared so that only an acknowledgement for this request counts.
            this.keyExchanged = false;

            try {
                if (TransType.NORMAL_TRANS == transType) {
                    transMode1 = 2;
                } else if (TransType.SUPER_TRANS == transType) {
                    transMode1 = 1;
                }

                this.controller.setTransMode(transMode1);
                this.waitForCommand(30, 0);
            } catch (TimeoutException e) {
                LogUtil.infoWithThrowable("", "", e);
            }

            // The mode changes only after the device acknowledged it, so encrypt, swipe and
            // verifyPin keep the old behaviour on failure.
            if (true == this.keyExchanged) {
                transMode = transMode1;
            }
            return this.keyExchanged;
        }
    }

    @Override
    public ResultCode verifyPin(String factor, int timeout) {
        ResultCode eResult = ResultCode.ERROR;
        if (!this.ensureConnected()) {
            return eResult;
        } else {
            try {
                // Cleared so that a null after the wait, as from onSwiperOff, maps to ERROR.
                this.response = null;
                this.controller.inputPin(timeout, factor);
                // Mode 2 waits on type 9 and other modes on type 4. Both are released by
                // onPinInput or onSwipeStatusCode.
                this.waitForCommand(timeout, this.transMode == 2 ? 9 : 4);
                // response is 00 or 02 from onPinInput, or the raw status code from
                // onSwipeStatusCode; only 00 and 05 are told apart.
                if ("00".equals(this.response)) {
                    eResult = ResultCode.OK;
                } else if ("05".equals(this.response)) {
                    eResult = ResultCode.CANCEL;
                } else {
                    eResult = ResultCode.ERROR;
                }
            } catch (TimeoutException e) {
                eResult = ResultCode.TIMEOUT;
            }

            return eResult;
        }
    }

    @Override
    public String getSerialNumber() {
        String ret = null;
        if (!this.ensureConnected()) {
            this.available = false;
        } else {
            this.response = null;
            this.controller.requestSerialNumber();
            LogUtil.error("getCSN", "swipeCardController.getKsn()");
            try {
                // Released by onSerialNumber. A timeout leaves response null.
                this.waitForCommand(30, 1);
            } catch (TimeoutException e) {
                LogUtil.infoWithThrowable("", "", e);
            }
            LogUtil.error("KoalscSwiperBT", "swipeCardController.getKsn()" + this.response);
            ret = this.response;
        }
        return ret;
    }

    @Override
    public void onTransModeSet(String result) {
        LogUtil.info("KoalscSwiperBT", "blueSwipe_exchangeKey:" + result);
        // Any reply counts as success; a failure arrives through onSwipeStatusCode instead.
        this.keyExchanged = true;
        this.notifyCommand(0);
    }

    @Override
    public void onPinInput(HashMap<String, String> inputData) {
        LogUtil.info("KoalscSwiperBT", "bleSwipe_inputPwd");
        // A null map is a failed entry: 02 makes verifyPin return ERROR.
        if (inputData == null) {
            this.response = "02";
            if ((4 == this.currentCmd) || (9 == this.currentCmd)) {
                this.notifyCommand(this.currentCmd);
            }
        } else {
            this.response = "00";
            if ("00".equals(this.response)) {
                String pin = inputData.get("pin");
                // results is not cleared here, so these fields join the card data the last swipe
                // stored, and track2 and track3 replace its copies.
                if (!TextUtils.isEmpty(pin)) {
                    results.put("pin", pin.toUpperCase(Locale.US));
                }
                String endta = inputData.get("account");
                if (!TextUtils.isEmpty(endta)) {
                    results.put("account", endta.toUpperCase(Locale.US));
                }
                String endData = inputData.get("amount");
                if (!TextUtils.isEmpty(endData)) {
                    results.put("amount", endData.toUpperCase(Locale.US));
                }
                LogUtil.info("金额密文", endData);

                String track2 = inputData.get("track2");
                String track3 = inputData.get("track3");
                if (!TextUtils.isEmpty(track2)) {
                    results.put("track2", track2.toUpperCase(Locale.US));
                }
                if (!TextUtils.isEmpty(track3)) {
                    results.put("track3", track3.toUpperCase(Locale.US));
                }
            }

            // 0d answers the type 4 wait and 0a the type 9 wait, mirroring the swipe replies 0c
            // and 09.
            if (inputData.get("cmd").equals("0d")) {
                this.notifyCommand(4);
            } else if (inputData.get("cmd").equals("0a")) {
                this.notifyCommand(9);
            }
        }
    }

    @Override
    public SwipeResult readCardNumber(String factor, int timeout) {
        if (!this.ensureConnected()) {
            return new SwipeResult(SwipeStatus.SWIPE_ERROR);
        } else {
            try {
                // Cleared so that an earlier read's card number cannot pass as this one's.
                this.registerPassword = null;
                this.controller.inputCardPin(timeout, factor);
                // Released by onRegisterPassword, or by onSwipeStatusCode with the code stored in
                // registerPassword.
                this.waitForCommand(timeout, 5);
                String cardno = null;
                SwipeStatus status;
                // An empty value, as after onSwiperOff, is an error; a code that is neither known
                // nor an error code is taken as the card number.
                if (TextUtils.isEmpty(this.registerPassword)) {
                    status = SwipeStatus.SWIPE_ERROR;
                } else if ("05".equals(this.registerPassword)) {
                    status = SwipeStatus.SWIPE_CANCEL;
                } else if ("03".equals(this.registerPassword)) {
                    status = SwipeStatus.SWIPE_TIMEOUT;
                } else if (this.isErrorCode(this.registerPassword)) {
                    status = SwipeStatus.SWIPE_ERROR;
                } else {
                    status = SwipeStatus.SWIPE_OK;
                    cardno = this.registerPassword;
                }

                return new SwipeResult(status, cardno);
            } catch (TimeoutException e) {
                return new SwipeResult(SwipeStatus.SWIPE_ERROR);
            }
        }
    }

    @Override
    public void onEncryptedData(String data) {
        LogUtil.info("KoalscSwiperBT", "bleuSwipe_encryptData:" + data);
        if (data != null) {
            this.response = data.toUpperCase(Locale.US);
        } else {
            this.response = null;
        }
        // Only a pending encrypt of either algorithm is released; otherwise the data stays in
        // response without waking anyone.
        if ((currentCmd == 7) || (currentCmd == 6)) {
            this.notifyCommand(currentCmd);
        }
    }

    @Override
    public boolean stopSwiper() {
        // Does nothing; close calls it and ignores the result.
        return false;
    }

    @Override
    public SwipeResult swipe(String factor, int timeout) {
        if (!this.ensureConnected()) {
            return new SwipeResult(SwipeStatus.SWIPE_ERROR, null);
        } else {
            this.controller.swipe(timeout, factor);
            this.swipeResult = null;

            try {
                // A timeout is only logged; the result then comes from whatever callback filled
                // swipeResult, or becomes SWIPE_ERROR.
                this.waitForCommand(timeout, this.transMode == 2 ? 8 : 3);
            } catch (TimeoutException e) {
                LogUtil.infoWithThrowable("", "", e);
            }

            if (null == this.swipeResult) {
                this.swipeResult = new SwipeResult(SwipeStatus.SWIPE_ERROR, null);
            }

            return this.swipeResult;
        }
    }

    @Override
    public void onAmountConfirmed(String result) {
        LogUtil.info("KoalscSwiperBT", "blueSwipe_affirmAmount:" + result);
        this.affirmResult = this.parseResult(result);
        this.notifyCommand(2);
    }

    @Override
    public boolean close() {
        if (this.controller != null) {
            this.stopSwiper();
            this.controller.stop();
        }

        // Afterwards the controller is null, so this instance is not used for further commands;
        // the return value is always true.
        this.adapter = null;
        this.device = null;
        this.controller = null;
        return true;
    }

    @Override
    public void onRegisterPassword(String password) {
        LogUtil.info("KoalscSwiperBT", "blueSwipe_registerPwd:" + password);
        // Holds either the card number or, through onSwipeStatusCode, a status code;
        // readCardNumber tells them apart.
        this.registerPassword = password;
        this.notifyCommand(5);
    }

    @Override
    public boolean isConnected() {
        // Reflects available, not the live connected flag.
        return this.available;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.BLUETOOTH;
    }

    @Override
    public void onSwipeStatusCode(String code) {
        LogUtil.info("KoalscSwiperBT", "currentCmdType:" + commandName(currentCmd) + " and blueSwipe_getLastError:"
                + code);

        // Code 21 is handled as a disconnect, which ends any pending wait.
        if ("21".equals(code)) {
            this.onSwiperOff();
            return;
        } else {
            // Other codes go into the answer field of the pending command, which is then released.
            // With currentCmd 10 nothing is written, so ensureConnected wakes with connected still
            // false; with -1, notifyCommand gets -1 and only sets commandDone.
            if (this.currentCmd == 1) {
                this.response = null;
            } else if (this.currentCmd == 0) {
                if (this.parseResult(code) == ResultCode.OK) {
                    this.keyExchanged = true;
                } else {
                    this.keyExchanged = false;
                }
            } else if ((this.currentCmd == 9) || (this.currentCmd == 4)) {
                this.response = code;
            } else if ((this.currentCmd == 3) || (this.currentCmd == 8)) {
                // Same mapping as onSwipeStateChanged, but the results table is left as it was.
                SwipeStatus status;
                String retDataEn = null;

                if ("00".equals(code)) {
                    status = SwipeStatus.SWIPE_OK;
                } else if ("03".equals(code)) {
                    status = SwipeStatus.SWIPE_TIMEOUT;
                } else if ("05".equals(code)) {
                    status = SwipeStatus.SWIPE_CANCEL;
                } else if (this.isErrorCode(code)) {
                    status = SwipeStatus.SWIPE_ERROR;
                } else {
                    status = SwipeStatus.SWIPE_OK;
                    retDataEn = code.toUpperCase(Locale.US);
                }

                this.swipeResult = new SwipeResult(status, retDataEn);
            } else if ((this.currentCmd == 7) || (this.currentCmd == 6)) {
                this.response = null;
            } else if (this.currentCmd == 2) {
                this.affirmResult = this.parseResult(code);
            } else if (this.currentCmd == 5) {
                this.registerPassword = code;
            }

            this.notifyCommand(this.currentCmd);
        }
    }

    @Override
    public void onSwiperOff() {
        // The swiper_off broadcast tells the app the reader is gone; connected itself is cleared
        // only by MessageHandler's message 16.
        Intent intent = new Intent("swiper_off");
        this.context.sendBroadcast(intent);
        LogUtil.info("KoalscSwiperBT", "blueSwipe_disConnect： currentCmdType:" + this.commandName(this.currentCmd)
                + " blueSwipe_disConnect");
        // -1 releases whatever wait is pending and leaves its result field as it was, usually
        // null, which each command maps to an error.
        this.notifyCommand(-1);
    }
}
