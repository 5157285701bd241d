/*
 * Shows SignatureActivity's hint text while the signature view reports empty and hides it
 * otherwise, then invalidates signatureAll so the change is redrawn.
 */
package com.midario.zztong.hp;

import android.view.View;

import com.midario.framework.ui.HPSignatureView;

class SignatureActivityEmptyListener implements HPSignatureView.OnEmptyListener {
	final SignatureActivity activity;

	SignatureActivityEmptyListener(SignatureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onEmpty(boolean isEmpty) {
		if(isEmpty) {
			activity.hintsTextView.setVisibility(View.VISIBLE);
		} else {
			activity.hintsTextView.setVisibility(View.GONE);
		}
		activity.signatureAll.invalidate();
	}
}
