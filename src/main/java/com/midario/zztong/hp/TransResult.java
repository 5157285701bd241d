/*
 * Shows a finished transaction's receipt, built from a serialized TransactionInfo. For a
 * successful transaction whose action is not 13, it also collects and uploads a customer
 * signature. Tapping the signature image opens SignatureActivity with request code 1, and
 * onActivityResult keeps the returned bitmap and shows a scaled copy. Save sends the signature and
 * a rendering of the receipt area to "uploadSign.do", each hex encoded and paired with a CRC32
 * checksum string, and handleResponseWithListener reports the outcome. The checksum object, the
 * signature bitmap and the signature image's clickable state are shared across these steps, and
 * the back key is swallowed.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midario.framework.AppState;
import com.midario.framework.LogUtil;
import com.midario.framework.LuaTableHelper;
import com.midario.framework.util.DateFormatter;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.model.TransactionInfo;

import lua.runtime.core.vm.ParsedResponse;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.zip.CRC32;

public class TransResult extends ZZTong implements View.OnClickListener {
    private TransactionInfo bill;
    /**
     * Read from the "action" byte extra; -1 when absent, which makes onCreate skip all receipt
     * setup.
     */
    private byte action;
    private View contentView;
    ImageView signatureImage;
    /**
     * Full-size decoded signature kept for upload; the image view only shows a scaled copy of it.
     */
    private Bitmap signatureBitmap;
    /**
     * Created only when the signature section is enabled; the same instance is passed to every
     * computeChecksum call in uploadSignature.
     */
    private CRC32 checksum;

    /**
     * Elapsed-realtime time of the last accepted save tap, used to drop save taps that come less
     * than 1000 ms apart.
     */
    private long lastClickTime = 0;

    /**
     * The signature image is made unclickable first, so the pad cannot be reopened while the
     * request is pending; a failure response re-enables it. If either image fails to encode, the
     * method logs the failure and calls broadcastFinish instead of posting.
     */
    final void uploadSignature(Bitmap b) {
        signatureImage.setClickable(false);
        showProgress(this, getResources().getString(R.string.pleasewait));
        Hashtable<String, String> postData = new Hashtable<String, String>();
        postData.put("channel", AppState.channel);
        byte[] encodedData;
        if (b == null) {
            // no signature drawn: upload a blank white image of the same size
            b = Bitmap.createBitmap(signatureImage.getWidth(), signatureImage.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(b);
            canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            canvas.drawColor(Color.WHITE);
            canvas.restore();
            // Only the locally created bitmap is recycled after encoding; a bitmap passed in is
            // left to its owner, which for save is signatureBitmap.
            encodedData = CommonUtil.bitmapToBytes(b);
            b.recycle();
        } else {
            encodedData = CommonUtil.bitmapToBytes(b);
        }
        if (encodedData != null && encodedData.length != 0) {
            // Both images travel as hex text, each with a checksum string from the shared CRC32;
            // the keys pair as sign/signCheck and bill/billCheck.
            String encodedString = CommonUtil.bytesToHex(encodedData);
            String encodedDataChecksumString = CommonUtil.computeChecksum(checksum, encodedData);
            postData.put("sign", encodedString);
            postData.put("signCheck", encodedDataChecksumString);

            // The receipt area had its drawing cache enabled in onCreate. If no cache is
            // available, the view is drawn into a new ARGB_8888 bitmap, and only that one is
            // recycled after encoding.
            Bitmap bb = findViewById(R.id.transResult_content).getDrawingCache();
            byte[] bbEncodedData;
            if (bb == null) {
                View billView = findViewById(R.id.transResult_content);
                bb = Bitmap.createBitmap(billView.getWidth(), billView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas bc = new Canvas(bb);
                billView.draw(bc);
                bbEncodedData = CommonUtil.bitmapToBytes(bb, 100);
                bb.recycle();
            } else {
                bbEncodedData = CommonUtil.bitmapToBytes(bb, 100);
            }
            if (bbEncodedData == null || bbEncodedData.length == 0) {
                LogUtil.error("TransResult", "Cannot get bill bitmap!");
                broadcastFinish();
                return;
            }
            // This local string shadows the bill field, which is why this.bill is used below for
            // the transaction time and serial number.
            String bill = CommonUtil.bytesToHex(bbEncodedData);
            postData.put("bill", bill);
            postData.put("billCheck", CommonUtil.computeChecksum(checksum, bbEncodedData));
            postData.put("transTime", this.bill.getTransTime());
            postData.put("transSN", this.bill.getTransSn());

            // The progress dialog shown at the start stays up until handleResponseWithListener
            // dismisses it.
            postRequest(this, "uploadSign.do", postData);
        } else {
            LogUtil.error("TransResult", "Cannot get signature bitmap!");
            broadcastFinish();
        }
    }

    /**
     * A result code of exactly 1 counts as success; any other value, such as 0 or 2, is failure.
     */
    private boolean isSuccess() {
        return 1 == bill.getResultCode();
    }

    /**
     * Request code 1 is the value onActivityResult matches to read the signature.
     */
    private void startSignatureActivity() {
        Intent intent = new Intent(this, SignatureActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * The listener argument is not used; the base handler gets a TransResultEnableClickListener
     * instead. When the base returns false, the body is parsed and responseCode goes through
     * String.valueOf and parseDouble, so 0.0 becomes "0.0" and then 0.0, which means saved. The
     * method always returns true.
     */
    @Override
    public boolean handleResponseWithListener(final String aUrl, Hashtable<String, Object> r, boolean close,
                                              DialogInterface.OnClickListener listener) {
        dismissProgress();
        if (super.handleResponseWithListener(aUrl, r, close, new TransResultEnableClickListener(this))) {
        } else {
            byte[] data = (byte[]) r.get("respData");
            ParsedResponse pr = LuaTableHelper.parseLuaTable(data, binaryResponse);
            Object o = pr.get("responseCode");
            String resCode = String.valueOf(o);
            LogUtil.info("------------", resCode);
            double resultCode = Double.parseDouble(resCode);
            // On success the signature image stays unclickable, save is hidden and back is shown,
            // so the signature can no longer be changed or resent. On failure the image is enabled
            // again so the user can sign again and retry.
            if (0.0 == resultCode) {
                Toast.makeText(this, getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                findViewById(R.id.goBackButton).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_save).setVisibility(View.INVISIBLE);
            } else {
                signatureImage.setClickable(true);
                Toast.makeText(this, getResources().getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                // The previous bitmap is recycled before it is replaced, so only one decoded
                // full-size signature is held.
                if (RESULT_OK == resultCode) {
                    if (signatureBitmap != null) {
                        signatureBitmap.recycle();
                        signatureBitmap = null;
                    }
                    byte[] b = intent.getByteArrayExtra("signature");
                    signatureBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(b));
                    if (signatureBitmap != null) {
                        int width = signatureImage.getWidth();
                        int height = signatureImage.getHeight();
                        // The scaled copy matches the image view's current size and is only
                        // displayed; signatureBitmap stays full size for upload.
                        Bitmap newBitmap = Bitmap.createScaledBitmap(signatureBitmap, width, height, false);
                        signatureImage.setImageBitmap(newBitmap);
                    } else {
                        LogUtil.error("TransResult", "signatureBitmap null");
                    }
                    findViewById(R.id.tv_signature_hints).setVisibility(View.GONE);
                } else {
                    // On cancel, the hint comes back only when no earlier signature exists, so
                    // cancelling a re-sign keeps the previous one.
                    if (signatureBitmap == null) {
                        findViewById(R.id.tv_signature_hints).setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBackButton:
                broadcastFinish();
                break;
            case R.id.btn_save:
                // ignore repeated taps within one second
                long now = SystemClock.elapsedRealtime();
                // For example, with taps at 5000 ms and 5600 ms the gap of 600 is under 1000, so
                // the second tap returns early; a tap at 6100 is accepted and becomes the new
                // reference.
                if ((now - lastClickTime) >= 1000) {
                    lastClickTime = SystemClock.elapsedRealtime();
                } else {
                    return;
                }
                // Without a signature, the user gets an alert with separate OK and cancel
                // listeners instead of an upload.
                if (signatureBitmap == null) {
                    showAlertWithTwoListeners(this, null, getString(R.string.no_signature_tips), true,
                            new TransResultOkListener(this), new TransResultCancelListener(this));
                    return;
                }
                uploadSignature(signatureBitmap);
                break;
            case R.id.iv_signature:
                startSignatureActivity();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transferresult);
        contentView = findViewById(R.id.transResult_content);
        signatureImage = (ImageView) findViewById(R.id.iv_signature);
        // Drawing caches are enabled and built here so that getDrawingCache in uploadSignature can
        // return a bitmap; the fallback rendering there covers the case where it does not.
        signatureImage.setDrawingCacheEnabled(true);
        signatureImage.buildDrawingCache();
        contentView.setDrawingCacheEnabled(true);
        contentView.buildDrawingCache();

        action = getIntent().getByteExtra("action", (byte) -1);
        // With no "action" extra, everything below is skipped, including reading the bill and
        // registering every click listener.
        if (-1 != action) {
            // Amount, fee and total are stored in hundredths and divided by 100.0 for display, so
            // 1234 reaches formatAmount as 12.34. The transaction time is reformatted from
            // yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss.
            bill = (TransactionInfo) getIntent().getSerializableExtra("TransResult_Bill_Key");
            findViewById(R.id.goBackButton).setOnClickListener(this);

            ((TextView) findViewById(R.id.transTime))
                    .setText(DateFormatter.convert(DateFormatter.convert(bill.getTransTime(), "yyyyMMddHHmmss"), "yyyy-MM-dd HH:mm:ss"));

            ((TextView) findViewById(R.id.transStatus)).setText(bill.getTransStatus());
            ((TextView) findViewById(R.id.transSn)).setText(bill.getTransSn());

            ((TextView) findViewById(R.id.cardNoIn)).setText(bill.getCardNoIn());
            ((TextView) findViewById(R.id.cardNoOut)).setText(bill.getCardNoOut());

            ((TextView) findViewById(R.id.amount)).setText(CommonUtil.formatAmount(bill.getAmount() / 100.0));
            ((TextView) findViewById(R.id.fee)).setText(CommonUtil.formatAmount(bill.getFee() / 100.0));
            ((TextView) findViewById(R.id.total)).setText(CommonUtil.formatAmount(bill.getTotal() / 100.0));

            // Back is hidden here and shown again in handleResponseWithListener only after a
            // successful save.
            if (isSuccess() && action != 13) {
                checksum = new CRC32();
                findViewById(R.id.goBackButton).setVisibility(View.GONE);
                findViewById(R.id.layout_signature).setVisibility(View.VISIBLE);
                signatureImage.setOnClickListener(this);
                findViewById(R.id.btn_save).setOnClickListener(this);
            } else {
                findViewById(R.id.layout_signature).setVisibility(View.GONE);
                findViewById(R.id.btn_save).setVisibility(View.GONE);
            }

            // Action 8 maps to the transfer string, 13 to same_transfer and 15 to super_transfer;
            // any other action gets an empty type label.
            String transTypeString =
                    (8 == action ? getResources().getString(R.string.transfer) :
                            (13 == action ? getResources().getString(R.string.same_transfer) :
                                    (15 == action ? getResources().getString(R.string.super_transfer) : ""))
                    );
            ((TextView) findViewById(R.id.transType)).setText(transTypeString);
            ((TextView) findViewById(R.id.card_in_name)).setText(getIntent().getStringExtra("TransResult_Card_In_Name_Key"));

            // The failure-reason row is shown only for a failed transaction with action 15.
            if (!isSuccess() && action == 15) {
                findViewById(R.id.fail_row).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.trans_fail_reason)).setText(bill.getDescription());
            }

            TextView tvDealResult = (TextView) findViewById(R.id.tvDealResult);
            ImageView ivDealResult = (ImageView) findViewById(R.id.ivDealResult);

            if (isSuccess()) {
                tvDealResult.setText(R.string.deal_success);
                ivDealResult.setImageResource(R.drawable.transfer_success);
            } else {
                tvDealResult.setText(R.string.deal_fail);
                ivDealResult.setImageResource(R.drawable.transfer_fail);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the full-size bitmap is recycled here; the scaled copy held by the image view is
        // not touched.
        if (signatureBitmap != null) {
            signatureBitmap.recycle();
            signatureBitmap = null;
        }
    }

    /**
     * The back key is always consumed, so it never closes this screen; every other key goes to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int arg0, KeyEvent arg1) {
        return arg0 == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(arg0, arg1);
    }
}
