/*
 * Interprets touches on one account row. Outside pick mode, rightward drags go to handleSwipe,
 * which opens this row's delete panel and hides one left open on another row. In pick mode, a
 * short tap returns the row's account to the calling screen. The touch-down position, time and
 * open state are written to the shared adapter fields, and the later MOVE and UP events of the
 * same gesture read them there.
 */
package com.midario.zztong.hp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import java.io.Serializable;

class AccountTouchListener implements View.OnTouchListener {
    final AccountAdapter adapter;
    final AccountViewHolder holder;
    final int position;
    final Animation openAnimation;
    final Animation closeAnimation;

    AccountTouchListener(AccountAdapter adapter, AccountViewHolder holder, int position, Animation animBeforeShownRight,
                         Animation animBeforeHiddenLeft) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.openAnimation = animBeforeShownRight;
        this.closeAnimation = animBeforeHiddenLeft;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // On ACTION_DOWN: record where and when the touch began and whether this row's panel was
        // already open.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.adapter.touchDownX = event.getX();
            this.adapter.touchDownY = event.getY();
            this.adapter.touchDownTime = System.currentTimeMillis();
            if (this.holder.deleteLayout.isShown()) {
                this.adapter.wasOpenOnTouch = true;
            } else {
                this.adapter.wasOpenOnTouch = false;
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_MOVE && !this.adapter.pickMode) {
                handleSwipe(this.position, this.openAnimation, this.closeAnimation, this.holder, event);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!this.adapter.pickMode) {
                    handleSwipe(this.position, this.openAnimation, this.closeAnimation, this.holder, event);
                }
                // In pick mode a touch shorter than 600 ms returns this account with RESULT_OK
                // and closes the screen.
                if (System.currentTimeMillis() - this.adapter.touchDownTime < 600 && this.adapter.pickMode) {
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Transfer_Select_Account_Key",
                            (Serializable) this.adapter.accounts.get(this.position));
                    data.putExtras(bundle);
                    this.adapter.activity.setResult(Activity.RESULT_OK, data);
                    this.adapter.activity.finish();
                }
            } else if (this.adapter.wasOpenOnTouch) {
                // Reached for every event other than DOWN and UP, MOVE included after handleSwipe
                // has run; a panel that was already open at touch-down is hidden.
                this.holder.deleteLayout.setVisibility(View.GONE);
            }
        }
        // Returning true consumes every event, so the row view's own touch handling, including
        // clicks, does not run.
        return true;
    }

    private void handleSwipe(int position, Animation animBeforeShownRight, Animation animBeforeHiddenLeft,
                             AccountViewHolder holder, MotionEvent event) {
        // The panel opens only on a mostly horizontal rightward drag. From a touch-down at (100,
        // 50), a move to (135, 55) gives dx 35 > 30 and dy 5 < 10 and opens it, while a move to
        // (135, 62) gives dy 12 and does not.
        if (event.getX() - this.adapter.touchDownX > this.adapter.swipeThreshold
                && Math.abs(event.getY() - this.adapter.touchDownY) < 10.0f) {
            if (!(this.adapter.shownLayout == null || this.adapter.shownPosition == position)) {
                this.adapter.shownLayout.setVisibility(View.GONE);
            }
            // The animation and the color change run only while the panel is not yet shown, so
            // repeated MOVE events do not restart them.
            if (!holder.deleteLayout.isShown()) {
                holder.deleteLayout.startAnimation(animBeforeShownRight);
                holder.deleteLayout.setEnabled(true);
                holder.deleteLayout.setVisibility(View.VISIBLE);
                holder.cardNumber.setTextColor(Color.parseColor("#aaaaaa"));
                holder.accountName.setTextColor(Color.parseColor("#ffffff"));
            }
            this.adapter.shownPosition = position;
            this.adapter.shownLayout = holder.deleteLayout;
            return;
        }
        // Any other move or lift, a leftward drag included, resets both texts to black without
        // closing the panel.
        holder.cardNumber.setTextColor(Color.parseColor("#000000"));
        holder.accountName.setTextColor(Color.parseColor("#000000"));
    }
}
