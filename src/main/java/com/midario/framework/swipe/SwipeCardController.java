/*
 * Wraps an audio card reader as a SwipeDevice for swiping cards, entering PINs, confirming
 * amounts, encrypting data and reading the serial number. The constructor hooks up DataListener
 * and StatusListener, whose callbacks write the state field and the cached card fields through the
 * static dispatch methods. The reader operations first call reportState, then return a failure
 * result (TIMEOUT, SWIPE_ERROR or null) while state is 0; otherwise they forward to the reader and
 * map its int or string reply to ResultCode or SwipeStatus. setTransType sets mode, which decides
 * how encrypt formats data. close nulls the reader, so it must be the last call.
 */
package com.midario.framework.swipe;

import android.content.Context;
import android.text.TextUtils;

import card.reader.audio.AudioCardReader;

import com.midario.framework.LogUtil;
import com.midario.framework.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * 刷卡控制类封装
 */
class SwipeCardController implements SwipeDevice {

	/**
	 * Every reader call goes through this field; after close it is null, and any method here that
	 * touches it throws NullPointerException.
	 */
	private AudioCardReader swiper = null;

    /**
     * 交易模式，默认为普通交易(2)，加密交易为1
     */
    private int mode = 2;

    /**
     * 刷卡器的状态，0表示刷卡器不可用
     */
    private int state = 0;

    /**
     * 缓存的刷卡数据
     */
    private Hashtable<String, String> cachedData = new Hashtable<String, String>();

    /** 刷卡构造器 */
    public SwipeCardController(Context context) {

    	// Until the first status callback arrives, state stays 0, and each reader operation
    	// returns its failure result.
    	swiper = new AudioCardReader(context);

        swiper.setDataListener(new DataListener(this));

        swiper.setStatusListener(new StatusListener(this));
    }

    /**
     * 将字符串转换为16进制字符串，并以0补齐到16位的倍数
     */
    private String padHexData(String data, String binaryFlag) {
        // Example with binaryFlag "15": "abc" becomes 616263, then 61626380, then is zero-filled
        // to 6162638000000000 (16 hex digits, eight bytes); without that flag, 616263 is padded to
        // 16 digits directly.
        String hexData = toHex(data);
        if ("15".equals(binaryFlag)) {
            hexData += "80";
        }
        // A length that is already a multiple of 16 is returned unchanged, so empty data with any
        // other flag gives an empty string.
        if (hexData.length() % 16 != 0) {
            StringBuilder tempBuilder = new StringBuilder();
            tempBuilder.append(hexData);
            while (tempBuilder.toString().length() % 16 != 0) {
                tempBuilder.append("0");
            }
            hexData = tempBuilder.toString();
        }
        return hexData;
    }

    /**
     * 加长度前缀，按0x80加补0的方式填充到8字节的倍数后转为16进制
     */
    private String packAndEncode(String data) {
        // Stays null and is returned as null if a write throws.
        String binary = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Only the low eight bits of the byte count reach the stream, so a 300-byte text is
            // prefixed with 44.
            int byteSize = data.getBytes().length;
            buffer.write(byteSize);
            buffer.write(data.getBytes());
            // Example: "abc" gives 03 61 62 63 80 plus three 00 bytes, which is 0361626380000000;
            // a 6-byte text fills exactly eight bytes and gets no zeros.
            buffer.write(0x80);
            while (buffer.size() % 8 != 0) {
                buffer.write(0x00);
            }
            binary = CommonUtil.bytesToHex(buffer.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return binary;
    }

    /**
     * 设置刷卡器状态
     */
    private void setState(int state) {
        this.state = state;
    }

    /**
     * 供状态监听回调设置刷卡器状态
     */
    static void dispatchState(SwipeCardController controller, int state) {
        // Static entry points let the listener classes reach the private setter and cache method.
        controller.setState(state);
    }

    /**
     * 供数据监听回调缓存刷卡数据
     */
    static void dispatchCardData(SwipeCardController controller, HashMap<String, String> tlv) {
        controller.cacheUpperFields(tlv);
    }

    /**
     * 缓存刷卡数据
     */
    private void cacheUpperFields(HashMap<String, String> tlv) {
        // A missing or empty key is left out of the cache rather than stored as empty.
        String account = tlv.get("account");
        String inputPin = tlv.get("pin");
        String amount = tlv.get("amount");
        String track2 = tlv.get("track2");
        String track3 = tlv.get("track3");
        String dynamicKeyData = tlv.get("dynamicKeyData");
        // Clearing first means a field from an earlier card does not survive when the new map
        // lacks it.
        cachedData.clear();
        if (!TextUtils.isEmpty(account)) {
            // Locale.US keeps upper-casing the same whatever the device's default locale is.
            cachedData.put("account", account.toUpperCase(Locale.US));
        }
        if (!TextUtils.isEmpty(inputPin)) {
            cachedData.put("pin", inputPin.toUpperCase(Locale.US));
        }
        if (!TextUtils.isEmpty(amount)) {
            cachedData.put("amount", amount.toUpperCase(Locale.US));
        }
        if (!TextUtils.isEmpty(track2)) {
            cachedData.put("track2", track2.toUpperCase(Locale.US));
        }
        if (!TextUtils.isEmpty(track3)) {
            cachedData.put("track3", track3.toUpperCase(Locale.US));
        }
        if (!TextUtils.isEmpty(dynamicKeyData)) {
            cachedData.put("dynamicKeyData", dynamicKeyData.toUpperCase(Locale.US));
        }
    }

    /**
     * 判断是否为失败信息
     */
    private boolean isFailureCode(String code) {
        // Used by encrypt, readCardNumber and swipe to tell a failure reply from returned data; 03
        // and 05 are not in this set, so those callers test them on their own.
        return "01".equals(code) || "02".equals(code) || "04".equals(code) || "07".equals(code) || "09".equals(code);
    }

    /**
     * 字符串转为16进制
     */
    private String toHex(String data) {
        // Empty text yields an empty string.
        String hexValue = "";
        byte[] bytes = data.getBytes();
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            // Two lowercase digits per byte of the text, the bytes packAndEncode sends too, so a
            // newline (10) gives 0a.
            hexValue += String.format(Locale.US, "%02x", bytes[i] & 0xFF);
        }
        return hexValue;
    }

    /**
     * 确认金额
     */
    @Override
    public ResultCode confirmAmount(String data, int timeout) {
        ResultCode resultCode;
        try {
            swiper.reportState();
            // An unavailable reader reports TIMEOUT, the same result as a timed-out confirmation.
            if (state == 0) {
                resultCode = ResultCode.TIMEOUT;
            } else {
                // true maps to OK and false to CANCEL.
                boolean affirmAmount = swiper.confirmAmount(data, timeout);
                LogUtil.info("swipeCardController", "affirmAmount: " + affirmAmount + " amount:" + data);
                if (affirmAmount) {
                    resultCode = ResultCode.OK;
                } else {
                    resultCode = ResultCode.CANCEL;
                }
            }
        } catch (TimeoutException e) {
            resultCode = ResultCode.TIMEOUT;
        }
        return resultCode;
    }

    @Override
    public String encrypt(String data, String binaryFlag, String factor) {
        // Stays null for an unavailable reader, a timeout, an empty reply or a failure code, so
        // the caller cannot tell these cases apart.
        String result = null;
        try {
            swiper.reportState();
            if (state != 0) {
                LogUtil.info("swipeCardController",
                        "data.length:" + data.length() + " factor:" + factor);
                String finalData;
                // mode is 1 only after a SUPER_TRANS switch that the reader accepted; every other
                // mode uses the length-prefixed packing.
                if (1 == mode) {
                    finalData = padHexData(data, binaryFlag);
                } else {
                    finalData = packAndEncode(data);
                }
                LogUtil.info("swipeCardController",
                        "d.length:" + finalData.length() + " factor:" + factor);
                // binaryFlag goes to the reader as well as choosing the padding in padHexData.
                String encryptedData = swiper.encrypt(binaryFlag, finalData, factor);
                if (!TextUtils.isEmpty(encryptedData) && !isFailureCode(encryptedData)) {
                    result = encryptedData.toUpperCase(Locale.US);
                }
            }
        } catch (TimeoutException e) {
        }

        return result;
    }

    /**
     * 获取刷卡后的银行卡参数
     */
    @Override
    public Hashtable<String, String> getBankInfo() {
        Hashtable<String, String> bankInfoTemp;
        swiper.reportState();
        if (state == 0) {
            bankInfoTemp = null;
        } else {
            // The returned table holds whatever the last data callback cached, and it is empty if
            // no callback has arrived.
            swiper.notifyCardData();
            // The clone is a separate table, so a later clear() or put() from a new card does not
            // change what the caller holds.
            bankInfoTemp = (Hashtable<String, String>) cachedData.clone();
        }
        return bankInfoTemp;
    }

    /**
     * 设置需要的交易类型
     */
    @Override
    public boolean setTransType(TransType transType) {
        boolean startTranstype = false;
        // A null or unknown transType falls into the last branch and asks for mode 2.
        int newMode = 2;
        try {
            if (TransType.NORMAL_TRANS == transType) {
                newMode = 2;
            } else if (TransType.SUPER_TRANS == transType) {
                newMode = 1;
            } else {
                newMode = 2;
            }
            String result = swiper.setTransMode(newMode);
            // Any reply other than "00", or a timeout, returns false.
            if ("00".equals(result)) {
                startTranstype = true;
            }
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // mode changes only after the reader accepts it, so a failed switch leaves encrypt
        // formatting data for the previous mode.
        if (true == startTranstype) {
            mode = newMode;
        }
        return startTranstype;
    }

    @Override
    public ResultCode verifyPin(String factor, int timeout) {
        ResultCode resultCode;
        try {
            swiper.reportState();
            if (state == 0) {
                resultCode = ResultCode.TIMEOUT;
            } else {
                LogUtil.info("swipeCardController", "inputPwd factor: " + factor);
                int inputPwd = swiper.inputPin(timeout, factor);
                LogUtil.info("swipeCardController", "inputPwd status: " + inputPwd);
                // 0 maps to OK, 1 to CANCEL and any other number to ERROR; an unavailable reader
                // or a timeout gives TIMEOUT.
                resultCode = ResultCode.ERROR;
                if (inputPwd == 0) {
                    resultCode = ResultCode.OK;
                } else if (1 == inputPwd) {
                    resultCode = ResultCode.CANCEL;
                }
            }
        } catch (TimeoutException e) {
            resultCode = ResultCode.TIMEOUT;
        }
        return resultCode;
    }

    /**
     * 获取刷卡器的KSN
     */
    @Override
    public String getSerialNumber() {
        String csn = null;
        try {
            swiper.reportState();
            LogUtil.info("swipeCardController", "getCsn swipeState:" + state);
            if (state == 0) {
                try {
                    // On an unavailable reader, this waits 500 ms and then returns null; a timeout
                    // also returns null.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                String serialNumber = swiper.readSerialNumber();
                LogUtil.info("swipeCardController", "getKsn: " + serialNumber);
                csn = serialNumber;
            }
        } catch (TimeoutException e) {
        }
        return csn;
    }

    @Override
    public SwipeResult readCardNumber(String factor, int timeout) {
        SwipeResult swipeResult;
        try {
            swiper.reportState();
            if (state == 0) {
                swipeResult = new SwipeResult(SwipeStatus.SWIPE_ERROR);
            } else {
                // 05 maps to cancel, 03 to timeout and the failure codes to error; any other
                // non-empty reply is returned unchanged as the cryptogram, without upper-casing.
                String registerPwd = swiper.inputCardPin(timeout, factor);
                String cryptogram = null;
                SwipeStatus swipeStatus = SwipeStatus.SWIPE_ERROR;
                if (TextUtils.isEmpty(registerPwd)) {
                    swipeStatus = SwipeStatus.SWIPE_ERROR;
                } else if ("05".equals(registerPwd)) {
                    swipeStatus = SwipeStatus.SWIPE_CANCEL;
                } else if ("03".equals(registerPwd)) {
                    swipeStatus = SwipeStatus.SWIPE_TIMEOUT;
                } else if (isFailureCode(registerPwd)) {
                    swipeStatus = SwipeStatus.SWIPE_ERROR;
                } else {
                    swipeStatus = SwipeStatus.SWIPE_OK;
                    cryptogram = registerPwd;
                }
                LogUtil.info("swipeCardController", "registerPwd status: " + swipeStatus + " factor: " + factor);
                swipeResult = new SwipeResult(swipeStatus, cryptogram);
            }
        } catch (TimeoutException e) {
            // A thrown timeout is reported here as SWIPE_ERROR, not SWIPE_TIMEOUT.
            swipeResult = new SwipeResult(SwipeStatus.SWIPE_ERROR);
        }

        return swipeResult;
    }

    @Override
    public boolean stopSwiper() {
        // The reader is not called, so the result is true unless the logging call throws.
        boolean isSuccess = true;
        try {
        	LogUtil.info("swipeCardController", "ignore stop swiper");
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 刷卡
     * 
     * @param factor
     *            加密因子
     * @param timeout
     *            超时(秒)
     * @return （参见SwipeResult）
     */
    @Override
    public SwipeResult swipe(String factor, int timeout) {

        SwipeResult swipeResult;
        try {
            swiper.reportState();

            if (state == 0) {
                swipeResult = new SwipeResult(SwipeStatus.SWIPE_ERROR);
            } else {
                String readTrackData = swiper.swipe(timeout, factor);

                String openCardNo = null;
                SwipeStatus swipeStatus = SwipeStatus.SWIPE_ERROR;
                // 00 means success without a card number; any other code that is not a failure
                // code is upper-cased and returned as the card number. No reply is a failure.
                if (TextUtils.isEmpty(readTrackData)) {
                    swipeStatus = SwipeStatus.SWIPE_ERROR;
                } else if ("00".equals(readTrackData)) {// 交易完成
                    swipeStatus = SwipeStatus.SWIPE_OK;
                } else if ("03".equals(readTrackData)) {// 刷卡超时
                    swipeStatus = SwipeStatus.SWIPE_TIMEOUT;
                } else if ("05".equals(readTrackData)) {// 取消
                    swipeStatus = SwipeStatus.SWIPE_CANCEL;
                } else if (isFailureCode(readTrackData)) {// 失败（请重新刷卡）
                    swipeStatus = SwipeStatus.SWIPE_ERROR;
                } else {// 成功交易
                    swipeStatus = SwipeStatus.SWIPE_OK;
                    openCardNo = readTrackData.toUpperCase(Locale.US);
                }

                LogUtil.info("swipeCardController", "swipe result: " + swipeStatus + " factor:"
                        + factor);
                swipeResult = new SwipeResult(swipeStatus, openCardNo);
            }
        } catch (TimeoutException e) {
            // A thrown timeout here gives SWIPE_TIMEOUT, unlike readCardNumber, which reports
            // SWIPE_ERROR.
            swipeResult = new SwipeResult(SwipeStatus.SWIPE_TIMEOUT);
        }
        return swipeResult;
    }

    @Override
    public boolean close() {
        stopSwiper();

        LogUtil.info("swipeCardController", "CloseSinWave");
        // After release the reader is dropped, and close returns true whatever the outcome.
        swiper.release();
        swiper = null;
        
        return true;

    }

	@Override
	public boolean isConnected() {
		// Returns true regardless of state; an unavailable reader shows up only through the state
		// checks in the reader operations.
		return true;
	}

	@Override
	public ConnectionType getConnectionType() {
		return ConnectionType.VOICE;
	}

}
