/*
 * Hides the page-load progress bar once the WebView reports progress of 100 or more. Earlier
 * values are only logged, and nothing here shows the bar again.
 */
package com.midario.zztong.hp;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.midario.framework.LogUtil;

class ShowHtmlChromeClient extends WebChromeClient {
	final ShowHtml html;
	final ProgressBar progressBar;

	ShowHtmlChromeClient(ShowHtml html, ProgressBar progressBar) {
		this.html = html;
		this.progressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		LogUtil.info("ShowHtml", "newProgress:" + newProgress);
		if (newProgress >= 100) {
			progressBar.setVisibility(View.GONE);
		}

	}
}
