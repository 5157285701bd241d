package com.midario.zztong.hp;

/**
 * A query with no reply closes the wallet, as a failed query does; a delete with no reply leaves it
 * open. Either way the state goes back to idle.
 */
class CardPackTimeoutListener extends CardPackConfirmListener {

  CardPackTimeoutListener(CardPackManagerActivity activity) {
    super(activity);
  }
}
