/*
 * Passes each reader state code to the SwipeCardController it was built with, which stores it;
 * while that state is 0, its reader operations return failure results.
 */
package com.midario.framework.swipe;

import card.reader.audio.SwiperStatusListener;

/**
 * 刷卡状态监听类
 */
class StatusListener implements SwiperStatusListener {

    final SwipeCardController swipeCardController;

    StatusListener(SwipeCardController swipeCardController) {
        this.swipeCardController = swipeCardController;
    }

    @Override
    public void onState(int state) {
        SwipeCardController.dispatchState(swipeCardController, state);
    }
}
