/*
 * Replaces the card adapter's contents with a new card list and updates the remaining-slots text.
 * Because it touches views, it has to run on the UI thread.
 */
package com.midario.zztong.hp;

import com.midario.zztong.cmbc.R;

import java.util.List;

class CardPackRefreshRunnable implements Runnable {
  final CardPackManagerActivity activity;
  final List cards;
  
  CardPackRefreshRunnable(CardPackManagerActivity activity, List cards) {
    this.activity = activity;
    this.cards = cards;
  }

  @Override
  public void run() {
    activity.cardAdapter.setBankList(cards, activity.getResources());
    // Slots left are 10 minus cards.size(), so 4 cards gives 6.
    activity.explainText
        .setText(String.format(
            activity.getResources().getString(
                R.string.tips_left_card), 10 - cards.size()));
  }
}
