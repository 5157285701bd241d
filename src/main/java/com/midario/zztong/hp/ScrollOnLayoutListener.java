/*
 * Global-layout callback for Transfer that measures how much the content view has shrunk against
 * its root view on each layout pass.
 */
package com.midario.zztong.hp;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/** Scrolls the form when the soft keyboard shrinks the content view
 */
class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final ScrollView scrollView;
  final View contentView;
  final Transfer transfer;
  
  ScrollOnLayoutListener(Transfer transfer, View contentView, ScrollView scrollView) {
    this.transfer = transfer;
    this.contentView = contentView;
    this.scrollView = scrollView;
  }

  @Override
  public void onGlobalLayout() {
    // The difference is root height minus content height, so a root of 1920 and content of 1100
    // gives 820, and the form is scrolled down 820 pixels.
    int differenceHeight = contentView.getRootView().getHeight()
        - contentView.getHeight();
    // Differences of 100 or less leave the scroll position untouched, so a layout pass without a
    // large shrink does not move the form.
    if (differenceHeight > 100) {
      scrollView.scrollTo(0, differenceHeight);
    }
  }
}
