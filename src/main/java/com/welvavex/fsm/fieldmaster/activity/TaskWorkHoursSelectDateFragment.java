/*
 * Shows a date picker and writes the chosen date back into static fields and edit texts of
 * TaskCloseWorkHours. dateType chooses the field: 1 for start, 2 for end. The picked date is
 * parsed into a Date and displayed in the device's medium date format. dateType and the preset
 * date are kept across recreation through the saved state.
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

/**
 * Date picker that writes the chosen date into TaskCloseWorkHours' static start (type 1) or end
 * (type 2) date and its field.
 */
public class TaskWorkHoursSelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	int dateType;
	Date selectedDate;
	TaskCloseWorkHours taskCloseWorkHours;

	/**
	 * The no-argument constructor lets the system recreate the fragment. In that case dateType and
	 * selectedDate come back only from the saved state.
	 */
	public TaskWorkHoursSelectDateFragment() {
	}

	public TaskWorkHoursSelectDateFragment(TaskCloseWorkHours taskCloseWorkHours, int dateType, Date selectedDate) {
		this.taskCloseWorkHours = taskCloseWorkHours;
		this.dateType = dateType;
		this.selectedDate = selectedDate;
	}

	/**
	 * selectedDate is saved only when set, so a restored dialog without it opens on today.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dateType", dateType);
		if (selectedDate != null) {
			outState.putLong("selectedDate", selectedDate.getTime());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The saved value wins over the one passed to the constructor. The current dateType is
			// used as the fallback.
			dateType = savedInstanceState.getInt("dateType", dateType);
			if (savedInstanceState.containsKey("selectedDate")) {
				selectedDate = new Date(savedInstanceState.getLong("selectedDate"));
			}
		}
		// With no preset date, the picker opens on today.
		Calendar c = Calendar.getInstance();
		if (selectedDate != null) {
			c.setTime(selectedDate);
		}
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months are 0-based.
		month = month + 1;
		// The date is rebuilt from its parts, for example "Y-5-9". Single-digit months and days
		// still parse under this pattern.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The date is shown in the device's medium format, while the stored value is the parsed
		// Date.
		DateFormat editTextDateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		// A dateType other than 1 or 2 writes nothing.
		if (dateType == 1) {
			try {
				TaskCloseWorkHours.selectedStartDate = simpleDateFormat.parse(year + "-" + month + "-" + day);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing fails, the previous start date stays and is shown again.
			TaskCloseWorkHours.startDateEditText.setText(editTextDateFormat.format(TaskCloseWorkHours.selectedStartDate));
		} else if (dateType == 2) {
			try {
				TaskCloseWorkHours.selectedEndDate = simpleDateFormat.parse(year + "-" + month + "-" + day);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing fails, the previous end date stays and is shown again.
			TaskCloseWorkHours.endDateEditText.setText(editTextDateFormat.format(TaskCloseWorkHours.selectedEndDate));
		}
	}
}
