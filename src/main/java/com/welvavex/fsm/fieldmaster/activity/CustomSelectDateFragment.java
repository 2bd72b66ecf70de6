/*
 * Shows a date picker for one of two date fields of TimeSheetCustomActivity, limited to the range
 * from Utils.getNightshiftDay(1) to getNightshiftDay(2), and writes the picked date back into that
 * activity. Type 1 sets the start date and, unless the activity's action is "edit", copies it to
 * the end date as well; type 2 sets only the end date. After a date changes, a filled-in time
 * field is combined with the new date through the activity's getDate to refresh startTime or
 * endTime.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CustomSelectDateFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    EditText editText;
    /**
     * 1 for the start field, 2 for the end field; any other value, including the 0 left by the
     * empty constructor, makes onDateSet do nothing.
     */
    int type;
    Date selecteddate;
    TimeSheetCustomActivity timeSheetCustomActivity;
    public CustomSelectDateFragment(){
    }
    public CustomSelectDateFragment(TimeSheetCustomActivity timeSheetCustomActivity, EditText editText,int type,Date selecteddate){
        this.editText = editText;
        this.type = type;
        this.selecteddate = selecteddate;
        this.timeSheetCustomActivity = timeSheetCustomActivity;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        // With no selected date the picker opens on the current date.
        if(selecteddate != null) {
            c.setTime(selecteddate);
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Calendar months are 0-based, as DatePickerDialog expects, so the month passes through
        // unchanged.
        DatePickerDialog dp = new DatePickerDialog(getActivity(), this, year, month, day);

        Date nightshiftDay1 = Utils.getNightshiftDay(1);
        Date nightshiftDay2 = Utils.getNightshiftDay(2);
        //set min and max date in date picker
        dp.getDatePicker().setMaxDate(nightshiftDay2.getTime());
        dp.getDatePicker().setMinDate(nightshiftDay1.getTime());
        return dp;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        month = month + 1;
        if(day < 10){
            day = Integer.parseInt("0"+day);
        }
        // The month was shifted from the picker's 0-based value to 1-based just above. Lenient
        // SimpleDateFormat parsing accepts unpadded parts, so a month of 3 and a day of 7 still
        // parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        if(type == 1) {
            try {
                // On a ParseException the previous selectedStartDate is kept and is still
                // formatted into the field below.
                timeSheetCustomActivity.selectedStartDate = sdf.parse(year + "-" + month + "-" + day);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            editText.setText(dateFormat.format(timeSheetCustomActivity.selectedStartDate));
            // Outside edit mode, picking a start date moves the end date to the same day, and
            // endTime is rebuilt from it if an end time has been entered.
            if(!"edit".equals(timeSheetCustomActivity.action)){
                timeSheetCustomActivity.selectedEndDate = timeSheetCustomActivity.selectedStartDate;
                timeSheetCustomActivity.customtimesheetEndDateText.setText(dateFormat.format(timeSheetCustomActivity.selectedStartDate));
                if(timeSheetCustomActivity.customtimesheetEndTimeText.getText().length() > 0){
                    timeSheetCustomActivity.endTime = timeSheetCustomActivity.getDate(timeSheetCustomActivity.customtimesheetEndDateText.getText().toString(),timeSheetCustomActivity.customtimesheetEndTimeText.getText().toString());
                }
            }
            // getDate receives the date text as displayed, in the locale's medium format, not in
            // the yyyy-MM-dd form used for parsing above.
            if(timeSheetCustomActivity.customtimesheetStartTimeText.getText().length() > 0){
                timeSheetCustomActivity.startTime = timeSheetCustomActivity.getDate(editText.getText().toString(),timeSheetCustomActivity.customtimesheetStartTimeText.getText().toString());
            }
        }
        else if(type == 2) {
            try {
                timeSheetCustomActivity.selectedEndDate = sdf.parse(year + "-" + month + "-" + day);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            editText.setText(dateFormat.format(timeSheetCustomActivity.selectedEndDate));
            if(timeSheetCustomActivity.customtimesheetEndTimeText.getText().length() > 0){
                timeSheetCustomActivity.endTime = timeSheetCustomActivity.getDate(editText.getText().toString(),timeSheetCustomActivity.customtimesheetEndTimeText.getText().toString());
            }
        }
    }
}
