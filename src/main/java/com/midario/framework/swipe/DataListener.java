/*
 * Passes each card-data map from the reader to the SwipeCardController it was built with, which
 * replaces its cached card fields with the map's values.
 */
package com.midario.framework.swipe;

import card.reader.CardDataListener;

import java.util.HashMap;

/**
 * 刷卡数据监听类
 */
class DataListener implements CardDataListener {

    final SwipeCardController swipeCardController;

    DataListener(SwipeCardController swipeCardController) {
        this.swipeCardController = swipeCardController;
    }

    @Override
    public void onCardData(HashMap<String, String> tlv) {
        SwipeCardController.dispatchCardData(swipeCardController, tlv);
    }
}
