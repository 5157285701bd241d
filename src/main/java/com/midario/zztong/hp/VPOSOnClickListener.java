/*
 * Dialog handler that logs the click and then calls VPOS.closeActivity, whichever button fired it.
 */
package com.midario.zztong.hp;

import android.content.DialogInterface;

import com.midario.framework.LogUtil;

/** 监听Dialog onClick事件，关闭VPOS
 *
 */
class VPOSOnClickListener implements DialogInterface.OnClickListener {
  final VPOS vpos;
  
  VPOSOnClickListener(VPOS vpos) {
    this.vpos = vpos;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    LogUtil.info("-------", "onClick!");
    vpos.closeActivity();
  }
}
