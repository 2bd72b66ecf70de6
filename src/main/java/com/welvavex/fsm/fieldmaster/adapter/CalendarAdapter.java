package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.CalenderUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Month grid of the leave calendar: six weeks of seven days, starting with the trailing days of
 * the previous month and ending with the leading days of the next. Days that already hold leave
 * are marked with a dot.
 */
public class CalendarAdapter extends BaseAdapter {

	private static final int GRID_SIZE = 42;

	/** One "yyyy-MM-dd" string per grid cell, read by position. */
	public static List<String> dayString = new ArrayList<String>();

	private Context context;
	/** The caller's calendar; its prev/next handlers change it in place before refreshDays. */
	private GregorianCalendar month;
	private GregorianCalendar selectedDate;
	private List<String> leaveDays = new ArrayList<String>();
	private View previousView;
	private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public CalendarAdapter(Context c, GregorianCalendar month) {
		this.context = c;
		this.month = month;
		this.selectedDate = (GregorianCalendar) month.clone();
		refreshDays();
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.leave_calendar_day_cell, parent, false);
		}
		TextView dayView = (TextView) v.findViewById(R.id.leave_calendar_day_text);
		String date = dayString.get(position);
		String day = date.split("-")[2].replaceFirst("^0*", "");

		// Days of the neighbouring months are greyed out.
		if ((Integer.parseInt(day) > 10) && (position < 8)) {
			dayView.setTextColor(Color.LTGRAY);
		} else if ((Integer.parseInt(day) < 7) && (position >= 28)) {
			dayView.setTextColor(Color.LTGRAY);
		} else {
			dayView.setTextColor(Color.BLACK);
		}
		dayView.setText(day);

		if (date.equals(df.format(selectedDate.getTime()))) {
			v.setBackgroundColor(Color.LTGRAY);
			previousView = v;
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}

		View dot = v.findViewById(R.id.leave_calendar_day_dot);
		dot.setVisibility(leaveDays != null && leaveDays.contains(date) ? View.VISIBLE : View.INVISIBLE);
		return v;
	}

	/**
	 * Highlights the tapped cell and clears the one highlighted before. Returns the cell.
	 */
	public View setSelected(View view) {
		if (previousView != null) {
			previousView.setBackgroundColor(Color.TRANSPARENT);
		}
		previousView = view;
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}

	/**
	 * Rebuilds the grid for the current month of the calendar given at construction.
	 */
	public void refreshDays() {
		dayString = new ArrayList<String>();
		previousView = null;

		GregorianCalendar cell = (GregorianCalendar) month.clone();
		cell.set(Calendar.DAY_OF_MONTH, 1);
		// Back up to the first day of the week that holds the 1st.
		int offset = (cell.get(Calendar.DAY_OF_WEEK) - cell.getFirstDayOfWeek() + 7) % 7;
		cell.add(Calendar.DATE, -offset);
		for (int n = 0; n < GRID_SIZE; n++) {
			dayString.add(df.format(cell.getTime()));
			cell.add(Calendar.DATE, 1);
		}

		// Leave days of the shown month, for the dots.
		CalenderUtility.dateValueis = month.getTime();
		CalenderUtility.dateObjectsWithMap = CalenderUtility.getDateMapForpaintingDot();
		leaveDays = CalenderUtility.readCalendarEvent(context);
	}
}
