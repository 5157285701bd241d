package com.midario.zztong.hp;

import android.widget.ImageView;

class PageIndicatorListener implements android.support.v4.view.ai {
    final Main main;
    final android.support.v4.view.k pageAdapter;
    final ImageView[] indicators;

    PageIndicatorListener(Main main, android.support.v4.view.k pageAdapter, ImageView[] indicators) {
        this.main = main;
        this.pageAdapter = pageAdapter;
        this.indicators = indicators;
    }

    @Override
    public void b(int state) {
    }

    @Override
    public void a(int position, float offset, int offsetPixels) {
    }

    @Override
    public void a(int position) {
        // Only the indicator whose index equals position is marked selected; indicators must have
        // at least pageAdapter.a() entries or this throws.
        for (int i = 0; i < this.pageAdapter.a(); i++) {
            this.indicators[i].setSelected(i == position);
        }
    }
}
