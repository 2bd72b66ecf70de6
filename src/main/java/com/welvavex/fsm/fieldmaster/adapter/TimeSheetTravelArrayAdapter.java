/*
 * Lists travel events in a travel-specific row layout and reuses rows through a view holder in the
 * row tag. Each row shows a numbered label from the TS_ string resource for the event definition
 * id, followed by a start block and an end block. Each block holds a location from attribute 3012,
 * an odometer value from attribute 3013 and a time. The start block reads the start attributes and
 * the end block reads the end attributes. A block whose date is missing has its texts cleared and
 * its time view hidden, and the long-date prefix appears only for a night-shift employee.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeSheetTravelArrayAdapter extends ArrayAdapter<TimeSheet> {

	private Context context;
	List<TimeSheet> timeSheetEventList;
	boolean isNightShiftEmp;

	public TimeSheetTravelArrayAdapter(Context context,
			List<TimeSheet> timeSheetEventList, boolean isNightShiftEmp) {
		super(context, R.layout.timesheet_event_row_layout, timeSheetEventList);
		this.context = context;
		this.timeSheetEventList = timeSheetEventList;
		this.isNightShiftEmp = isNightShiftEmp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder myViewHolder = null;
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Travel rows use their own layout, which holds the location and odometer views that
			// the holder looks up.
			convertView = layoutInflater.inflate(
					R.layout.timesheet_travel_event_row_layout, parent, false);
			// Create and set the ViewHolder
			myViewHolder = new MyViewHolder(convertView);
			convertView.setTag(myViewHolder);
		} else {
			// Retrieve the ViewHolder from the view tag to save time
			myViewHolder = (MyViewHolder) convertView.getTag();
		}
		TimeSheet timesheetObj = timeSheetEventList.get(position);
		DateFormat timehourformat = android.text.format.DateFormat
				.getTimeFormat(context);
		// Built on each call and used only for the night-shift date prefix.
		DateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
		int eventDefinitionId = timesheetObj.getEventDefinitionId();
		// The resource name is TS_ followed by the id, so id 2011 looks up TS_2011. An unknown id
		// gives 0, and getString then throws Resources.NotFoundException.
		int resId = context.getResources().getIdentifier(
				"TS_" + eventDefinitionId, "string", context.getPackageName());
		String eventText = context.getString(resId);

		String duration = null;
		if (timesheetObj.getEventOccuredEndDt() != null) {
			long diff = timesheetObj.getEventOccuredEndDt().getTime()
					- timesheetObj.getEventOccuredStartDt().getTime();

			int diffMinutes = (int) ((diff / (60 * 1000)) % 60);
			int diffHours = (int) ((diff / (60 * 60 * 1000)) % 24);
			String FinalDuration = (diffHours > 9 ? diffHours : "0" + diffHours)
					+ context.getString(R.string.h) + ":"
					+ (diffMinutes > 9 ? diffMinutes : "0" + diffMinutes)
					+ context.getString(R.string.m);
			duration = FinalDuration;
		}

		// Rows are numbered from 1, so position 0 shows the label followed by 1.
		myViewHolder.name.setText(eventText + " " + (position + 1));
		System.out.println("travelarrayadapter - " + timesheetObj);
		if (timesheetObj.getEventOccuredStartDt() != null) {
			myViewHolder.fromLocation.setText(timesheetObj
					.getStartAttribute(3012));
			// Night-shift rows show the long date, then the time; other rows show a leading space,
			// then the time.
			myViewHolder.startDate.setText((isNightShiftEmp ? dateFormat
					.format(timesheetObj.getEventOccuredStartDt()) : "")
					+ " "
					+ timehourformat.format(timesheetObj
							.getEventOccuredStartDt()));
			myViewHolder.startOdometer.setText(timesheetObj
					.getStartAttribute(3013));
			// Visibility is restored here because a recycled row may have had this view hidden by
			// the else branch.
			myViewHolder.startDate.setVisibility(View.VISIBLE);
		} else {
			// The time view is hidden. The location and odometer views are cleared.
			myViewHolder.fromLocation.setText("");
			myViewHolder.startOdometer.setText("");
			myViewHolder.startDate.setVisibility(View.GONE);
		}
		if (timesheetObj.getEventOccuredEndDt() != null) {
			myViewHolder.toLocation.setText(timesheetObj
					.getEndAttribute(3012));
			// The end time uses the same night-shift rule as the start time.
			myViewHolder.endDate.setText((isNightShiftEmp ? dateFormat
					.format(timesheetObj.getEventOccuredEndDt()) : "")
					+ " "
					+ timehourformat
							.format(timesheetObj.getEventOccuredEndDt()));
			myViewHolder.endOdometer.setText(timesheetObj
					.getEndAttribute(3013));
			// Shown again for the same reason as the start time: a recycled row may arrive with
			// this view hidden.
			myViewHolder.endDate.setVisibility(View.VISIBLE);
		} else {
			// Cleared so that a recycled row does not show the previous event's end location or
			// odometer.
			myViewHolder.toLocation.setText("");
			myViewHolder.endOdometer.setText("");
			myViewHolder.endDate.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * View holder pattern
	 * 
	 */
	class MyViewHolder {
		TextView name;
		TextView fromLocation;
		TextView toLocation;
		TextView startDate;
		TextView endDate;
		TextView startOdometer;
		TextView endOdometer;

		/**
		 * Finds the seven row views once per inflated row, so recycled rows skip findViewById.
		 */
		MyViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.timesheetnameinlist);
			fromLocation = (TextView) view.findViewById(R.id.fromLocation);
			toLocation = (TextView) view.findViewById(R.id.toLocation);
			startDate = (TextView) view
					.findViewById(R.id.timesheetstarttimeinlist);
			endDate = (TextView) view.findViewById(R.id.timesheetendtimeinlist);
			startOdometer = (TextView) view.findViewById(R.id.fromOdometer);
			endOdometer = (TextView) view.findViewById(R.id.toOdometer);
		}
	}
}
