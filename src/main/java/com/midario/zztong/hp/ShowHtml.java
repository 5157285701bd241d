/*
 * Shows a web page in an embedded WebView under a title bar. The page address and the title come
 * from the launching intent's "ShowHtml_Html_Path_Key" and "ShowHtml_Title_Key" extras. The back
 * button closes the screen, and a ShowHtmlChromeClient drives the progress bar.
 */
package com.midario.zztong.hp;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midario.framework.LogUtil;
import com.midario.zztong.cmbc.R;

public class ShowHtml extends ZZTong implements View.OnClickListener {
    @Override
    public void onClick(View arg0) {
        // Only the back button is handled here; any other view id falls through and is ignored.
        switch (arg0.getId()) {
            case R.id.goBackButton:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showhtml);

        TextView titleLabel = (TextView) findViewById(R.id.navigationBarTitleTextView);
        String title = getIntent().getStringExtra("ShowHtml_Title_Key");
        titleLabel.setText(title);

        Button closeButton = (Button) findViewById(R.id.goBackButton);
        closeButton.setOnClickListener(this);

        WebView webView = (WebView) findViewById(R.id.userServiceWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.requestFocus();

        // The extra is loaded exactly as given, so a caller passes a complete address, as Transfer
        // does from its caption button; JavaScript was enabled above, before loading.
        String htmlPath = getIntent().getStringExtra("ShowHtml_Html_Path_Key");
        LogUtil.info("ShowHtml", "url:" + htmlPath);
        webView.loadUrl(htmlPath);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView.setWebChromeClient(new ShowHtmlChromeClient(this, progressBar));
    }

}
