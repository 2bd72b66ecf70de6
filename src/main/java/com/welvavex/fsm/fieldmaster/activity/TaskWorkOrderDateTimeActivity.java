/*
 * Lets the user pick a start and end date for a task's work orders and then opens
 * TaskWorkOrderActivity for that range. The range lives in selectedStartDate and selectedEndDate,
 * which are shared with TaskWorkOrderActivity's static fields: they are read back from those
 * fields on every resume and written to them just before the next screen starts. onResume wires
 * the two date fields to SelectDateFragment and fills them with either the shared range or a
 * Monday-to-Friday default. The picker writes the chosen day straight into the hosting activity's
 * fields and text. The time helpers format and parse hour-and-minute text according to the
 * device's 12- or 24-hour setting.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.WorkOrderListArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskWorkOrderDateTimeActivity extends AppCompatActivity {

    EditText workorderStartDateEditText;
    EditText workorderEndDateEditText;
    EditText workorderStartTimeEditText;
    EditText workorderEndTimeEditText;
    WorkOrderListArrayAdapter arrayAdapter;
    ExpandableListView taskListView = null;
    Button workorder_showButton;
    LinearLayout siteTaskListContainer = null;
    Task parenttask = null;
    public FloatingActionButton workOrderFloatingButton;
    Toolbar toolBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Built while the activity object is constructed, before onCreate, so
     * ApplicationContextProvider must already hold a context at that point.
     */
    SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

    /**
     * The working date range: copied from TaskWorkOrderActivity on resume, replaced by the date
     * picker or the defaults, and copied back when the show button is pressed.
     */
    Date selectedStartDate;
    Date selectedEndDate;

    /**
     * Set by the time picker in mode 1 to today's date at the chosen hour and minute, with seconds
     * and milliseconds zeroed.
     */
    Date startTime;
    int startTimeType = 1;
    /**
     * Replaced with a fresh instance on each setTimeEvents call, so it holds the moment that
     * picker was opened.
     */
    Calendar mcurrentTime = Calendar.getInstance();
    View mProgressFormView;
    TextView workOrderTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught and printed, so onCreate returns normally with
        // whatever views were set up before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_workorder_date_time);
            toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
            setSupportActionBar(toolBar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.workorder_timesheet_approval);
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // The task is forwarded unchanged to TaskWorkOrderActivity by the show button.
                parenttask = extras.getParcelable("task");
            }
            workorderStartDateEditText = (EditText) findViewById(R.id.workorderStartDateEditText);
            workorderEndDateEditText = (EditText) findViewById(R.id.workorderEndDateEditText);
            workOrderTextView = (TextView) findViewById(R.id.workOrderTextView);
            // When the task has no work order reference, the text view keeps the text from the
            // layout.
            if(parenttask.getWorkOrderReference() != null) {
                workOrderTextView.setText(parenttask.getWorkOrderReference());
            }
            workorderStartDateEditText.setBackgroundResource(android.R.drawable.editbox_background);
            workorderEndDateEditText.setBackgroundResource(android.R.drawable.editbox_background);

            workorder_showButton = (Button) findViewById(R.id.workorder_showButton);

            // The dates are stored in TaskWorkOrderActivity's static fields before it starts, so
            // that screen reads the range from there; only the task travels in the intent.
            workorder_showButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(TaskWorkOrderDateTimeActivity.this, TaskWorkOrderActivity.class);
                    intent.putExtra("task", parenttask);
                    TaskWorkOrderActivity.selectedStartDate = selectedStartDate;
                    TaskWorkOrderActivity.selectedEndDate = selectedEndDate;
                    startActivity(intent);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the static fields first means a range changed on the next screen shows here on
        // return; filling has to come after, because it tests these fields for null.
        selectedStartDate = TaskWorkOrderActivity.selectedStartDate;
        selectedEndDate = TaskWorkOrderActivity.selectedEndDate;
        // The listeners are set again on every resume; each setter replaces the previous listener,
        // so they do not pile up.
        setTimeListeners();
        fillDateAndTimeWithDefaultValues();
    }

    private void fillDateAndTimeWithDefaultValues() {
        // Both dates must be set; if only one is, both are replaced by the defaults.
        if(((selectedStartDate != null) && (selectedEndDate != null))) {
            setValuesInDateTimeEditText();
        } else {
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            // Calendar DAY_OF_WEEK 2 is Monday and 6 is Friday. Setting it keeps the current week,
            // whose first day follows the default locale. For example, on a Wednesday the default
            // range is that week's Monday at 9:00 to its Friday at 17:00.
            int firstWeekDayIndex = 2;
            int lastWeekDayIndex = 6;
            c1.set(Calendar.DAY_OF_WEEK, firstWeekDayIndex);
            c2.set(Calendar.DAY_OF_WEEK, lastWeekDayIndex);

            // Seconds and milliseconds are left at the current time's values.
            c1.set(Calendar.HOUR_OF_DAY, 9);
            c1.set(Calendar.MINUTE, 0);
            c2.set(Calendar.HOUR_OF_DAY, 17);
            c2.set(Calendar.MINUTE, 0);
            selectedStartDate = c1.getTime();
            selectedEndDate = c2.getTime();
            setValuesInDateTimeEditText();
        }
    }

    private void setValuesInDateTimeEditText() {
        // Only the date part is shown; the time of day stored in the Date is not displayed.
        workorderStartDateEditText.setText(getAndroidDateString(selectedStartDate.getTime()));
        workorderEndDateEditText.setText(getAndroidDateString(selectedEndDate.getTime()));
    }

    private String getAndroidDateString(long miliseconds) {
        // Uses the device's medium date style, so the text follows the user's locale.
        DateFormat AndroidDateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        Date date = new Date(miliseconds);
        return AndroidDateFormat.format(date);
    }

    private String getAndroidTimeString(long miliseconds) {
        DateFormat AndroidDateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        DateFormat AndroidTimeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        Date date = new Date(miliseconds);
        // Formats only the time of day, in the device's 12- or 24-hour style.
        return AndroidTimeFormat.format(date);
    }

    /**
     * The fields act as buttons, so the cursor is hidden and they are made clickable.
     */
    private void setTimeListeners() {
        workorderStartDateEditText.setClickable(true);
        workorderStartDateEditText.setCursorVisible(false);

        workorderEndDateEditText.setClickable(true);
        workorderEndDateEditText.setCursorVisible(false);

        // The first tap on an unfocused EditText gives it focus instead of firing a click. The
        // focus listener covers that tap, and the click listener covers later taps.
        workorderStartDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    selectDate(workorderStartDateEditText, DateType.WORK_ORDER_START_DATETIME, selectedStartDate);
                }
            }
        });

        workorderStartDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDate(workorderStartDateEditText, DateType.WORK_ORDER_START_DATETIME, selectedStartDate);
            }
        });

        workorderEndDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    selectDate(workorderEndDateEditText, DateType.WORK_ORDER_END_DATETIME, selectedEndDate);
                }
            }
        });

        workorderEndDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDate(workorderEndDateEditText, DateType.WORK_ORDER_END_DATETIME, selectedEndDate);
            }
        });



    }

    public void selectDate(View view, int mode, Date selectedDate) {
        // The current date for the field is passed in, so the picker opens on it.
        SelectDateFragment selectDate = new SelectDateFragment(mode, selectedDate);
        selectDate.show(getFragmentManager(), "DatePicker");
    }

    /**
     * Static so the framework can recreate it. On recreation it is built with the no-argument
     * constructor, which leaves type at 0 and the date null, so the picker opens on today.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        int type;
        Date selecteddate;

        public SelectDateFragment() {
        }

        public SelectDateFragment(int mode, Date selectedDate) {
            type = mode;
            selecteddate = selectedDate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();

            // With no date the picker opens on today.
            if(selecteddate != null){
                c.setTime(selecteddate);
            }

            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }


        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker reports a zero-based month, but the "MM" pattern is one-based. For March
            // 5 the text is the year followed by "-3-5"; parsing accepts the single digits.
            month = month + 1;
            // Adding a leading zero and parsing the text back gives the same number, so day keeps
            // its value.
            if(day < 10){
                final String dayString = "0" + day;
                day = Integer.parseInt(dayString);
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat formatterInLocale = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
            // Assumes the fragment is hosted by this activity.
            TaskWorkOrderDateTimeActivity activity = (TaskWorkOrderDateTimeActivity) getActivity();

            // The parsed date is midnight local time, so picking a day drops the 9:00 or 17:00
            // time set by the defaults.
            if (type == DateType.WORK_ORDER_START_DATETIME) {
                try {
                    activity.selectedStartDate = formatter.parse(year + "-" + month + "-" + day);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                activity.workorderStartDateEditText.setText(formatterInLocale.format(activity.selectedStartDate));
            } else if (type == DateType.WORK_ORDER_END_DATETIME) {
                try {
                    activity.selectedEndDate = formatter.parse(year + "-" + month + "-" + day);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                activity.workorderEndDateEditText.setText(formatterInLocale.format(activity.selectedEndDate));
            }
        }
    }

    /**
     * Modes passed to selectDate and matched again in onDateSet to choose which field to update.
     */
    static class DateType {
        static final int WORK_ORDER_START_DATETIME = 1;
        static final int WORK_ORDER_END_DATETIME = 2;
    }

    /**
     * Only mode 1 pre-fills the picker and uses the result. In mode 1 the picker starts from the
     * field's text parsed by getHourMinute, or from the current time when the field is empty;
     * unparseable text leaves it at 0:00. Other modes open at 0:00 in 24-hour style.
     */
    public void setTimeEvents(int mode, final EditText timeTextView, final int ampm) {
        mcurrentTime = Calendar.getInstance();
        boolean is24hour = true;
        int hour1 = 0;
        int min1 = 0;
        if (mode == 1) {
            is24hour = android.text.format.DateFormat.is24HourFormat(this);
            String time1 = null;
            int[] hourMin = null;
            if (mode == 1 && (timeTextView.getText().length() > 0)) {
                time1 = timeTextView.getText().toString();
            }
            if (time1 != null) {
                hourMin = getHourMinute(time1);
                if (hourMin != null) {
                    hour1 = hourMin[0];
                    min1 = hourMin[1];
                }
            } else {
                hour1 = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                min1 = mcurrentTime.get(Calendar.MINUTE);
            }
        }
        final int mode1 = mode;

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour,
                                  int selectedMinute) {
                if (mode1 == 1) {
                    timeTextView.setText(getTime(selectedHour, selectedMinute, null));
                }
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(new Date());
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (mode1 == 1) {
                    startTime = calendar.getTime();
                }

            }
        }, hour1, min1, is24hour);

        // A null title removes the dialog's title bar text.
        mTimePicker.setTitle(null);

        mTimePicker.show();
    }

    /**
     * Builds the locale's AM and PM markers by formatting calendars at 1:00 and 13:00. A non-null
     * date overrides the hour and minute arguments. In 24-hour mode both parts are zero-padded, so
     * 9 and 5 give "09:05". In 12-hour mode 13:05 becomes "01:05" plus the PM marker, 12 stays 12
     * with PM, and 0:30 becomes "00:30" with AM.
     */
    private String getTime(int selectedHour, int selectedMinute, Date date) {
        String time1 = null;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 1);
        Calendar c1 = Calendar.getInstance();
        c1.set(Calendar.HOUR_OF_DAY, 13);
        String amPm = android.text.format.DateFormat.format("aa", c).toString();
        String amPm1 = android.text.format.DateFormat.format("aa", c1).toString();
        if (date != null) {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            selectedHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
            selectedMinute = dateCalendar.get(Calendar.MINUTE);
        }
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            return ((selectedHour < 10) ? "0" + selectedHour : selectedHour) + ":" + ((selectedMinute < 10)
                    ? "0" + selectedMinute : selectedMinute);
        } else {
            int selectedHour1 = selectedHour;

            time1 = " " + amPm;
            if (selectedHour1 >= 12) {
                if (selectedHour1 > 12) {
                    selectedHour1 = selectedHour1 - 12;
                }
                time1 = " " + amPm1;
            }

            String hourtext = ((selectedHour1 < 10) ? "0" : "");
            hourtext += selectedHour1 + ":";
            hourtext += (selectedMinute < 10) ? "0" + selectedMinute : selectedMinute;
            hourtext += time1;
            return hourtext;
        }
    }

    /**
     * Parses with the device's time format and returns hour-of-day and minute, such as {13, 5}. It
     * returns null when the text cannot be parsed, for example after the 12/24-hour setting
     * changes.
     */
    private int[] getHourMinute(String time1) {
        int[] arr = null;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 1);
        String amPm = android.text.format.DateFormat.format("aa", c).toString();
        DateFormat AndroidTimeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        Date date = null;
        try {
            date = AndroidTimeFormat.parse(time1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            arr = new int[2];
            arr[0] = dateCalendar.get(Calendar.HOUR_OF_DAY);
            arr[1] = dateCalendar.get(Calendar.MINUTE);
        }

        return arr;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
