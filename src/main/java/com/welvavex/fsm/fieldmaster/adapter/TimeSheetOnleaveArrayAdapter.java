/*
 * Lists leave periods, one TimeSheet per row, and inflates a fresh row on every getView call
 * instead of reusing convertView. Each row gets a numbered leave label. When both start and end
 * dates are present, the duration view shows the inclusive day count from getDaysBetweenDates. In
 * that case the start-time view also shows both dates as a range formatted by toDateToString. Rows
 * lacking either date show only the label.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeSheetOnleaveArrayAdapter extends ArrayAdapter<TimeSheet> {

	private Context context;
	List<TimeSheet> timeSheetEventList;

	public TimeSheetOnleaveArrayAdapter(Context context,
			List<TimeSheet> timeSheetEventList) {
		super(context, R.layout.timesheet_event_row_layout, timeSheetEventList);
		this.context = context;
		this.timeSheetEventList = timeSheetEventList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so no earlier row's text can carry over and nothing
		// needs clearing.
		View row = inflater.inflate(R.layout.timesheet_event_row_layout,
				parent, false);
		TextView name = (TextView) row.findViewById(R.id.timesheetnameinlist);
		TextView startDate = (TextView) row
				.findViewById(R.id.timesheetstarttimeinlist);
		TextView endDate = (TextView) row
				.findViewById(R.id.timesheetendtimeinlist);
		TextView duration = (TextView) row
				.findViewById(R.id.timesheetnameduration);

		TimeSheet timesheetObj = timeSheetEventList.get(position);
		java.text.DateFormat timehourformat = DateFormat.getTimeFormat(context);

		int eventDefinitionId = timesheetObj.getEventDefinitionId();
		Date startDate2 = timesheetObj.getEventOccuredStartDt();
		// Rows are numbered from 1, so position 0 shows the leave string followed by 1.
		name.setText(context.getString(R.string.leave) + " " + (position + 1));
		if (timesheetObj.getEventOccuredEndDt() != null
				&& timesheetObj.getEventOccuredStartDt() != null) {
			// Arguments go end first, then start, matching the parameter order of
			// getDaysBetweenDates; the days string is appended directly after the number.
			duration.setText(
					getDaysBetweenDates(timesheetObj.getEventOccuredEndDt(),
							timesheetObj.getEventOccuredStartDt()) + context.getString(R.string.days));

		}
		if (timesheetObj.getEventOccuredStartDt() != null
				&& timesheetObj.getEventOccuredEndDt() != null) {
			// Both dates are shown in dd MMM, yyyy form, joined by a double dash padded with three
			// spaces on each side.
			startDate.setText(toDateToString(timesheetObj
					.getEventOccuredStartDt())
					+ "   --   "
					+ toDateToString(timesheetObj.getEventOccuredEndDt()));
		}
		return row;
	}

	/**
	 * This method is invoked to convert date to string
	 * 
	 * @param date
	 * @return
	 */
	private String toDateToString(Date date) {
		// A new formatter is made per call. The pattern has no time part, so times of day are not
		// shown.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy");
		return sdf.format(date);
	}

	/**
	 * This method is invoked to get the days between dates
	 * 
	 * @param end
	 *            - end date
	 * @param start
	 *            - start date
	 * @return
	 */
	private int getDaysBetweenDates(Date end, Date start) {
		// Counts whole elapsed days by integer division of the milliseconds by 86,400,000, then
		// adds one so both ends count. A start at midnight and an end two days later at midnight
		// gives 2 + 1 = 3, and the same day gives 0 + 1 = 1. Partial days are truncated, so 36
		// hours gives 1 + 1 = 2.
		long difference = (end.getTime() - start.getTime()) / 86400000;
		int days = (int) difference + 1;
		return days;
	}

	/**
	 * View holder pattern
	 * 
	 */
	class MyViewHolder {
		TextView name;
		TextView startDate;
		TextView endDate;
		TextView duration;

		MyViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.timesheetnameinlist);
			startDate = (TextView) view.findViewById(R.id.timesheetstarttimeinlist);
			endDate = (TextView) view.findViewById(R.id.timesheetendtimeinlist);
			duration = (TextView) view.findViewById(R.id.timesheetnameduration);
		}
	}
}
