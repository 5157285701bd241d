package com.midario.zztong.hp;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.midario.framework.AppState;
import com.midario.zztong.hp.config.PaymentConfig;

/**
 * Applies a test server setting from the dialog. Each empty field falls back to its hint text.
 */
class WelcomeServerConfigListener implements DialogInterface.OnClickListener {
  final EditText hostEdit;
  final EditText portEdit;
  final EditText suffixEdit;
  final EditText keyEdit;
  final Welcome welcome;
  
  WelcomeServerConfigListener(Welcome welcome, 
      EditText hostEdit, EditText portEdit, EditText suffixEdit, EditText keyEdit) {
    this.welcome = welcome;
    this.hostEdit = hostEdit;
    this.portEdit = portEdit;
    this.suffixEdit = suffixEdit;
    this.keyEdit = keyEdit;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    String host = hostEdit.getText().toString();
    if (TextUtils.isEmpty(host)) {
      host = hostEdit.getHint().toString();
    }
    String port = portEdit.getText().toString();
    if (TextUtils.isEmpty(port)) {
      port = portEdit.getHint().toString();
    }
    String suffix = suffixEdit.getText().toString();
    if (TextUtils.isEmpty(suffix)) {
      suffix = suffixEdit.getHint().toString();
    }
    
    String key = keyEdit.getText().toString();
    if (TextUtils.isEmpty(key)) {
      key = keyEdit.getHint().toString();
    }
    
    AppState.getInstance().setServerConfig(welcome.getApplicationContext(), PaymentConfig.TEST.code, "http://" + host.trim() + ":" + port.trim() + "/hpaySft/", key);
    // The suffix field is stored as PaymentConfig.token.
    PaymentConfig.token = suffix;
    // The version check runs only after the server config and token are set.
    welcome.verifyVersion(welcome, false);
  }
}
