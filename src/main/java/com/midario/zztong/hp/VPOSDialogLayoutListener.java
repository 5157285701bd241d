/*
 * One-shot layout callback for a VPOS dialog. On the first layout pass it clears the background of
 * every ancestor of the dialog's content view. It then sets the dialog window to full width,
 * wrapped height and centred gravity, and finally unregisters itself.
 */
package com.midario.zztong.hp;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

class VPOSDialogLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final View view;
  final AlertDialog dialog;
  final VPOS vpos;
  
  VPOSDialogLayoutListener(VPOS vpos, View view, AlertDialog dialog) {
    this.vpos = vpos;
    this.view = view;
    this.dialog = dialog;
  }
  
  @Override
  public void onGlobalLayout() {
    ViewGroup p = (ViewGroup) view;
    // Walks up the parent chain until a parent is not a ViewGroup, making each ancestor
    // transparent. The content view keeps its own background.
    while (p != null && p.getParent() instanceof ViewGroup) {
      p = (ViewGroup) p.getParent();
      ColorDrawable cd = new ColorDrawable();
      cd.setAlpha(0);
      p.setBackgroundDrawable(cd);
      p.setBackgroundColor(Color.TRANSPARENT);
    }
    
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    // Copying the current attributes keeps the window's other settings, so only width, height and
    // gravity change.
    layoutParams.copyFrom(dialog.getWindow().getAttributes());
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    layoutParams.gravity = Gravity.CENTER;
    dialog.getWindow().setAttributes(layoutParams);
    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
  }
}
