/*
 * Supplies ViewPager pages for the days listed in ReportTimeLineActivity.ConsolidatedArrayList,
 * one page per entry. A day whose first entry's task name matches the TS_1014 string gets a leave
 * message page. A non-empty day gets the prebuilt DayView at the same index with its event loader
 * started, and an empty day gets a plain no-data page. The DayView and factory lists are indexed
 * by page, so they need at least as many entries as ConsolidatedArrayList.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.code.yadview.DayView;
import com.google.code.yadview.impl.DefaultDayViewFactory;
import com.welvavex.fsm.fieldmaster.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarPageAdapter extends PagerAdapter {

	Resources resource;
	LayoutInflater inflater;
	/**
	 * Last page built by instantiateItem, which ViewPager also calls for neighbouring pages, so it
	 * is not always the page on screen.
	 */
	int position;
	FragmentManager fragmentManager;
	HashMap<Date,Integer> dateArrayListMap;
	ListView list;
	Context context;
	Calendar calendar;

	SimpleDateFormat sdf;
	ArrayList<DayView> dayViewArrList;
	ArrayList<DefaultDayViewFactory> dayViewFactoryList;

	/**
	 * The position argument is not stored. The field changes only through instantiateItem and
	 * setPosition.
	 */
	CalendarPageAdapter(LayoutInflater inflater, Resources resource,
			Calendar mRef, SimpleDateFormat sdf, int position,
			ArrayList<DayView> dayViewArrList, ArrayList<DefaultDayViewFactory> dayViewFactoryList, Context context) {
		this.inflater = inflater;
		this.resource = resource;
		this.calendar = mRef;
		this.sdf = sdf;
		this.dayViewArrList = dayViewArrList;
		this.dayViewFactoryList = dayViewFactoryList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return ReportTimeLineActivity.ConsolidatedArrayList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as its key, so an identity comparison is
		// enough.
		return arg0 == ((View) arg1);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = null;
		boolean isLeave=false;
		this.position = position;

		if (ReportTimeLineActivity.ConsolidatedArrayList.get(position).size() != 0) {
			if(ReportTimeLineActivity.ConsolidatedArrayList.get(position).get(0).getTaskName().equals(context.getString(R.string.TS_1014))) {
				isLeave=true;
			}
		}

		if (isLeave) {
			view = inflater.inflate(R.layout.nodata, null);

			String leave_MainText = context
					.getString(R.string.leave_mainText);
			String leave_SubText = context
					.getString(R.string.leave_subext);

			TextView leaveMainText = (TextView) view.findViewById(R.id.nodatamainText);
			TextView leavesubText = (TextView) view.findViewById(R.id.nodatasubText);

			leaveMainText.setText(leave_MainText);
			leavesubText.setText(leave_SubText);
		} else {
			if (ReportTimeLineActivity.ConsolidatedArrayList.get(position).size() != 0) {
				view = dayViewArrList.get(position);
				dayViewFactoryList.get(position).getEventLoader().startBackgroundThread();
			} else {
				view = inflater.inflate(R.layout.nodata, null);
			}
		}
		((ViewPager) container).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Stops the loader for this index on every page removal, including leave and no-data pages
		// whose loader was never started.
		dayViewFactoryList.get(position).getEventLoader().stopBackgroundThread();
		((ViewPager) container).removeView((View) object);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return this.position;
	}
}
