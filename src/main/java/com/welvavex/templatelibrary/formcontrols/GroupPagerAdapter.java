package com.welvavex.templatelibrary.formcontrols;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pager adapter over a list of page views that can be added and removed while it is shown.
 */
public class GroupPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views = new ArrayList<View>();

    public GroupPagerAdapter() {
    }

    /** The page's position, or POSITION_NONE once it is removed. */
    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Adds the page at the end; returns its position. */
    public int addView(View view) {
        return addView(view, views.size());
    }

    public int addView(View view, int position) {
        views.add(position, view);
        return position;
    }

    /** Removes the page; returns the position it had. */
    public int removeView(ViewPager pager, View view) {
        int position = views.indexOf(view);
        pager.setAdapter(null);
        views.remove(position);
        pager.setAdapter(this);
        return position;
    }

    public View getView(int position) {
        return views.get(position);
    }
}
