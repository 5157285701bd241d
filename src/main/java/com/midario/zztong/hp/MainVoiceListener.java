package com.midario.zztong.hp;

import android.content.DialogInterface;
import android.widget.Toast;

import com.midario.framework.swipe.ConnectionType;
import com.midario.framework.swipe.SwipeManager;
import com.midario.zztong.cmbc.R;

/**
 * Dialog choice handler for the audio-jack reader. If Main reports a connected headset, it
 * initializes the swipe device with the VOICE connection type and then calls main.onResult(0, 4).
 * Otherwise it shows the insert-voice toast and does nothing else.
 */
class MainVoiceListener implements DialogInterface.OnClickListener {
  final Main main;
  
  MainVoiceListener(Main main) {
    // 语音输入
    this.main = main;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    if (main.headsetConnected) {
      SwipeManager
          .initDevice(main, ConnectionType.VOICE.ordinal(), null);
      main.onResult(0, 4);
    } else {
      Toast.makeText(
          main,
          main.getString(R.string.toast_insert_voice),
          Toast.LENGTH_SHORT).show();
    }
  }
}
