/*
 * PagerAdapter over a fixed list of prebuilt page views for Main's ViewPager. Each view is added
 * to the pager when instantiated and removed when destroyed, and it also serves as its own key
 * object.
 */
package com.midario.zztong.hp;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

class MainPagerAdapter extends PagerAdapter {
  final ArrayList<View> views;
  final Main main;
  
  MainPagerAdapter(Main main, ArrayList<View> views) {
    this.main = main;
    this.views = views;
  }

  @Override
  public int getCount() {
    return views.size();
  }

  @Override
  public Object instantiateItem(View container, int position) {
    ((ViewPager) container).addView(views.get(position));
    return views.get(position);
  }

  @Override
  public void destroyItem(View container, int position, Object object) {
    ((ViewPager) container).removeView(views.get(position));
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The identity check works because instantiateItem returns the page view itself as the key.
    return view == object;
  }
}
