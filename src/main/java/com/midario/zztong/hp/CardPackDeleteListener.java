/*
 * Forwards a card-delete event from the card adapter to CardPackManagerActivity.deleteCard,
 * passing the list index unchanged.
 */
package com.midario.zztong.hp;

import com.midario.zztong.hp.adapter.OnBankCardDeleteListener;

class CardPackDeleteListener implements OnBankCardDeleteListener {
  final CardPackManagerActivity activity;

  CardPackDeleteListener(CardPackManagerActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onItemDelete(int index) {
    activity.deleteCard(index);
  }
}
