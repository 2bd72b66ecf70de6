/*
 * Builds a title-less dialog showing one ReportEvent taken from the fragment arguments under
 * "reportEvent", plus an optional "isNightShiftEmp" flag. onCreateDialog inflates the layout,
 * binds the views into fields, then picks a date/time layout by task kind: travel; stop work, stop
 * overtime or warehouse; break or custom events; everything else. It appends a duration from
 * getCalculatedDuration where an end time applies. It then fills distance, location, coordinates,
 * notes and parts or refuel rows, revealing or hiding optional rows, and sets the task name as the
 * title. taskType turns a travel type code into display text.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.ReportEvent;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.i18n.MeasureLocalizer;

import java.text.DateFormat;
import java.util.Date;

public class ReportInfoDialogFragment extends DialogFragment  {
	/**
	 * Every view field stays null until onCreateDialog binds it from the dialog's content view, so
	 * none can be used before that call.
	 */
	TextView dateTimeTextView = null;
	TextView locationTextView = null;
	TextView notesTextView = null;
	TextView partsLable = null;
	TextView partsValue = null;
	TextView notesLabel = null;
	TextView dialogTitle = null;
	Button dialogClose = null;
	TextView latlon = null;
	TextView latlonValue =null;
	TextView startTypeName=null;
	TextView finishTravel = null;
	TextView endType = null;
	TextView endTypeName=null;
	TextView endOdometerValue =null;
	TextView endlatlong =null;
	TextView endlatlongValue =null;
	TextView endlocationLabel =null;
	TextView endlocationValue =null;
	TextView finishTravelLabel =null;
	TextView startOdometerValue =null;
	TextView startType=null;
	TextView dateTimeLabel =null;
	View horizontalLineView = null;
	/**
	 * Created fresh in each onCreateDialog and used only to convert and label the travel distance.
	 */
	MeasureLocalizer localizer = null;

	
	@SuppressLint("SimpleDateFormat")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog builder = new Dialog(getActivity());
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder.setContentView(R.layout.fragment_report_info);
		localizer = new MeasureLocalizer();
		startOdometerValue=(TextView)builder.findViewById(R.id.startOdometerValue);		
		dateTimeLabel=(TextView)builder.findViewById(R.id.dateTimeLabel);
		startTypeName=(TextView)builder.findViewById(R.id.startTypeName);
		horizontalLineView=builder.findViewById(R.id.horizontalLineView);
		startType=(TextView)builder.findViewById(R.id.startType);
		finishTravelLabel=(TextView)builder.findViewById(R.id.finishTravelLabel);
		dialogTitle = (TextView)builder.findViewById(R.id.dialogTitle);
		finishTravel=(TextView)builder.findViewById(R.id.finishTravel);
		endOdometerValue = (TextView)builder.findViewById(R.id.endOdometerValue);
		endTypeName=(TextView)builder.findViewById(R.id.endTypeName);
		endType=(TextView)builder.findViewById(R.id.endType);
		endlatlong = (TextView)builder.findViewById(R.id.endlatlong);						
		endlatlongValue = (TextView)builder.findViewById(R.id.endlatlongValue);
		endlocationLabel = (TextView)builder.findViewById(R.id.endlocationLabel);
		endlocationValue = (TextView)builder.findViewById(R.id.endlocationValue);
		dateTimeTextView = (TextView)builder.findViewById(R.id.dateTimeValue);
		locationTextView = (TextView)builder.findViewById(R.id.locationValue);
		notesTextView = (TextView)builder.findViewById(R.id.notesValue);
		partsLable = (TextView)builder.findViewById(R.id.partsLabel);
		partsValue = (TextView)builder.findViewById(R.id.partsValue);
		notesLabel = (TextView)builder.findViewById(R.id.notesLabel);
		latlon     = (TextView) builder.findViewById(R.id.latlong);
		latlonValue= (TextView) builder.findViewById(R.id.latlongValue);
		dialogClose = (Button) builder.findViewById(R.id.closedialog_button);
		// Dismissing the fragment also closes the dialog it owns, so the button needs no direct
		// reference to the dialog.
		dialogClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportInfoDialogFragment.this.dismiss();
			}
		});
		// Arguments must be non-null and hold a "reportEvent" parcelable, or the calls below throw
		// NullPointerException; getStartTime must also be non-null because every branch formats
		// it.
		Bundle bundle = this.getArguments();
		ReportEvent reportEvent = bundle.getParcelable("reportEvent");
		boolean isNightShift = bundle.getBoolean("isNightShiftEmp", false);
		// Both formats come from the app context, so they follow the device locale and its
		// 12/24-hour setting.
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		// Matches are substrings of localized resource text, so the outcome follows the current
		// language. This branch covers break, warehouse, stop work, stop overtime and travel task
		// names and custom events; a name containing the breakdown or checkin text is excluded
		// even if it also matches one of those.
		if((reportEvent.getTaskName().contains(getActivity().getString(R.string.break_)) || reportEvent.getTaskName().contains(getActivity().getString(R.string.warehouse)) ||
			reportEvent.getEvent().contains(getActivity().getString(R.string.custom)) ||
			reportEvent.getTaskName().contains(getActivity().getString(R.string.stop_work)) || 
			reportEvent.getTaskName().contains(getActivity().getString(R.string.stop_overtime)) || reportEvent.getTaskName().contains(getActivity().getString(R.string.travel_task)))&&!reportEvent.getTaskName().contains(getActivity().getString(R.string.breakdown))&&!reportEvent.getTaskName().contains(getActivity().getString(R.string.checkin))){
			// Leaves travel, warehouse, stop work and stop overtime here; break and custom events
			// fall to the else at the bottom.
			if(!reportEvent.getTaskName().contains(getActivity().getString(R.string.break_)) && !reportEvent.getEvent().contains(getActivity().getString(R.string.custom))){
				if(reportEvent.getTaskName().contains(getActivity().getString(R.string.travel_task))){
					// A travel counts as finished only when the end time is non-null and its
					// toString does not contain "1675". The same test gates the finish rows below,
					// and its inverse is used for breaks.
					if(reportEvent.getEndTime()!= null && !(reportEvent.getEndTime().toString().contains("1675"))){
						// Night shift prints two lines, start date and time, then end date and
						// time with the duration in brackets.
						if(isNightShift){
							dateTimeTextView.setText(dateFormat.format(reportEvent.getStartTime().getTime()) + "  " + timeFormat.format(reportEvent.getStartTime().getTime()) +"\n"+
										dateFormat.format(reportEvent.getEndTime().getTime()) + "  " +timeFormat.format(reportEvent.getEndTime().getTime())+"("+
										getCalculatedDuration(reportEvent.getStartTime(), reportEvent.getEndTime())+")");	
						}
						else{
							// Day shift prints one line: start date, then end time, then the
							// duration.
							dateTimeTextView.setText(dateFormat.format(reportEvent.getStartTime().getTime()) + "  " + timeFormat.format(reportEvent.getEndTime().getTime())+
									"("+getCalculatedDuration(reportEvent.getStartTime(), reportEvent.getEndTime())+")");	
						}
					}
					else{
						// An unfinished travel shows only its start date and time, with no
						// duration.
						dateTimeTextView.setText(dateFormat.format(reportEvent.getStartTime().getTime())+ " "+ timeFormat.format(reportEvent.getStartTime().getTime()));
					}
					// Odometer and type rows are made visible only when their strings are
					// non-empty.
					if((reportEvent.getStartTravelOdometer() != null)&&(reportEvent.getStartTravelOdometer().length() > 0)) {
						startOdometerValue.setVisibility(View.VISIBLE);
						startOdometerValue.setText(getActivity().getString(R.string.odometer)+" : "+ reportEvent.getStartTravelOdometer());
					}
					if((reportEvent.getStartTravelType() != null)&& (reportEvent.getStartTravelType().length()>0)){
						startType.setVisibility(View.VISIBLE);
						// taskType returns null for any code other than "1" to "4".
						startType.setText(getActivity().getString(R.string.type)+" : "+taskType(reportEvent.getStartTravelType()));
					}					
					if((reportEvent.getEndTime() != null)&&(!(reportEvent.getEndTime().toString().contains("1675")))){
						finishTravelLabel.setVisibility(View.VISIBLE);
						horizontalLineView.setVisibility(View.VISIBLE);
						finishTravelLabel.setText(getActivity().getString(R.string.finish)+": ");
						finishTravel.setVisibility(View.VISIBLE);
						finishTravel.setText(dateFormat.format(reportEvent.getEndTime().getTime()) + " " +timeFormat.format(reportEvent.getEndTime().getTime()));
						if((reportEvent.getTravelAddress() != null)&&(reportEvent.getTravelAddress().length()>0)){
							locationTextView.setText(reportEvent.getAddress());
						}else{
							locationTextView.setText(getString(R.string.location_not_available));
						}
						// A "-1.0/-1.0" coordinate string leaves the end coordinate row
						// unrevealed.
						if((reportEvent.getTravelLatLon()!= null)&&(reportEvent.getTravelLatLon().length()>0)){
							if(!reportEvent.getTravelLatLon().equalsIgnoreCase("-1.0/-1.0")){
							endlatlong.setVisibility(View.VISIBLE);
							endlatlongValue.setVisibility(View.VISIBLE);
							endlatlongValue.setText(reportEvent.getTravelLatLon());
							}
						}	
						if((reportEvent.getTravelAddress() != null)&&(reportEvent.getTravelAddress().length()>0)){
							endlocationLabel.setVisibility(View.VISIBLE);
							endlocationValue.setVisibility(View.VISIBLE);
							endlocationValue.setText(reportEvent.getTravelAddress());
						}
					}
				}else{
					// This duration is measured from getEndTimeForCalculation() to the start time,
					// the reverse of the other calls: a stop event's start time is the stop and its
					// getEndTimeForCalculation() is the start of the stopped work.
					dateTimeTextView.setText(dateFormat.format(reportEvent.getStartTime().getTime()) + "  " + timeFormat.format(reportEvent.getEndTime().getTime())+
						"("+getCalculatedDuration(reportEvent.getEndTimeForCalculation(), reportEvent.getStartTime())+")");	
				}
			}
			else{
				// For breaks and custom events, a missing end time, or one whose text contains
				// "1675", shows only the start.
				if(reportEvent.getEndTime()== null || (reportEvent.getEndTime().toString().contains("1675"))){
					dateTimeTextView.setText(dateFormat.format(reportEvent.getStartTime().getTime()) + "  " + timeFormat.format(reportEvent.getStartTime().getTime()));
				}else{
						if(isNightShift){
							dateTimeTextView.setText(dateFormat.format(reportEvent.getStartTime().getTime()) + "  " + timeFormat.format(reportEvent.getStartTime().getTime()) +"\n"+
							dateFormat.format(reportEvent.getEndTime().getTime()) + "  " +timeFormat.format(reportEvent.getEndTime().getTime())+"("+
							getCalculatedDuration(reportEvent.getStartTime(), reportEvent.getEndTime())+")");
						}
						else{	
							dateTimeTextView.setText(dateFormat.format(reportEvent.getStartTime().getTime()) + "  " + timeFormat.format(reportEvent.getEndTime().getTime())+
							"("+getCalculatedDuration(reportEvent.getStartTime(), reportEvent.getEndTime())+")");
						}
				  }
			}
		}
		else{
			// All other events show only their start date and time, with no duration.
			dateTimeTextView.setText(dateFormat.format(reportEvent.getStartTime().getTime()) + "  " + timeFormat.format(reportEvent.getStartTime().getTime()));
		}
		
		// The distance string goes through Double.parseDouble, so a non-numeric value throws
		// NumberFormatException. Otherwise the localizer converts it and adds its unit label.
		if((reportEvent.getDistance() != null)&&(reportEvent.getDistance().length()>0)){
    		endOdometerValue.setVisibility(View.VISIBLE);
    		endOdometerValue.setText(getActivity().getString(R.string.distance)+" : " +localizer.toLocalTravelDistance(Double.parseDouble(reportEvent.getDistance()))+" "+localizer.getTravelDistanceUnit(0));
    	}
		
		// Runs for every event and replaces any location text set in the travel block with
		// getAddress, or the not-available text when that is empty.
		if(reportEvent.getAddress()  != null &&  reportEvent.getAddress().length()>0) {
			locationTextView.setText(reportEvent.getAddress());
		}else {
			locationTextView.setText(getString(R.string.location_not_available));
		}
		// An empty coordinate string leaves latlonValue as laid out; "-1.0/-1.0" or "0.0/0.0"
		// shows the not-available text instead.
		if(reportEvent.getLatlon() != null && reportEvent.getLatlon().length() > 0) {		
			if(!reportEvent.getLatlon().equalsIgnoreCase("-1.0/-1.0") && !reportEvent.getLatlon().equalsIgnoreCase("0.0/0.0")){	
				latlonValue.setText(reportEvent.getLatlon());
			}
			else{
				latlonValue.setText(getActivity().getString(R.string.LOCATION_NOT_AVAILABLE));
			}
			
		}
		
		if(reportEvent.getNotes() != null && reportEvent.getNotes().length() > 0) {
			// Closed tasks relabel the notes row as closure notes; the notes text itself is shown
			// either way.
			if(reportEvent.getTaskName().contains(getActivity().getString(R.string.closed))) {
				notesLabel.setText(getActivity().getString(R.string.closurenotes));
			}
			notesTextView.setText(reportEvent.getNotes());
		}else if(reportEvent.getTaskName().contains(getActivity().getString(R.string.rejectTaskMessage)) || reportEvent.getTaskName().contains(getActivity().getString(R.string.acceptTaskMessage)) || reportEvent.getTaskName().contains(getActivity().getString(R.string.onsite_task)) || reportEvent.getTaskName().contains("en route")){
			notesLabel.setVisibility(View.GONE);
			notesTextView.setVisibility(View.GONE);
		}
		else {
			notesTextView.setText(getString(R.string.notes_not_provided));
		}
		if(reportEvent.getParts() != null && reportEvent.getParts().length() > 0) {
			partsLable.setVisibility(View.VISIBLE);
			partsValue.setVisibility(View.VISIBLE);
			partsValue.setText(reportEvent.getParts());
		}
		// Refuel details share the parts label and value views and are written second, so when
		// both are present the refuel text and label are what show.
		if(reportEvent.getRefuel() != null && reportEvent.getRefuel().length() > 0) {
			partsLable.setVisibility(View.VISIBLE);
			partsLable.setText(getActivity().getString(R.string.refueling_details));
			partsValue.setVisibility(View.VISIBLE);
			partsValue.setText(reportEvent.getRefuel());
		}
		dialogTitle.setText(reportEvent.getTaskName());
		System.out.println("reportEvent -- "+ reportEvent);
		return builder;
	}

	/**
	 * Compares against the codes "1" to "4" and returns the matching localized label; any other
	 * string gives null.
	 */
	private String taskType(String string) {
		
		if(string.equalsIgnoreCase("1")){
			return getActivity().getString(R.string.taskreference);
		}
		else if(string.equalsIgnoreCase("2")){
			return getActivity().getString(R.string.start_location);
		}
		else if(string.equalsIgnoreCase("3")){
			return getActivity().getString(R.string.finish_location);
		}
		else if(string.equalsIgnoreCase("4")){
			return getActivity().getString(R.string.other);
		}
		return null;
	}
	
	private CharSequence checkAndDisplay(Date date, ReportEvent reportEvent) {
		if (date.getHours() != 0) {
					if (date.getMinutes() != 0) {
							return reportEvent.getDuration().getHours() + " " + getActivity().getString(R.string.hr) + " " + reportEvent.getDuration().getMinutes() + " " + getActivity().getString(R.string.min) + " ";
					}
					
					return reportEvent.getDuration().getHours() + " " + getActivity().getString(R.string.hr) + " ";
				}
				if (date.getMinutes() != 0) {
					return reportEvent.getDuration().getMinutes() + " " + getActivity().getString(R.string.min) + "  ";
				}
				return "";
	}

	/**
	 * Returns null when endTime is null. Otherwise it splits the millisecond gap into hours and
	 * minutes of a zero-padded string such as "01h:30m", with the unit letters taken from
	 * resources.
	 */
	private String getCalculatedDuration(Date startTime, Date endTime){
		String durationStr = null;
		if(endTime !=null){			
			long diff = endTime.getTime() - startTime.getTime();
			// One minute is added before truncating. For example, 09:00:00 to 10:29:30 is
			// 5,370,000 ms; plus 60,000 gives 5,430,000. That is 90 whole minutes, giving 30
			// minutes after modulo 60 and 1 hour.
			diff = diff + 1000 * 60;		
			int minutes =(int)(diff /(1000 * 60) % 60);
			// Hours are taken modulo 24, so a 25 h 10 min gap shows as 01 hours and 11 minutes
			// once the extra minute is added.
			int hours   =(int)( diff /(1000 * 60 * 60) % 24);
				// Values of 9 or less get a leading "0": 5 hours becomes "05".
				durationStr = (""+ (hours > 9 ?  hours : "0"+ hours )) + getActivity().getString(R.string.h) + ":" + (minutes > 9 ? minutes : "0"+ minutes )+getActivity().getString(R.string.m);
				}
			return durationStr;
		}	
}
