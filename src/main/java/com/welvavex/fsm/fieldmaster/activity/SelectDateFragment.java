/*
 * Shows a date picker for one of four timesheet date fields of a TimeSheetGenericActivity and
 * writes the chosen date back into that activity. The host activity, the target text view, a type
 * code and the initial date come in through the constructor. onCreateDialog builds a
 * DatePickerDialog bounded by two dates from Utils.getNightshiftDay, and onDateSet receives the
 * pick. Depending on the type, onDateSet stores the parsed date, shows it in the app context's
 * medium date format, may copy it into later date fields, and rebuilds the matching time value
 * when a time has already been entered.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SelectDateFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	/**
	 * Text view that receives the formatted date; its new text is then reused to rebuild the time
	 * value.
	 */
	TextView editText;
	/**
	 * Selects the field that onDateSet updates: 1 start date, 2 end date, 3 overtime start date, 4
	 * overtime end date; any other value changes nothing.
	 */
	int type;
	/**
	 * Date the picker opens on; when null, the picker opens on the current date.
	 */
	Date selecteddate;
	private TimeSheetGenericActivity timeSheetGenericActivity;
	/**
	 * No-argument constructor the framework uses when it re-creates a fragment.
	 */
	public SelectDateFragment() {
	}
	public SelectDateFragment(TimeSheetGenericActivity timeSheetGeneric, TextView editText, int type, Date selecteddate) {
		this.timeSheetGenericActivity = timeSheetGeneric;
		this.editText = editText;
		this.type = type;
		this.selecteddate = selecteddate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Starts from the current date and time, and selecteddate replaces it when one is given,
		// so the picker opens on that day.
		final Calendar c = Calendar.getInstance();
		if(selecteddate != null){
			c.setTime(selecteddate);
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				this, year, month, day);

		// Both bounds are computed each time the dialog is created, so the selectable range
		// follows the current result of Utils.getNightshiftDay.
		Date minDate = Utils.getNightshiftDay(1);
		Date maxDate = Utils.getNightshiftDay(2);

		datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());
		datePickerDialog.getDatePicker().setMinDate(minDate.getTime());

		return datePickerDialog;
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {

		// DatePicker counts months from 0, so the text needs month + 1; e.g. month 2 and day 7
		// give "year-3-7", which the yyyy-MM-dd parser accepts despite the single digits.
		month = month + 1;
		if (day < 10) {
			day = Integer.parseInt("0" + day);
		}
		// The parser turns the picked fields into a Date, and df formats it for display in the
		// medium date style for the app context's locale and settings.
		SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat df = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());

		// Start date. While there is no timesheet, or the timesheet has no recorded end date, the
		// end and overtime dates follow the new start date; once an end is recorded they are left
		// as they are.
		if (type == 1) {
			try {
				this.timeSheetGenericActivity.selectedStartDate = sdfFormat.parse(year + "-" + month
						+ "-" + day);
				if(this.timeSheetGenericActivity.ts == null || (this.timeSheetGenericActivity.ts != null &&
				   this.timeSheetGenericActivity.ts.getEventOccuredEndDt() == null)) {
					this.timeSheetGenericActivity.selectedEndDate = this.timeSheetGenericActivity.selectedStartDate;
					this.timeSheetGenericActivity.selectedOvertimeStartDate = this.timeSheetGenericActivity.selectedStartDate;
					this.timeSheetGenericActivity.selectedOvertimeEndDate = this.timeSheetGenericActivity.selectedStartDate;
				}
			} catch (ParseException e) {
				// On a parse failure the field keeps its earlier value, and that earlier value is
				// what gets displayed below.
				e.printStackTrace();
			}

			editText.setText(df.format(this.timeSheetGenericActivity.selectedStartDate));
			if(this.timeSheetGenericActivity.ts == null || (this.timeSheetGenericActivity.ts != null &&
			   this.timeSheetGenericActivity.ts.getEventOccuredEndDt() == null)) {
				// The end date label and, when both exist, the overtime labels are set to the
				// start date so the screen matches the dates copied above.
				this.timeSheetGenericActivity.timesheetEndDateText.setText(df.format(this.timeSheetGenericActivity.selectedStartDate));
				if(this.timeSheetGenericActivity.timesheetEndTimeText.getText().length() > 0){
					// The end time is recomputed from the end date label just written, and only
					// when an end time has already been entered.
					this.timeSheetGenericActivity.endTime = this.timeSheetGenericActivity.getDate(this.timeSheetGenericActivity.timesheetEndDateText.getText().toString(), this.timeSheetGenericActivity.timesheetEndTimeText
							.getText().toString());
				}
				if (this.timeSheetGenericActivity.timesheetOTStartDateText != null &&
				   this.timeSheetGenericActivity.timesheetOTEndDateText != null) {
					this.timeSheetGenericActivity.timesheetOTStartDateText.setText(df.format(this.timeSheetGenericActivity.selectedStartDate));
					this.timeSheetGenericActivity.timesheetOTEndDateText.setText(df.format(this.timeSheetGenericActivity.selectedStartDate));
				}
			}

			// startTime is rebuilt from editText after it was updated, so it combines the new date
			// with the existing start time text.
			if(this.timeSheetGenericActivity.timesheetStartTimeText.getText().length() > 0){
				this.timeSheetGenericActivity.startTime = this.timeSheetGenericActivity.getDate(editText.getText().toString(), this.timeSheetGenericActivity.timesheetStartTimeText
						.getText().toString());
			}
		}

		else if (type == 2) {
			try {
				// End date. The overtime start and end dates follow it under the same
				// no-recorded-end condition; the start date is never changed here.
				this.timeSheetGenericActivity.selectedEndDate = sdfFormat.parse(year + "-" + month + "-" + day);
				if(this.timeSheetGenericActivity.ts == null || (this.timeSheetGenericActivity.ts != null &&
				this.timeSheetGenericActivity.ts.getEventOccuredEndDt() == null)) {
					this.timeSheetGenericActivity.selectedOvertimeStartDate = this.timeSheetGenericActivity.selectedEndDate;
					this.timeSheetGenericActivity.selectedOvertimeEndDate = this.timeSheetGenericActivity.selectedEndDate;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editText.setText(df.format(this.timeSheetGenericActivity.selectedEndDate));
			// The overtime labels are updated only when both exist and the same no-recorded-end
			// condition holds.
			if(this.timeSheetGenericActivity.timesheetOTStartDateText != null &&
			   this.timeSheetGenericActivity.timesheetOTEndDateText != null &&
			   (this.timeSheetGenericActivity.ts == null || (this.timeSheetGenericActivity.ts != null &&
								   this.timeSheetGenericActivity.ts.getEventOccuredEndDt() == null))) {
				this.timeSheetGenericActivity.timesheetOTStartDateText.setText(df.format(this.timeSheetGenericActivity.selectedEndDate));
				this.timeSheetGenericActivity.timesheetOTEndDateText.setText(df.format(this.timeSheetGenericActivity.selectedEndDate));
			}
			if(this.timeSheetGenericActivity.timesheetEndTimeText.getText().length() > 0){
				this.timeSheetGenericActivity.endTime = this.timeSheetGenericActivity.getDate(editText.getText().toString(), this.timeSheetGenericActivity.timesheetEndTimeText
						.getText().toString());
			}

		}
		else if (type == 3) {
			try {
				// The overtime start and end dates are set independently; neither copies its value
				// into another field.
				this.timeSheetGenericActivity.selectedOvertimeStartDate = sdfFormat.parse(year + "-" + month + "-" + day);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editText.setText(df.format(this.timeSheetGenericActivity.selectedOvertimeStartDate));
			if(this.timeSheetGenericActivity.timesheetOTStartTimeText.getText().length() > 0){
				this.timeSheetGenericActivity.startOTTime = this.timeSheetGenericActivity.getDate(editText.getText().toString(), this.timeSheetGenericActivity.timesheetOTStartTimeText
						.getText().toString());
			}
		}  
		else if (type == 4) {
			try {
				this.timeSheetGenericActivity.selectedOvertimeEndDate = sdfFormat.parse(year + "-" + month + "-" + day);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editText.setText(df.format(this.timeSheetGenericActivity.selectedOvertimeEndDate));
			if(this.timeSheetGenericActivity.timesheetOTEndTimeText.getText().length() > 0){
				this.timeSheetGenericActivity.endOTTime = this.timeSheetGenericActivity.getDate(editText.getText().toString(), this.timeSheetGenericActivity.timesheetOTEndTimeText
						.getText().toString());
			}
		}  
	}
}
