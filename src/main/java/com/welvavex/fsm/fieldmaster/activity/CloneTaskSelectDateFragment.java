/*
 * Shows a date picker and writes the chosen day into the clone-task screen as its start date (type
 * 1) or end date (type 2). The picker opens on the given date, or on today when none is given. The
 * picked date is stored in a static field of CloneTaskActivity and shown in the device's medium
 * date format.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CloneTaskSelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	
	int type;
	
	Date selecteddate;
	
	CloneTaskActivity cloneTaskActivity;
	
	/**
	 * The system uses this constructor when it recreates the fragment; type is then 0, so the
	 * picker opens on today and a picked date changes nothing.
	 */
	public CloneTaskSelectDateFragment()
	{
	}
	
	public CloneTaskSelectDateFragment(CloneTaskActivity _cloneTaskActivity, int type, Date selecteddate)
	{
		this.type = type;
		this.selecteddate = selecteddate;
		cloneTaskActivity = _cloneTaskActivity;
	}
	
	@Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Calendar c = Calendar.getInstance();
		if(selecteddate != null)
		{
			c.setTime(selecteddate);
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}
	
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		// DatePicker months start at zero, so March arrives as 2 and becomes 3 before the string
		// is built.
		month = month + 1;
		if(day < 10)
			day = Integer.parseInt("0" + day);
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat editTextDateFormat = android.text.format.DateFormat
				.getMediumDateFormat(TechAppContextProvider.getContext());
		// type 1 sets the start date, type 2 the end date
		if(type == 1)
		{
			try
			{
				CloneTaskActivity.selectedStartDate = simpleDateFormat.parse(year + "-" + month + "-" + day);
			}
			catch(ParseException e)
			{
				// If parsing fails, the static date keeps its earlier value.
				e.printStackTrace();
			}
			CloneTaskActivity.startTaskDate
					.setText(editTextDateFormat.format(CloneTaskActivity.selectedStartDate));
		}
		else if(type == 2)
		{
			try
			{
				CloneTaskActivity.selectedEndDate = simpleDateFormat.parse(year + "-" + month + "-" + day);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
			CloneTaskActivity.endTaskDate.setText(editTextDateFormat.format(CloneTaskActivity.selectedEndDate));
		}
	}
}
