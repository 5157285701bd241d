/*
 * Swaps the VPOS content area according to the integer "status" in each message's data bundle.
 * Status 1 shows a swipe-card view, 2 and 3 a PIN screen, and 4 an amount-confirmation view; any
 * other value does nothing. VPOS is held only through a weak reference, so a queued message does
 * not keep the activity alive.
 */
package com.midario.zztong.hp;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midario.framework.BaseActivity;
import com.midario.framework.LogUtil;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.ui.PWDScreen2;
import com.midario.zztong.hp.ui.SwiperCardView;

import java.lang.ref.WeakReference;

class VPOSHandler extends Handler {
  private final WeakReference<VPOS> vposRef;
  
  public VPOSHandler(VPOS vpos) {
    vposRef = new WeakReference<VPOS>(vpos);
  }
  
  public BaseActivity getVpos() {
    return vposRef.get();
  }
  
  @Override
  public void handleMessage(Message msg) {
    // This is null once the activity has been collected, and the message is then ignored.
    VPOS activity = (VPOS) getVpos();
    if (activity != null) {
      switch (msg.getData().getInt("status")) {
        case 1:
          // 刷卡
          long t = SystemClock.elapsedRealtime();
          activity.swiperCardView = new SwiperCardView(activity, null);
          // Each log line measures from the same start t, so the three figures are cumulative
          // milliseconds for construction, removal and adding.
          LogUtil.info("VPOS", "new SwiperCardView: "
              + (SystemClock.elapsedRealtime() - t));
          activity.contentLayout.removeAllViews();
          LogUtil.info("VPOS", "remove : "
              + (SystemClock.elapsedRealtime() - t));
          activity.contentLayout.addView(activity.swiperCardView);
          LogUtil.info("VPOS", "addView : "
              + (SystemClock.elapsedRealtime() - t));
          // Starts the swipe only once the swipe view is in place, and only when
          // menuAction is 15 or 10.
          if (15 == activity.menuAction || 10 == activity.menuAction) {
            activity.startSwipe();
          }
          break;
        case 2:
        case 3:
          // 输入PIN
          PWDScreen2 pwdScreen2 = new PWDScreen2(activity.getApplication(),
              null);
          activity.contentLayout.removeAllViews();
          activity.contentLayout.addView(pwdScreen2);
          break;
        case 4:
          // 确认金额
          LinearLayout confirmMoneyView = (LinearLayout) (LayoutInflater
              .from(activity).inflate(R.layout.confirm_money, null));
          TextView tv = (TextView) confirmMoneyView
              .findViewById(R.id.tvConfirmMoney);
          // totalAmount is divided by 100 before formatting, so a value of 12345 is formatted from
          // 123.45.
          tv.setText(CommonUtil.formatAmount(activity.totalAmount
              .doubleValue() / 100));
          activity.contentLayout.removeAllViews();
          activity.contentLayout.addView(confirmMoneyView);
          // After the view is shown, the same amount is passed to confirmAmount, padded by
          // CommonUtil.padAmount with width 10.
          activity.confirmAmount(CommonUtil.padAmount(
              activity.totalAmount, 10));
          break;
        default:
          break;
      }
    }
  }
}
