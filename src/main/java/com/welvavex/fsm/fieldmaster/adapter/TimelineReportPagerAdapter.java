/*
 * Supplies ViewPager pages from the static ReportTimeLineActivity.ConsolidatedArrayList, one page
 * per inner list. instantiateItem picks a page for each list. An empty list gives the plain
 * no-data page, and a list whose first entry has the TS_1014 task name gives the no-data page with
 * leave texts. Any other list gives a ListView backed by a CustomAdapter. The created view is
 * added to the pager and also returned as the page key, which isViewFromObject matches by identity
 * and destroyItem removes.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.app.Activity;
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

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.ReportTimeLineActivity;
import com.welvavex.fsm.fieldmaster.common.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TimelineReportPagerAdapter extends PagerAdapter {
	LayoutInflater inflater;
	Resources resource;
	Calendar calendar;
	SimpleDateFormat sdf;
	ListView list;
	int position;
	FragmentManager fragmentManager;
	Context context;
	HashMap<Date, Integer> dateArrayListMap;
	CustomAdapter adapter;
	Activity activity;

	public TimelineReportPagerAdapter(LayoutInflater inflater,
			Resources resource, Calendar calendar, SimpleDateFormat dateFormat,
			int position, Activity activity) {
		this.inflater = inflater;
		this.resource = resource;
		this.calendar = calendar;
		this.sdf = dateFormat;
		context = activity.getApplicationContext();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// The page count is read from shared static state. The pager only picks up changes to that
		// list after notifyDataSetChanged is called on this adapter.
		return ReportTimeLineActivity.ConsolidatedArrayList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		Log.printLog(
						this,
						"position:"
								+ position
								+ ",ReportTimeLineActivity.ConsolidatedArrayList.get(position):"
								+ ReportTimeLineActivity.ConsolidatedArrayList
										.get(position));
			// Overwritten on each instantiation, and the pager also builds neighbouring pages. So
			// this holds the last page built, which may not be the one on screen.
			this.position = position;
			if (ReportTimeLineActivity.ConsolidatedArrayList.get(position)
					.size() != 0) {
				// Only the first entry's task name is compared with the TS_1014 string to choose
				// the leave page.
				if (ReportTimeLineActivity.ConsolidatedArrayList.get(position)
						.get(0).getTaskName()
						.equals(context.getString(R.string.TS_1014))) {
					view = inflater.inflate(R.layout.nodata, null);
					TextView noDataMainText = (TextView) view
							.findViewById(R.id.nodatamainText);
					TextView noDataSubText = (TextView) view
							.findViewById(R.id.nodatasubText);
					noDataMainText
							.setText(context.getString(R.string.leave_mainText));
					noDataSubText.setText(context
							.getString(R.string.leave_subext));
				} else {
					view = inflater.inflate(R.layout.geomanagertimelinefragment,
							null);
					list = (ListView) view.findViewById(R.id.list);
					// The list and adapter fields are replaced for every list page built, so they
					// refer to the most recently built one.
					adapter = new CustomAdapter(
							inflater,
							ReportTimeLineActivity.ConsolidatedArrayList
									.get(position), resource, activity);
					list.setAdapter(adapter);
					Log.printLog(this, "List for position:"
							+ position
							+ ","
							+ ReportTimeLineActivity.ConsolidatedArrayList
									.get(position));
				}
			} else {
				view = inflater.inflate(R.layout.nodata, null);
			}
		((ViewPager) container).addView(view, 0);
		// The view itself serves as the page key, which is why isViewFromObject compares by
		// identity.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * Shares the field with instantiateItem, so getPosition returns whichever of the two wrote
	 * last.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
