/*
 * Shows the report timeline as seven day pages with a date label and previous and next buttons. It
 * shares state with ReportTimeLineActivity through static fields: the selected date and calendar,
 * the date-to-page map, the last selected page and the per-date event lists. onCreate builds one
 * DayView per day, from six days ago at index 0 to today at index 6. It hands these to
 * CalendarPageAdapter and opens the page for the selected date. get serves as the EventResource
 * given to each day view factory, turning the stored report events of a Julian day into calendar
 * events.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.code.yadview.DayView;
import com.google.code.yadview.Event;
import com.google.code.yadview.EventResource;
import com.google.code.yadview.Predicate;
import com.google.code.yadview.impl.DefaultDayViewFactory;
import com.google.common.collect.Lists;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CalendarViewActivity extends AppCompatActivity implements
		EventResource, ViewPager.OnPageChangeListener, View.OnClickListener {

	// TextView
	TextView showDate;

	// ImageButtons (Right : Next and Left : Previous)
	ImageButton next, previous;
	ArrayList<TimeSheet> timeSheetData;

	// ViewPager
	ViewPager pager;

	// Toolbar
	Toolbar toolBar;
	ArrayList<DayView> dayViewArrList;
	ArrayList<DefaultDayViewFactory> dayViewFactoryList;
	CalendarPageAdapter pageadapter;
	LayoutInflater inflater;
	/**
	 * Formats days for todateString and the label, using the same pattern get uses for its map
	 * keys.
	 */
	final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
	String dateValue, hmdate;
	int[] colours = { -4954187, -9994827, -9980513 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pageviewer);

		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);

		// Today's date must be set before initializeButtons, which compares the selected date with
		// it to decide whether to show the today text.
		todateString = sdf.format(new Date());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.menu);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.reports);

		initializeButtons();

		// Builds the DayView and factory lists before the adapter, which receives them by
		// reference.
		initializeYardViewComponents();

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		pager = (ViewPager) findViewById(R.id.viewPager);

		pager.setOnPageChangeListener(this);

		pageadapter = new CalendarPageAdapter(inflater, getResources(),
				ReportTimeLineActivity.selectedCalendar, sdf, 7,
				dayViewArrList, dayViewFactoryList, getApplicationContext());

		pager.setAdapter(pageadapter);

		// selectedDateStr must be a key of indexPositionMap, because a missing key unboxes null
		// and throws.
		pager.setCurrentItem(ReportTimeLineActivity.indexPositionMap
				.get(ReportTimeLineActivity.selectedDateStr));


		int position = ReportTimeLineActivity.indexPositionMap
				.get(ReportTimeLineActivity.selectedDateStr);

		// Page 0 has no earlier day and page 6 has no later one, so the matching button is hidden
		// there.
		if (previous != null) {
			if (position == 0) {
				previous.setVisibility(View.INVISIBLE);
			} else {
				previous.setVisibility(View.VISIBLE);
			}
		}

		if (next != null) {
			if (position == 6) {
				next.setVisibility(View.INVISIBLE);
			} else {
				next.setVisibility(View.VISIBLE);
			}
		}

		if (todateString
				.equals(ReportTimeLineActivity.selectedDateStr)) {
			showDate.setText(getString(R.string.today));
		} else {
			showDate.setText(ReportTimeLineActivity.selectedDateStr);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.report_view_toggle, 0,
				getString(R.string.report_toggle)).setIcon(R.drawable.list_view)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.id.report_mail_upload, 1,
				getString(R.string.mail_upload)).setIcon(R.drawable.mail_upload)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				super.onBackPressed();
				return true;

			case R.id.report_mail_upload:
				// On the current day the label holds the today text rather than a date, so it is
				// turned back into the date string before upload. The screen closes only when
				// mailUpload returns true.
				String dateStr = showDate.getText().toString();
				if(getString(R.string.today).equals(dateStr))
				{
					dateStr =todateString;
				}
				if (PerformanceReportMailUtil.mailUpload(dateStr, this))
				{
					finish();
				}
				else
				{
					Toast.makeText(this, getString(R.string.noActivityMsg),
							Toast.LENGTH_SHORT).show();
				}
				return true;

			case R.id.report_view_toggle:

				// Sets previousSelectedPage and selectedDateStr so the timeline opens on the date
				// shown here, then closes this screen before starting it.
				Intent intentReportTimeline = new Intent(
						CalendarViewActivity.this, ReportTimeLineActivity.class);

				String selectedDate = showDate.getText().toString();

				if (getString(R.string.today).equals(selectedDate)) {
					selectedDate = todateString;
				}

				ReportTimeLineActivity.previousSelectedPage = ReportTimeLineActivity.indexPositionMap
						.get(selectedDate);

				ReportTimeLineActivity.selectedDateStr = selectedDate;

				intentReportTimeline.putExtra("reload", selectedDate);
				CalendarViewActivity.this.finish();
				startActivity(intentReportTimeline);
				return true;

			}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Handling pause function
	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initializeYardViewComponents() {

		dayViewArrList = new ArrayList<DayView>();
		dayViewFactoryList = new ArrayList<DefaultDayViewFactory>();

		// Builds seven DayViews, oldest first. For i = 6 the selected time is 6 × 86,400,000 =
		// 518,400,000 ms before now, which still fits in an int, and i = 0 gives today at index 6.
		for (int i = 6; i >= 0; i--) {

			final ViewSwitcher viewSwitcher = new ViewSwitcher(this);

			final YadviewHarnessDayViewFactory factory = new YadviewHarnessDayViewFactory(
					viewSwitcher, this, this);

			Time time = new Time();

			viewSwitcher.setFactory(factory);

			((DayView) viewSwitcher.getCurrentView()).switchViews(true, 10.0F,
					5.0F, 5.0F);

			// select the day that lies i days before today
			final DayView dayView = (DayView) viewSwitcher.getCurrentView();
			time.set(System.currentTimeMillis() - i * 24 * 60 * 60 * 1000);

			dayView.setSelected(time, false, false);
			dayView.clearCachedEvents();
			dayView.reloadEvents();

			dayViewArrList.add(dayView);
			dayViewFactoryList.add(factory);
			// Detaches the DayView from its switcher, since an Android view can have only one
			// parent and the pager adds it later.
			viewSwitcher.removeAllViews();

		}

	}

	// Sets up the next and previous buttons and the date label
	private void initializeButtons() {

		next = (ImageButton) findViewById(R.id.reportNext);
		previous = (ImageButton) findViewById(R.id.reportPrevious);
		// The button ids are replaced with 202 and 201, the values onClick switches on.
		next.setId(202);
		previous.setId(201);
		showDate = (TextView) findViewById(R.id.showDate);
		String dateSelected = sdf
				.format(ReportTimeLineActivity.selectedCalendar.getTime());
		if (todateString.equals(dateSelected)) {
			dateSelected = getString(R.string.today);
		}
		showDate.setText(dateSelected);
		next.setOnClickListener(this);
		next.setBackgroundDrawable(null);
		previous.setOnClickListener(this);
		previous.setBackgroundDrawable(null);
	}

	String todateString;

	/**
	 * Moving from page 4 to page 1 adds -3 days, and moving from 3 to 5 adds 2. Reselecting the
	 * stored page changes no date but still updates the buttons.
	 */
	@Override
	public void onPageSelected(int selectedPage) {
		// The shown date moves by one day per page of distance. previousSelectedPage keeps the
		// last page for the next comparison.
		if (selectedPage != ReportTimeLineActivity.previousSelectedPage) {

			if (selectedPage > ReportTimeLineActivity.previousSelectedPage) {

				ReportTimeLineActivity.selectedCalendar.add(Calendar.DAY_OF_YEAR, selectedPage - ReportTimeLineActivity.previousSelectedPage);
				String dateSelected = sdf
						.format(ReportTimeLineActivity.selectedCalendar.getTime());
				if (todateString.equals(dateSelected)) {
					dateSelected = getString(R.string.today);
				}
				showDate.setText(dateSelected);
				ReportTimeLineActivity.previousSelectedPage = selectedPage;

			} else if (selectedPage < ReportTimeLineActivity.previousSelectedPage) {

				ReportTimeLineActivity.selectedCalendar.add(Calendar.DAY_OF_YEAR, selectedPage - ReportTimeLineActivity.previousSelectedPage);
				String dateSelected = sdf
						.format(ReportTimeLineActivity.selectedCalendar.getTime());
				if (todateString.equals(dateSelected)) {
					dateSelected = getString(R.string.today);
				}
				showDate.setText(dateSelected);
				ReportTimeLineActivity.previousSelectedPage = selectedPage;
			}

		}

		if (previous != null) {
			if (selectedPage == 0) {
				previous.setVisibility(View.INVISIBLE);
			} else {
				previous.setVisibility(View.VISIBLE);
			}
		}

		if (next != null) {
			if (selectedPage == 6) {
				next.setVisibility(View.INVISIBLE);
			} else {
				next.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	int flag = 0;
	int diff = 0;
	String prevHmdate = "";

	/**
	 * The context argument is a Julian day number. It is converted to year, month and day,
	 * reformatted to a "dd MMM yyyy" key, and looked up in ReportTimeLineActivity.arrayListMap.
	 */
	@Override
	public List<Event> get(int context, int startDay, Predicate predicate) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
		List<Event> events = Lists.newArrayList();
		Date date = null;
		int d = context;
		JulianToGeorgConverter converter = new JulianToGeorgConverter();
		int date1[] = converter.jdtodate(d);
		String date2 = date1[0] + " " + date1[1] + " " + date1[2];
		try {
			date = sdf.parse(date2);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy");
		// While flag is not 1, prevHmdate keeps the key from the previous call before hmdate is
		// replaced.
		if (flag != 1) {
			prevHmdate = hmdate;
		}
		hmdate = sdf1.format(date);

		ArrayList<ReportEvent> eventArray = ReportTimeLineActivity.arrayListMap.get(hmdate);

		try {

			// A date missing from the map makes size throw, and the empty catch then returns the
			// list as built, here empty.
			if (eventArray.size() != 0) {
				for (int i = 0; i < eventArray.size(); i++) {
					Event event = new Event();
					event.setAllDay(false);
					event.setEndDay(context);
					event.setId(1);
					// Times are minutes from midnight. An end of 14:30 gives 14 × 60 + 30 = 870,
					// and 870 % 60 = 30 restores the minute for the millisecond value.
					event.setEndTime((eventArray.get(i).getEndTime().getHours()) * 60
							+ (eventArray.get(i).getEndTime().getMinutes()));
					event.setStartDay(context);
					event.setStartTime((eventArray.get(i).getStartTime()
							.getHours())
							* 60
							+ (eventArray.get(i).getStartTime().getMinutes()));
					event.setColor(eventArray.get(i).getColor());
					Time time = new Time();
					time.setJulianDay(context);
					time.hour = eventArray.get(i).getStartTime().getHours();
					time.minute = event.getStartTime() % 60;
					event.setStartMillis(time.toMillis(false));
					time.hour = eventArray.get(i).getEndTime().getHours();
					time.minute = event.getEndTime() % 60;
					event.setEndMillis(time.toMillis(false));
					event.setTitle(eventArray.get(i).getTaskName());
					events.add(event);
				}

			} else {
				// A day with an empty list gets one zero-length placeholder at midnight titled No
				// Event.
				Event event = new Event();
				event.setAllDay(false);
				event.setEndDay(context);
				event.setId(1);
				event.setEndTime(0);
				event.setStartDay(context);
				event.setStartTime(0);
				event.setColor(Color.parseColor("#292929"));
				Time time = new Time();
				time.setJulianDay(context);
				time.hour = 0;
				time.minute = event.getStartTime() % 60;
				event.setStartMillis(time.toMillis(false));
				time.hour = 0;
				time.minute = event.getEndTime() % 60;
				event.setEndMillis(time.toMillis(false));
				event.setTitle("No Event");
				events.add(event);

			}

			Collections.sort(events, new Comparator<Event>() {
				public int compare(Event e1, Event e2) {
					// The long difference is reduced to its sign, since casting it to an int could
					// overflow and invert the order.
					long x = e1.getStartMillis() - e2.getStartMillis();
					return x < 0 ? -1 : x > 0 ? 1 : 0;
				}
			});

		} catch (Exception e) {

		}

		return events;
	}

	@Override
	public int getEventAccessLevel(Event event) {
		// Every event gets access level 0.
		return 0;
	}

	@Override
	public void onClick(View v) {

		// Matches the ids set in initializeButtons: 202 moves one page forward and 201 moves one
		// back. onPageSelected then updates the date.
		switch (v.getId()) {
		case 202:

			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			break;

		case 201:

			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			break;

		}
	}

}
