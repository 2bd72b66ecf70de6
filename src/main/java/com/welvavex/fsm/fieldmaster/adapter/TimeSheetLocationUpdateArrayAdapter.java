/*
 * Lists location-update and breakdown timesheet events and reuses rows through a view holder kept
 * in the row tag. Each row shows a numbered label chosen from the event definition id. The
 * start-time view shows the text of start attribute 3008, and the duration view shows the event's
 * start time. Rows use the standard event row layout.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimeSheetLocationUpdateArrayAdapter extends
		ArrayAdapter<TimeSheet> {

	private Context context;
	List<TimeSheet> timeSheetEventList;

	public TimeSheetLocationUpdateArrayAdapter(Context context,
			List<TimeSheet> timeSheetEventList) {
		super(context, R.layout.timesheet_event_row_layout, timeSheetEventList);
		this.context = context;
		this.timeSheetEventList = timeSheetEventList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder myViewHolder = null;
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(
					R.layout.timesheet_event_row_layout, parent, false);
			// Create and set the ViewHolder
			myViewHolder = new MyViewHolder(convertView);
			convertView.setTag(myViewHolder);
		} else {
			// Retrieve the ViewHolder from the view tag to save time
			myViewHolder = (MyViewHolder) convertView.getTag();
		}

		TimeSheet timesheetObj = timeSheetEventList.get(position);
		DateFormat timehourformat = android.text.format.DateFormat.getTimeFormat(context);
		int eventDefinitionId = timesheetObj.getEventDefinitionId();
		Date startDate = timesheetObj.getEventOccuredStartDt();
		String event = "";
		// Only ids 2011 and 1011 get a label word. Any other id leaves an empty prefix, so
		// position 0 shows as a space and 1. A labelled row has two spaces before the number,
		// because the word already ends with one.
		if (eventDefinitionId == 2011) {
			event = context.getString(R.string.location) + " ";
		} else if (eventDefinitionId == 1011) {
			event = context.getString(R.string.breakdown) + " ";
		}
		myViewHolder.name.setText(event + " " + (position + 1));
		// Cleared first, because a recycled row would otherwise keep the previous event's text
		// when this event has no 3008 attribute.
		myViewHolder.time.setText("");
		if (timesheetObj.getStartAttributes() != null) {

			// Map keys are unique, so at most one entry matches; the Integer key is unboxed for
			// the comparison.
			for (Map.Entry<Integer, String> locText : timesheetObj.getStartAttributes().entrySet()) {
				if (locText.getKey() == 3008) {
					// If there is no 3008 entry, the time view stays empty.
					myViewHolder.time.setText(locText.getValue());
				}
			}
		}
		// The start time goes into the duration view, formatted with the device's 12- or 24-hour
		// time setting.
		myViewHolder.duration.setText(timehourformat.format(startDate));
		return convertView;
	}

	/**
	 * View holder pattern
	 * 
	 */
	class MyViewHolder {
		TextView name;
		TextView location;
		TextView time;
		TextView duration;

		/**
		 * The time field is bound to the start-time view and the location field to the end-time
		 * view of the shared row layout.
		 */
		MyViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.timesheetnameinlist);
			time = (TextView) view.findViewById(R.id.timesheetstarttimeinlist);
			location = (TextView) view.findViewById(R.id.timesheetendtimeinlist);
			duration = (TextView) view.findViewById(R.id.timesheetnameduration);
		}
	}
}
