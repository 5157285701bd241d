/*
 * Startup screen that, on every resume, either sets up the app state from the built-in server
 * settings and starts a version check, or first shows a settings dialog with those values as
 * hints. A server reply that the base class processes opens Main and finishes this screen.
 */
package com.midario.zztong.hp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.midario.framework.AppState;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.config.PaymentConfig;

import java.util.Hashtable;

public class Welcome extends ZZTong {

	private void openMain() {
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean handleResponse(String cmd, Hashtable<String, Object> h, boolean isUrl) {
		// Every reply is reported as handled; Main opens only when the base class processed it.
		boolean processed = super.handleResponse(cmd, h, isUrl);
		if (processed) {
			openMain();

		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		exitOnBack = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared on each resume, so an earlier successful check is not carried over.
		AppState.getInstance().put("VerifyVersionOK", Boolean.valueOf(false));

		if (!PaymentConfig.environment.showSettings) {
			AppState.getInstance().init(getApplicationContext(),PaymentConfig.environment.version,"http://" + PaymentConfig.environment.host.trim() + ":" + PaymentConfig.environment.port + "/hpaySft/",
					PaymentConfig.environment.channel);
			verifyVersion(this, false);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.setting, null);
			EditText etDomain = ((EditText) view.findViewById(R.id.et_domain));
			etDomain.setHint(PaymentConfig.environment.host);
			EditText etSevPort = ((EditText) view.findViewById(R.id.et_port));
			etSevPort.setHint(String.valueOf(PaymentConfig.environment.port));
			EditText etCsn = ((EditText) view.findViewById(R.id.et_csn));
			// When the swiper's CSN is used, the CSN field is disabled and only labelled.
			if(PaymentConfig.environment.useSwiperCsn) {
				etCsn.setEnabled(false);
				etCsn.setHint("使用刷卡器csn");
			} else {
				etCsn.setHint(PaymentConfig.environment.defaultCsn);
			}
			
			EditText etChannel = (EditText)view.findViewById(R.id.et_channel);
			etChannel.setHint(PaymentConfig.environment.channel);
			alertDialog.setView(view);

			alertDialog.setPositiveButton(android.R.string.ok, new WelcomeServerConfigListener(this, etDomain, etSevPort,etCsn,etChannel));
			// Not cancelable, so the dialog is left only through OK and its listener.
			alertDialog.setCancelable(false);
			alertDialog.create().show();
		}
	}
}
