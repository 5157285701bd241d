package com.midario.zztong.hp;

import android.widget.ImageView;

class PageIndicatorListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
    final Main main;
    final android.support.v4.view.PagerAdapter pageAdapter;
    final ImageView[] indicators;

    PageIndicatorListener(Main main, android.support.v4.view.PagerAdapter pageAdapter, ImageView[] indicators) {
        this.main = main;
        this.pageAdapter = pageAdapter;
        this.indicators = indicators;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the indicator whose index equals position is marked selected; indicators must have
        // at least pageAdapter.getCount() entries or this throws.
        for (int i = 0; i < this.pageAdapter.getCount(); i++) {
            this.indicators[i].setSelected(i == position);
        }
    }
}
