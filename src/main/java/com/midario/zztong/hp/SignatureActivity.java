/*
 * Captures a handwritten signature in an HPSignatureView and returns it to the caller as encoded
 * image bytes. Save renders the view and encodes it. It then finishes with RESULT_OK carrying
 * "signature" bytes, or with RESULT_CANCELED when encoding yields nothing or the view reports
 * itself empty; in both cases an "empty" flag goes back. Clear wipes the strokes and keeps the
 * screen open. TransResult starts this screen with request code 1 and reads these extras.
 */
package com.midario.zztong.hp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.midario.framework.LogUtil;
import com.midario.framework.util.CommonUtil;
import com.midario.framework.ui.HPSignatureView;
import com.midario.zztong.cmbc.R;

public class SignatureActivity extends Activity implements View.OnClickListener {
    private HPSignatureView signatureView = null;
    View signatureAll = null;
    TextView hintsTextView = null;

    @Override
    public void onClick(View v) {
        Intent data;
        switch (v.getId()) {
            case R.id.btn_save:
                data = new Intent();
                byte[] b;
                // The drawing cache belongs to the view, so only the bitmap made in the fallback
                // branch is recycled after encoding.
                Bitmap bm = signatureView.getDrawingCache();
                if (bm == null) {
                    // no drawing cache: render the view into a fresh bitmap
                    bm = Bitmap.createBitmap(signatureView.getWidth(), signatureView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    signatureView.draw(canvas);
                    b = CommonUtil.bitmapToBytes(bm, 100);
                    bm.recycle();
                } else {
                    b = CommonUtil.bitmapToBytes(bm, 100);
                }
                boolean contentIsEmpty = signatureView.isEmpty();
                // The "empty" flag is attached on both outcomes, so the caller can tell a blank
                // pad apart from a failed encode.
                data.putExtra("empty", contentIsEmpty);
                // Cancelled when any one holds: no bytes, zero bytes, or a blank pad; a non-empty
                // byte array still cancels if the view says it is empty.
                if (b == null || b.length == 0 || contentIsEmpty) {
                    LogUtil.error("Sign", "getSignature failed! contentEmpty? " + contentIsEmpty);
                    setResult(RESULT_CANCELED, data);
                } else {
                    LogUtil.info("Sign", "b.size:" + b.length);
                    data.putExtra("signature", b);
                    setResult(RESULT_OK, data);
                }
                finish();
                break;
            case R.id.btn_clear:
                signatureView.clearText();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signature_activity);
        signatureAll = findViewById(R.id.sig_all);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_clear).setOnClickListener(this);
        hintsTextView = (TextView) findViewById(R.id.tv_hints);
        signatureView = (HPSignatureView) findViewById(R.id.hpSigView);
        // Strokes are drawn red at size 5, and the empty listener receives this activity.
        signatureView.setTextColor(Color.RED);
        signatureView.setTextSize(5f);
        signatureView.setOnEmptyListener(new SignatureActivityEmptyListener(this));
    }

}
