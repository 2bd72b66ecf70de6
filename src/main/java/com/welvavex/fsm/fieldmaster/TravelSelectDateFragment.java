package com.welvavex.fsm.fieldmaster;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import com.welvavex.fsm.fieldmaster.activity.TimeSheetTravelActivity;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date picker for the start (type 1) or end (type 2) date of a travel timesheet, limited to the
 * current night shift.
 */
public class TravelSelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	EditText editText;
	int type;
	Date selecteddate;
	TimeSheetTravelActivity timeSheetTravelActivity;

	public TravelSelectDateFragment() {
	}

	public TravelSelectDateFragment(TimeSheetTravelActivity timeSheetTravelActivity, EditText editText, int type, Date selecteddate) {
		this.timeSheetTravelActivity = timeSheetTravelActivity;
		this.editText = editText;
		this.type = type;
		this.selecteddate = selecteddate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With no preselected date the picker opens on today.
		Calendar c = Calendar.getInstance();
		if (selecteddate != null) {
			c.setTime(selecteddate);
		}
		DatePickerDialog dp = new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		dp.getDatePicker().setMaxDate(Utils.getNightshiftDay(2).getTime());
		dp.getDatePicker().setMinDate(Utils.getNightshiftDay(1).getTime());
		return dp;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The picker's month is zero-based.
		month = month + 1;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		if (type == 1) {
			try {
				timeSheetTravelActivity.selectedStartDate = sdf.parse(year + "-" + month + "-" + day);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editText.setText(dateFormat.format(timeSheetTravelActivity.selectedStartDate));
			// The start time is recomputed only when a time has already been entered.
			if (timeSheetTravelActivity.timesheetStartTimeText.getText().length() > 0) {
				timeSheetTravelActivity.startTime = timeSheetTravelActivity.getDate1(editText.getText().toString(),
						timeSheetTravelActivity.timesheetStartTimeText.getText().toString());
			}
		} else if (type == 2) {
			try {
				timeSheetTravelActivity.selectedEndDate = sdf.parse(year + "-" + month + "-" + day);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editText.setText(dateFormat.format(timeSheetTravelActivity.selectedEndDate));
			if (timeSheetTravelActivity.timesheetEndTimeText.getText().length() > 0) {
				timeSheetTravelActivity.endTime = timeSheetTravelActivity.getDate1(editText.getText().toString(),
						timeSheetTravelActivity.timesheetEndTimeText.getText().toString());
			}
		}
	}
}
