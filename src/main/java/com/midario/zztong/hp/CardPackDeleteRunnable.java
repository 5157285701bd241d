/*
 * Runs after a card has been deleted. It removes the card at cardIndex from the adapter, resets
 * pendingIndex to -1, updates the remaining-slots text and shows a success toast.
 */
package com.midario.zztong.hp;

import com.midario.framework.AppState;
import com.midario.zztong.cmbc.R;

class CardPackDeleteRunnable implements Runnable {
  final CardPackManagerActivity activity;
  final int cardIndex;
  
  CardPackDeleteRunnable(CardPackManagerActivity activity, int cardIndex) {
    this.activity = activity;
    this.cardIndex = cardIndex;
  }

  @Override
  public void run() {
    activity.cardAdapter.removeItem(cardIndex);
    activity.pendingIndex = -1;
    // Remaining slots are 10 minus the adapter count after removal, so 7 cards left shows 3.
    activity.explainText
        .setText(String.format(
            activity.getResources().getString(
                R.string.tips_left_card), 10 - activity.cardAdapter
                .getCount()));
    AppState.showToast(
        activity,
        activity.getResources().getString(
            R.string.notify_delete_card_success));
  }
  
}
