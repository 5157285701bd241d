/*
 * Applies the server settings typed into Welcome's configuration dialog and then runs the version
 * check. Host and port form the server URL, which AppState stores under the TEST payment config
 * together with the channel. The CSN goes into a static PaymentConfig field.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.midario.framework.AppState;
import com.midario.zztong.hp.config.PaymentConfig;

class WelcomeServerConfigListener implements DialogInterface.OnClickListener {
  final EditText hostEdit;
  final EditText portEdit;
  final EditText csnEdit;
  final EditText channelEdit;
  final Welcome welcome;
  
  WelcomeServerConfigListener(Welcome welcome, 
      EditText hostEdit, EditText portEdit, EditText csnEdit, EditText channelEdit) {
    this.welcome = welcome;
    this.hostEdit = hostEdit;
    this.portEdit = portEdit;
    this.csnEdit = csnEdit;
    this.channelEdit = channelEdit;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    String host = hostEdit.getText().toString();
    // Each field needs a hint, because an empty entry is replaced by getHint().toString().
    if (TextUtils.isEmpty(host)) {
      host = hostEdit.getHint().toString();
    }
    String port = portEdit.getText().toString();
    if (TextUtils.isEmpty(port)) {
      port = portEdit.getHint().toString();
    }
    String csn = csnEdit.getText().toString();
    if (TextUtils.isEmpty(csn)) {
      csn = csnEdit.getHint().toString();
    }
    
    String channel = channelEdit.getText().toString();
    if (TextUtils.isEmpty(channel)) {
      channel = channelEdit.getHint().toString();
    }
    
    // Host and port are trimmed and joined into an http URL ending in the /hpaySft/ path. The
    // channel is stored as typed, without trimming.
    AppState.getInstance().setServerConfig(welcome.getApplicationContext(), PaymentConfig.TEST.code, "http://" + host.trim() + ":" + port.trim() + "/hpaySft/", channel);
    // The CSN field is stored as PaymentConfig.configuredCsn.
    PaymentConfig.configuredCsn = csn;
    // The version check runs only after the server config and CSN are set.
    welcome.verifyVersion(welcome, false);
  }
}
