/*
 * Binds timesheet events to list rows, one TimeSheet per row, and reuses inflated rows through a
 * view holder stored in each row's tag. getView takes the event label from a string resource named
 * after the event definition id. When the event has an end, it computes an hours-and-minutes
 * duration, then fills the name, start, end and duration views. The constructor builds the time,
 * long-date and minute-precision formatters once, and every getView call shares them. The
 * long-date prefix is added only when the adapter was built for a night-shift employee.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeSheetEventArrayAdapter extends ArrayAdapter<TimeSheet> {

	private Context context;
	List<TimeSheet> timeSheetEventList;
	DateFormat timehourformat;
	DateFormat dateFormat;
	boolean isNightshiftEmp;
	SimpleDateFormat simpleDateFormat;

	public TimeSheetEventArrayAdapter(Context context,
			List<TimeSheet> timeSheetEventList, boolean isNightshiftEmp) {
		super(context, R.layout.timesheet_event_row_layout, timeSheetEventList);
		this.context = context;
		this.timeSheetEventList = timeSheetEventList;
		this.isNightshiftEmp = isNightshiftEmp;

		timehourformat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
		// Minute-precision pattern used to round-trip the start and end, so that seconds and
		// milliseconds are dropped before the duration is taken.
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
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
		int eventDefinitionId = timesheetObj.getEventDefinitionId();
	    // The resource name is built from the id, so id 2011 looks up TS_2011. A missing resource
	    // yields id 0, and getString then throws Resources.NotFoundException.
	    int resId = context.getResources().getIdentifier(
				"TS_" + eventDefinitionId, "string", context.getPackageName());
	    String eventText = context.getString(resId);
	    // Event definition 2014 still needs its TS_ resource to exist, but its label is replaced
	    // by the warehouse_visit string.
	    if (eventDefinitionId == 2014)
	    	eventText = context.getString(R.string.warehouse_visit);

		Date startDate = null;
		Date endDate = null;
		
		String duration = null;
		if (timesheetObj.getEventOccuredEndDt() != null) {
			try {
				// Formatting then parsing truncates each time to the minute. So 09:00:50 to
				// 09:30:10 gives exactly 30 minutes rather than 29 minutes 20 seconds.
				startDate = simpleDateFormat.parse(simpleDateFormat.format(timesheetObj.getEventOccuredStartDt()));
				endDate = simpleDateFormat.parse(simpleDateFormat.format(timesheetObj.getEventOccuredEndDt()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			long diff = endDate.getTime() - startDate.getTime();
			
			// Minutes and hours are taken with modulo, so only the part within one day shows. 90
			// minutes gives 01 hours and 30 minutes, and 25 hours shows as 01. Values below 10 are
			// zero-padded and followed by the h and m strings.
			int diffMinutes = (int) ((diff / (60 * 1000)) % 60);   
			int diffHours   = (int) ((diff / (60 * 60 * 1000)) % 24);    
		   
			String FinalDuration = (diffHours > 9 ? diffHours : "0" + diffHours)
					+ context.getString(R.string.h) + ":"
					+ (diffMinutes > 9 ? diffMinutes : "0" + diffMinutes) + context.getString(R.string.m);
			duration = FinalDuration;
		}

		// Event definition 2016 takes its name from start attribute 3007 instead of the numbered
		// label.
		if (eventDefinitionId == 2016) {
			String pauseName = timesheetObj.getStartAttribute(3007);
			myViewHolder.name.setText(pauseName);
			myViewHolder.duration.setText(duration);
		} else {
			// Rows are numbered from 1, so position 0 shows the label followed by 1.
			myViewHolder.name.setText(eventText + " " + (position + 1));
			myViewHolder.duration.setText(duration);
		}
		// Without a start date the row shows N/A. With night-shift on, the long date comes before
		// the time; otherwise only a leading space does.
		if (timesheetObj.getEventOccuredStartDt() != null) {
			myViewHolder.startDate.setText(
					context.getString(R.string.starttime)
							+ ": "
							+ (isNightshiftEmp ? dateFormat.format(timesheetObj
									.getEventOccuredStartDt()) : "")
							+ " "
							+ timehourformat.format(timesheetObj
									.getEventOccuredStartDt()));
		} else {
			myViewHolder.startDate.setText(context
					.getString(R.string.starttime) + ": N/A");
		}
		if (timesheetObj.getEventOccuredEndDt() != null) {
			myViewHolder.endDate.setText(
					context.getString(R.string.endtime)
							+ ": "
							+ (isNightshiftEmp ? dateFormat.format(timesheetObj
									.getEventOccuredEndDt()) : "")
							+ " "
							+ timehourformat.format(timesheetObj
									.getEventOccuredEndDt()));
		} else {
			myViewHolder.endDate.setText(context.getString(R.string.endtime)
					+ ": N/A");
		}
		return convertView;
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

		/**
		 * Finds the four row views once per inflated row, so recycled rows skip findViewById.
		 */
		MyViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.timesheetnameinlist);
			startDate = (TextView) view.findViewById(R.id.timesheetstarttimeinlist);
			endDate = (TextView) view.findViewById(R.id.timesheetendtimeinlist);
			duration = (TextView) view.findViewById(R.id.timesheetnameduration);
		}
	}
}
