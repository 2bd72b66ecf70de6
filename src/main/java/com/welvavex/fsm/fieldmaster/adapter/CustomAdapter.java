/*
 * Shows ReportEvent items from ReportTimeLineActivity as timeline rows with start and end times,
 * duration, task name and address. Tapping a row opens a ReportInfoDialogFragment for that event.
 * An empty list still reports one row, which is inflated but left without data. Times follow the
 * device's 24-hour or 12-hour setting; for night-shift employees, events whose start and end fall
 * on different days also show day and month. Start or end times in a fixed year are shown blank.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.ReportEvent;
import com.welvavex.fsm.fieldmaster.activity.ReportTimeLineActivity;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.fragment.ReportInfoDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomAdapter extends BaseAdapter implements
		View.OnClickListener {

	/**
	 * A raw list that getView expects to hold ReportEvent objects; each item is cast on bind.
	 */
	private ArrayList data;
	Resources res;
	/**
	 * The event being bound; checkAndDisplay reads its duration, so it must be set before that
	 * call.
	 */
	ReportEvent tempValues = null;
	int i = 0;
	/**
	 * Static, so every instance uses the inflater passed to the most recently constructed adapter.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Pattern used only to test whether the start and end fall on the same calendar day.
	 */
	SimpleDateFormat dateFormatToComparedates = new SimpleDateFormat("ddMMMyyyy");

	Date currentDate =  new Date();
	ReportTimeLineActivity activity;
	boolean isNightShiftEmp;
	
	public CustomAdapter(LayoutInflater inflater, ArrayList d,
			Resources resLocal, Activity activity) {
		data = d;
		res = resLocal;
		CustomAdapter.inflater = inflater;
		this.activity=(ReportTimeLineActivity) activity;
		isNightShiftEmp=((ReportTimeLineActivity) activity).isNightShiftEmp();

	}

	public int getCount() {

		// An empty list still yields one row. getView then skips binding, and the click handler
		// ignores the tap because position 0 is not below size 0.
		if (data.size() <= 0)
			return 1;
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the event.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {

			// Inflated with a null parent, so the layout params of the XML root are not applied.
			vi = inflater.inflate(R.layout.newtimelinelayout, null);
			holder = new ViewHolder();
			holder.startTimetext = (TextView) vi
					.findViewById(R.id.startTime);
			holder.endTimetext = (TextView) vi
					.findViewById(R.id.endTime);
			holder.description = (TextView) vi
					.findViewById(R.id.description);
			holder.duration = (TextView) vi
					.findViewById(R.id.duration);
			holder.taskName = (TextView) vi
					.findViewById(R.id.taskName);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		if (data.size() > 0) {

			tempValues = null;
			tempValues = (ReportEvent) data.get(position);
			
			// Formats and parses only the year; it is used to compare times against a fixed year.
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy");

			SimpleDateFormat sdf;
			if (DateFormat.is24HourFormat(TechAppContextProvider.getContext())) {
			    	sdf = new SimpleDateFormat("HH:mm");
			} else {
			    	sdf = new SimpleDateFormat("hh:mm aa");

			} 

			SimpleDateFormat sdf1;

			if(DateFormat.is24HourFormat(TechAppContextProvider.getContext())){
				sdf1 = new SimpleDateFormat("HH:mm dd MMM");
			}else {
				sdf1 = new SimpleDateFormat("hh:mm aa dd MMM");
			}

			try {
				// Parsing "1675" with the pattern yyyy gives the start of that year; only its
				// formatted year is compared with the start time's.
				Date date1 = sdf2.parse("1675");

				if (sdf2.format(tempValues.getStartTime())
						.equals(sdf2.format(date1))) {
					holder.startTimetext.setText("");

				} else {
					// Day and month are added only when all of these hold: the end time's text
					// lacks "1675", the event definition id is not 2017, the employee works
					// nights, and start and end differ in day, month or year. For example, a start
					// at 22:00 and an end at 06:00 the next day use the HH:mm dd MMM pattern in
					// 24-hour mode.
					if(!tempValues.getEndTime().toString().contains("1675") && tempValues.getEventDefinitionId()!=2017 && isNightShiftEmp && !(dateFormatToComparedates.format(tempValues.getStartTime()).equalsIgnoreCase(dateFormatToComparedates.format(tempValues.getEndTime())))){
						holder.startTimetext.setText(sdf1.format(tempValues.getStartTime()));
					}else{
						holder.startTimetext.setText(sdf.format(tempValues.getStartTime()));
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// getYear counts from 1900, so -225 is the year 1675, the same year tested for the
			// start time; such end times leave both the end and the duration blank.
			if (tempValues.getEndTime().getYear() == -225) {
				holder.endTimetext.setText("");
				holder.duration.setText("");
			} else {
				// Mirrors the start-time rule, except that the year text check is made on the
				// start time.
				if(!tempValues.getStartTime().toString().contains("1675") && tempValues.getEventDefinitionId()!=2017 && isNightShiftEmp && !(dateFormatToComparedates.format(tempValues.getStartTime()).equalsIgnoreCase(dateFormatToComparedates.format(tempValues.getEndTime())))){
					holder.endTimetext.setText(sdf1.format(tempValues.getEndTime()));
				}else{
					holder.endTimetext.setText(sdf.format(tempValues.getEndTime()));
				}
				holder.duration.setText(checkAndDisplay(tempValues
						.getDuration()));
			}
			holder.taskName.setText(tempValues.getTaskName());
			holder.description.setText(tempValues.getAddress());

		}
		// A new listener is set on each bind so that it captures this row's position; it re-checks
		// the position because an empty list still shows one row.
		vi.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				if (position >= data.size()) {
					return;
				}
				ReportEvent reportValues=( ReportEvent ) data.get( position );
				ReportInfoDialogFragment reportInfoDialogFragment = new ReportInfoDialogFragment();
				Bundle bundleFragment = new Bundle();
				// The event is passed to the dialog as a Parcelable together with the night-shift
				// flag, and the dialog is shown through the activity's support fragment manager.
				bundleFragment.putParcelable("reportEvent",reportValues);
				bundleFragment.putBoolean("isNightShiftEmp",isNightShiftEmp);
				reportInfoDialogFragment.setArguments(bundleFragment);
				reportInfoDialogFragment.show(activity.getSupportFragmentManager(),"");
			}
		});
		return vi;
	}

	public void onClick(View v) {

	}

	public static class ViewHolder {

		public TextView startTimetext;
		public TextView endTimetext;
		public TextView description;
		public  TextView duration;
		public TextView taskName;

	}

	/**
	 * Uses the hour and minute fields of the duration Date. When both are zero it returns an empty
	 * string; otherwise it builds text such as "1 hr 30 min " from the localized hr and min
	 * strings, and a minutes-only result ends in two spaces. The printed numbers come from
	 * tempValues' duration, which getView also passes in.
	 */
	private CharSequence checkAndDisplay(Date duration) {
		if(duration.getHours()==0){
			if(duration.getMinutes()==0){
				return "";
			}
			else {
				return tempValues.getDuration().getMinutes()+ " "+ activity.getString(R.string.min)
						+"  ";
			}
		}
		else{
			if (duration.getMinutes()==0){
				return tempValues.getDuration().getHours()+ " "+ activity.getString(R.string.hr) + " ";
			}
			else{
				return tempValues.getDuration().getHours()+ " "+ activity.getString(R.string.hr) + " "
						+ tempValues.getDuration().getMinutes()+ " "+ activity.getString(R.string.min)
						+ " ";
			}
		}


	}
}
