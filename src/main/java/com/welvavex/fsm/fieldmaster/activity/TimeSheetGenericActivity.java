/*
 * Lets a technician create or edit one timesheet event passed in the intent extras. The technician
 * picks its start and end times, and for type 2015 also an overtime record of type 2012, through
 * time and date pickers. The entries are validated against the day's other timesheet records and
 * saved through DelegateTimeSheetAPI. onCreate picks a layout, with extra date fields when the
 * working-over-midnight preferences are on, fills the form from the passed record and wires the
 * pickers. onResume calls dataLoad to rebuild the titles and history list each time the screen is
 * shown. Picker callbacks write into shared Date fields, which onSave reads after
 * initialValidation and the type-specific backEndValidation pass, writing only what differs from
 * the stored record.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TimeSheetEventArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.listener.OnTimeSheetDateListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Form state lives in plain fields shared by onCreate, the picker callbacks and onSave; the Date
 * fields hold the values that get saved, while the TextViews only display them.
 */
public class TimeSheetGenericActivity extends AppCompatActivity {
    Toolbar toolBar;
    /**
     * Localized name of the event type, read from a TS_ string resource; it stays null for type
     * 2015, which uses a fixed title instead.
     */
    String type = null;
    /**
     * Event definition id of the passed record; every branch on record type in this class reads
     * this value.
     */
    int typeInt = 0;
    /**
     * Record passed in the "timesheet" extra; its ids, owner fields and attributes are copied onto
     * the record built in onSave, and onActivityResult writes the parts pickup result into its
     * start attributes.
     */
    TimeSheet ts = null;
    /**
     * Value of the "action" extra; "edit" makes dataLoad show the update title and hide the
     * history list.
     */
    String action;
    /**
     * The single type 2012 record of the current day, loaded only for type 2015; when present its
     * id and UUID are reused so saving overtime updates that record.
     */
    TimeSheet overtimeTimeSheet = null;
    TimeSheet tsOT = null;
    TextView timesheetEndTimeText, timesheetEndTimeLabel, timesheetNotesText, timesheetStartTimeText, timesheetStartTimeLabel;
    TextView timesheetOTEndTimeText, timesheetOTEndTimeLabel, timesheetOTNotesText, timesheetOTStartTimeText, timesheetOTStartTimeLabel;
    TextView historyLabel;
    View historyTitleLayout;
    /**
     * Chosen start and end of the main record; onCreate loads them from the passed record, the
     * time picker replaces them and onSave persists them. endTime stays null until an end is
     * known.
     */
    Date startTime, endTime;
    /**
     * Cleared before each time picker opens and set once the user confirms a time.
     */
    boolean isDataSet;
    /**
     * Codes for the four time fields; the same values are handed to OnTimeSheetDateListener in
     * onCreate and compared in setTimeEvents and its onTimeSet callback.
     */
    int startTimeType = 1;
    int endTimeType = 2;
    int startTimeOTType = 4;
    int endTimeOTType = 5;
    /**
     * Refreshed whenever setTimeEvents opens a picker, and used for the default hour and minute
     * when the field is empty.
     */
    Calendar mcurrentTime = Calendar.getInstance();
    /**
     * Id of the passed record when it already exists, otherwise 0.
     */
    long eventId = 0;
    long eventOTId = 0;
    ListView timeSheetEventListView = null;
    String returnAction = "returnAction";
    Context context;
    SharedPreferences prefs = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Pattern for the local-time stamps stored in attribute 3016; it is created at the end of
     * onCreate, so onSave relies on onCreate having finished.
     */
    SimpleDateFormat formatter = null;
    RelativeLayout overtimeLayout;
    EditText partsPickupCollection;
    /**
     * True only when the preference support_for_working_over_midnight is "Y" and
     * workingOverMidnight is true. It switches to the layout with date fields and replaces each
     * day window with the bounds from Utils.getNightshiftDay.
     */
    boolean isNightShiftEmp = false;
    TextView timesheetStartDateText, timesheetEndDateText;
    TextView timesheetOTStartDateText, timesheetOTEndDateText;
    Date startOTTime, endOTTime;
    /**
     * Date parts chosen for night-shift entries; onTimeSet starts from these before applying the
     * picked hour and minute, so a time can land on the following day.
     */
    Date selectedStartDate, selectedEndDate;
    Date selectedOvertimeStartDate, selectedOvertimeEndDate;
    /**
     * Set by timesheetSummaryCheck when it shows the overlap alert, and read at the end of onSave
     * so the screen stays open behind that alert; onSave clears it at the start of each save.
     */
    boolean isTimesheetEndRecordChanged = false;

    /**
     * Comes from the "fromTimesheetSummary" extra; when true, timesheetSummaryCheck closes the
     * screen instead of offering the summary again.
     */
    boolean fromTimesheetSummary = false;


    /**
     * Locale time format used to show picked times; getHourMinute parses field text with the same
     * locale format, so text written here can be read back when the picker reopens.
     */
    java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;
        // Preferences are read through ObscuredSharedPreferences wrapping the default preferences;
        // the same instance supplies localtimeForTimesheet in onSave.
        prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // Night-shift mode needs both the feature flag and the per-user flag. The alternative
        // layout holds the extra date fields, which are looked up only when isNightShiftEmp is
        // set.
        if (prefs.getString("support_for_working_over_midnight", null) != null && prefs.getString("support_for_working_over_midnight", null).equalsIgnoreCase("Y") && prefs.getBoolean("workingOverMidnight", false)) {
            setContentView(R.layout.activity_time_sheet_generic_timesheet);
            isNightShiftEmp = true;
        } else {
            setContentView(R.layout.activity_time_sheet_generic);
        }

        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The intent must carry extras holding a "timesheet" record; the action and the type id
        // below are read from them.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ts = bundle.getParcelable("timesheet");
            fromTimesheetSummary = bundle.getBoolean("fromTimesheetSummary", false);
        }

        action = (String) bundle.get("action");
        typeInt = ts.getEventDefinitionId();
        // Type 2015 gets a fixed title. Any other type needs a string resource named TS_ followed
        // by its id, which is looked up by name at runtime.
        if (typeInt == 2015) {
            setTitle(R.string.start_stop_work);
        } else {
            type = getString(getResources().getIdentifier("TS_" + typeInt, "string", getPackageName()));

            setTitle(type);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        timesheetStartTimeText = (TextView) findViewById(R.id.timesheetStartTimeText);
        timesheetEndTimeText = (TextView) findViewById(R.id.timesheetEndTimeText);
        timesheetNotesText = (TextView) findViewById(R.id.timesheetnotes);
        timesheetEndTimeLabel = (TextView) findViewById(R.id.timesheetEndTimeLabel);
        timesheetStartTimeLabel = (TextView) findViewById(R.id.timesheetStartTimeLabel);

        timesheetOTStartTimeText = (TextView) findViewById(R.id.ottimesheetStartTimeText);
        timesheetOTEndTimeText = (TextView) findViewById(R.id.ottimesheetEndTimeText);
        timesheetOTNotesText = (TextView) findViewById(R.id.ottimesheetnotes);

        timesheetOTEndTimeLabel = (TextView) findViewById(R.id.ottimesheetEndTimeLabel);
        timesheetOTEndTimeLabel.setTextColor(Color.WHITE);
        timesheetOTStartTimeLabel = (TextView) findViewById(R.id.ottimesheetStartTimeLabel);
        timesheetOTStartTimeLabel.setTextColor(Color.WHITE);


        // The history header and list are shown or hidden by dataLoad depending on type and
        // action.
        historyLabel = (TextView) findViewById(R.id.event_list_title);
        timeSheetEventListView = (ListView) findViewById(R.id.timesheet_event_list);

        historyTitleLayout = findViewById(R.id.event_title_layout);
        partsPickupCollection = (EditText) findViewById(R.id.partspickupcollection);
        overtimeLayout = (RelativeLayout) findViewById(R.id.otlayout);

        timesheetStartTimeText.setBackgroundResource(android.R.drawable.editbox_background);
        timesheetEndTimeText.setBackgroundResource(android.R.drawable.editbox_background);

        if (isNightShiftEmp) {
            timesheetStartDateText = (TextView) findViewById(R.id.timesheetStartDateText);
            timesheetEndDateText = (TextView) findViewById(R.id.timesheetEndDateText);
            timesheetStartDateText.setBackgroundResource(android.R.drawable.editbox_background);
            timesheetEndDateText.setBackgroundResource(android.R.drawable.editbox_background);

            timesheetOTStartDateText = (TextView) findViewById(R.id.ottimesheetStartDateText);
            timesheetOTEndDateText = (TextView) findViewById(R.id.ottimesheetEndDateText);
            timesheetOTStartDateText.setBackgroundResource(android.R.drawable.editbox_background);
            timesheetOTEndDateText.setBackgroundResource(android.R.drawable.editbox_background);
        }
        timesheetNotesText.setBackgroundResource(android.R.drawable.editbox_background);
        timesheetOTStartTimeText.setBackgroundResource(android.R.drawable.editbox_background);
        timesheetOTEndTimeText.setBackgroundResource(android.R.drawable.editbox_background);
        timesheetOTNotesText.setBackgroundResource(android.R.drawable.editbox_background);

        partsPickupCollection.setBackgroundResource(android.R.drawable.editbox_background);


        // Only the notes field takes typing here. The parts pickup field takes no focus; a click
        // opens PartsPickupActivity with request code 1, and onActivityResult stores its result in
        // attribute 3006 of ts.
        timesheetNotesText.setClickable(true);
        timesheetNotesText.setCursorVisible(true);
        partsPickupCollection.setClickable(true);
        partsPickupCollection.setCursorVisible(false);
        partsPickupCollection.setFocusable(false);
        partsPickupCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TimeSheetGenericActivity.this, PartsPickupActivity.class);
                Log.d("Parts Pickup", ts.toString());
                intent.putExtra("timesheet", ts);
                startActivityForResult(intent, 1);
            }
        });


        // Type 2014 is the only type with relabelled time fields and a visible parts pickup field.
        if (typeInt == 2014) {
            timesheetStartTimeLabel.setText(R.string.time_in);
            timesheetEndTimeLabel.setText(R.string.time_out);
        }

        // Medium date format for the date fields and locale time format for the time fields;
        // getDate parses text with the same two formats.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
        java.text.DateFormat dformat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

        // An event id other than 0 means the record already exists, so its stored values fill the
        // form; otherwise only the night-shift date fields are set to today.
        if (ts.getEventId() != 0) {
            eventId = ts.getEventId();

            if (ts.getEventOccuredStartDt() != null) {
                timesheetStartTimeText.setText(dformat.format(ts.getEventOccuredStartDt()));
                startTime = ts.getEventOccuredStartDt();

                //Converting seconds to zero sec
                Calendar c = Calendar.getInstance();
                // Worked example: a stored start of 08:30:45 becomes 08:30:00 here. An unchanged
                // start then matches at minute level in initialValidation, and onSave later sets
                // the second to 1.
                c.setTime(startTime);
                c.set(Calendar.SECOND, 0);
                startTime = c.getTime();

                // All four date fields first take the start day. If an end exists, the block below
                // moves the end and both overtime dates to the end day, so overtime defaults to
                // the day work ended.
                if (isNightShiftEmp) {
                    timesheetStartDateText.setText(dateFormat.format(ts.getEventOccuredStartDt()));
                    if (ts.getEventOccuredEndDt() == null)
                        timesheetEndDateText.setText(dateFormat.format(ts.getEventOccuredStartDt()));

                    selectedStartDate = startTime;
                    selectedEndDate = startTime;
                    selectedOvertimeStartDate = startTime;
                    selectedOvertimeEndDate = startTime;

                    timesheetOTStartDateText.setText(dateFormat.format(selectedStartDate));
                    timesheetOTEndDateText.setText(dateFormat.format(selectedStartDate));
                }
            }
            // Attribute 3001 carries the note text; onSave writes the notes field back into it for
            // both the start and end attributes.
            if (ts.getStartAttribute(3001) != null) {
                timesheetNotesText.setText(ts.getStartAttribute(3001));
            }
            if (ts.getEventOccuredEndDt() != null) {
                timesheetEndTimeText.setText(dformat.format(ts.getEventOccuredEndDt()));
                endTime = ts.getEventOccuredEndDt();

                if (isNightShiftEmp) {
                    timesheetEndDateText.setText(dateFormat.format(ts.getEventOccuredEndDt()));
                    selectedEndDate = endTime;

                    selectedOvertimeStartDate = selectedEndDate;
                    selectedOvertimeEndDate = selectedEndDate;

                    timesheetOTStartDateText.setText(dateFormat.format(selectedEndDate));
                    timesheetOTEndDateText.setText(dateFormat.format(selectedEndDate));
                }
            }
        } else {

            // A new record has no dates yet, so the date fields show today while the selected date
            // fields stay null and onTimeSet falls back to the current date.
            if (isNightShiftEmp) {
                Calendar gc = GregorianCalendar.getInstance();
                timesheetEndDateText.setText(dateFormat.format(gc.getTime()));
                timesheetStartDateText.setText(dateFormat.format(gc.getTime()));

                timesheetOTStartDateText.setText(dateFormat.format(gc.getTime()));
                timesheetOTEndDateText.setText(dateFormat.format(gc.getTime()));
            }
        }


        // Each time field gets one OnTimeSheetDateListener for both focus and click, carrying that
        // field's code from startTimeType to endTimeOTType.
        OnTimeSheetDateListener checkOutTimeListner = new OnTimeSheetDateListener(endTimeType, TimeSheetGenericActivity.this);
        timesheetEndTimeText.setOnFocusChangeListener(checkOutTimeListner);
        timesheetEndTimeText.setOnClickListener(checkOutTimeListner);


        OnTimeSheetDateListener checkInTimeListner = new OnTimeSheetDateListener(startTimeType, TimeSheetGenericActivity.this);
        timesheetStartTimeText.setOnFocusChangeListener(checkInTimeListner);
        timesheetStartTimeText.setOnClickListener(checkInTimeListner);


        OnTimeSheetDateListener otCheckInTimeListner = new OnTimeSheetDateListener(startTimeOTType, TimeSheetGenericActivity.this);
        timesheetOTStartTimeText.setOnFocusChangeListener(otCheckInTimeListner);
        timesheetOTStartTimeText.setOnClickListener(otCheckInTimeListner);


        OnTimeSheetDateListener otcheckOutTimeListner = new OnTimeSheetDateListener(endTimeOTType, TimeSheetGenericActivity.this);
        timesheetOTEndTimeText.setOnFocusChangeListener(otcheckOutTimeListner);
        timesheetOTEndTimeText.setOnClickListener(otcheckOutTimeListner);

        // The four date fields open SelectDateFragment with codes 1 to 4 and the date currently
        // held for that field.
        if (isNightShiftEmp) {

            timesheetStartDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDate(timesheetStartDateText, 1, selectedStartDate);
                }
            });

            timesheetEndDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDate(timesheetEndDateText, 2, selectedEndDate);
                }
            });
            timesheetOTStartDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDate(timesheetOTStartDateText, 3, selectedOvertimeStartDate);
                }
            });
            timesheetOTEndDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDate(timesheetOTEndDateText, 4, selectedOvertimeEndDate);
                }
            });

            // Date and time fields accept no keyboard input, so their values only come from the
            // pickers.
            setupDateEditText( timesheetStartDateText);
            setupDateEditText( timesheetEndDateText);
            setupDateEditText( timesheetOTStartDateText);
            setupDateEditText( timesheetOTEndDateText);
        }

        setupDateEditText(timesheetStartTimeText);
        setupDateEditText(timesheetEndTimeText);
        setupDateEditText(timesheetOTStartTimeText);
        setupDateEditText(timesheetOTEndTimeText);
        if (typeInt == 2014) {
            partsPickupCollection.setVisibility(View.VISIBLE);
        } else {
            partsPickupCollection.setVisibility(View.GONE);
        }
        // For type 2015 the day's 2012 records are fetched. The overtime section is filled only
        // when exactly one exists; with none or several it starts empty, and onSave then writes
        // overtime without an existing event id.
        if (typeInt == 2015) {
            List<TimeSheet> timeSheetList = getTimeSheetDetailsFromDB(new int[]{2012});

            if (timeSheetList.size() == 1) {
                overtimeTimeSheet = timeSheetList.get(0);
                eventOTId = overtimeTimeSheet.getEventId();

                if (overtimeTimeSheet.getEventOccuredStartDt() != null) {

                    timesheetOTStartTimeText.setText(dformat.format(overtimeTimeSheet.getEventOccuredStartDt()));
                    startOTTime = overtimeTimeSheet.getEventOccuredStartDt();

                    //Converting seconds to zero sec
                    Calendar c = Calendar.getInstance();
                    c.setTime(startOTTime);
                    c.set(Calendar.SECOND, 0);
                    startOTTime = c.getTime();

                    // In night-shift mode the overtime dates follow the stored overtime record,
                    // replacing the defaults taken from the main record above.
                    if (isNightShiftEmp) {
                        timesheetOTStartDateText.setText(dateFormat.format(overtimeTimeSheet.getEventOccuredStartDt()));

                        selectedOvertimeStartDate = startOTTime;
                    }

                }
                if (overtimeTimeSheet.getEventOccuredEndDt() != null) {

                    timesheetOTEndTimeText.setText(dformat.format(overtimeTimeSheet.getEventOccuredEndDt()));
                    endOTTime = overtimeTimeSheet.getEventOccuredEndDt();
                    if (isNightShiftEmp) {

                        timesheetOTEndDateText.setText(dateFormat.format(overtimeTimeSheet.getEventOccuredEndDt()));
                        selectedOvertimeEndDate = endOTTime;
                    }
                }
                if (overtimeTimeSheet.getStartAttribute(3001) != null) {
                    timesheetOTNotesText.setText(overtimeTimeSheet.getStartAttribute(3001));
                }
            }
        }
        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * This method shall be used for choosing date for the startDate End Date fields.
     *
     * @param view
     */
    public void selectDate(TextView view, int type, Date selectedDate) {
        // Passes the field to update, its code 1 to 4 and the date held for it to
        // SelectDateFragment.
        SelectDateFragment selectDateFragment = new SelectDateFragment(TimeSheetGenericActivity.this, view, type, selectedDate);
        selectDateFragment.show(getFragmentManager(), "DatePicker");
    }

    /**
     * This method return date with combination of the date and the time.
     *
     * @param datePart
     * @param timePart
     * @return Combination of the date and the time.
     */
    public Date getDate(String datePart, String timePart) {

        // Returns null when either string fails to parse, because the exception is only printed.
        Date ersultDate = null;

        java.text.DateFormat df =
                android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        java.text.DateFormat dformat =
                android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());

        try {
            // Both strings must use the same locale formats that onCreate uses to fill the date
            // and time fields.
            Date date = df.parse(datePart);
            Date time = dformat.parse(timePart);
            Calendar selectedCal = Calendar.getInstance();
            selectedCal.setTime(date);
            selectedCal.set(Calendar.HOUR, time.getHours());
            selectedCal.set(Calendar.MINUTE, time.getMinutes());
            ersultDate = selectedCal.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return ersultDate;
    }

    /**
     * Runs from every onResume, so titles and the history list are rebuilt each time the screen
     * returns, for example after an entry opened from the list was saved. New records of types
     * other than 2015 show that type's completed records for the current day window. Edit mode and
     * type 2015 hide that list, and type 2015 reuses the history header for overtime.
     */
    public void dataLoad() {
        if (typeInt != 2015 && !"edit".equals(action)) {
            // Day window from midnight to 23:59:59 today, replaced by the night-shift bounds when
            // isNightShiftEmp is set.
            Calendar startCal = Calendar.getInstance();
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);

            if (typeInt == 1011) {
                historyLabel.setText(getString(R.string.breakdown_history));
            } else {
                historyLabel.setText(type + " " + getString(R.string.history));
            }
            historyTitleLayout.setVisibility(View.VISIBLE);

            Calendar endCal = Calendar.getInstance();
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);

            if (isNightShiftEmp) {
                isNightShiftEmp = true;
            }

            // Utils.getNightshiftDay(1) and (2) give the start and end of the night-shift window;
            // getTimeSheetDetailsFromDB and initialValidation use the same pair.
            Date nightshiftStart = Utils.getNightshiftDay(1);
            Date nightshiftEnd = Utils.getNightshiftDay(2);
            final Date startDate = isNightShiftEmp ? nightshiftStart : startCal.getTime();
            final Date endDate = isNightShiftEmp ? nightshiftEnd : endCal.getTime();


            // Only completed records of the same type are listed, and the list the adapter gets is
            // the one the click handler indexes.
            List<TimeSheet> timeSheetList = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDateCompleteEvents(new int[]{typeInt}, startDate, endDate, 0);
            timeSheetEventListView.setAdapter(new TimeSheetEventArrayAdapter(TimeSheetGenericActivity.this, timeSheetList, isNightShiftEmp));

            ListViewScrollHelper.getListViewSize(timeSheetEventListView);

            timeSheetEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Tapping an entry opens another instance of this screen for that record with
                    // action "edit", which hides the history there.
                    TimeSheet timeSheet = timeSheetList.get(position);
                    Intent intent = new Intent(context, TimeSheetGenericActivity.class);
                    intent.putExtra("timesheet", timeSheet);
                    intent.putExtra("action", "edit");
                    startActivity(intent);
                }
            });
        } else {
            if (typeInt != 2015) {
                if (typeInt == 1011) {
                    setTitle(getString(R.string.update_breakdown));
                } else {
                    setTitle(getString(R.string.update) + " " + type);
                }
                historyTitleLayout.setVisibility(View.GONE);
            } else {
                historyTitleLayout.setVisibility(View.GONE);
            }
        }
        // Type 2015 always shows the overtime section, whatever the action, with the history
        // header relabelled as overtime.
        if (typeInt == 2015) {
            overtimeLayout.setVisibility(View.VISIBLE);
            historyTitleLayout.setVisibility(View.VISIBLE);
            historyLabel.setText(R.string.overtime);
        }
        if (typeInt == 2014) {
            // Stored pickups are comma separated; a space is added after each comma for display,
            // so "A,B" shows as "A, B".
            String pickups = ts.getStartAttributes().get(3006);
            if (pickups != null && pickups.length() > 0) {
                String replacedPickups = pickups.replace(",", ", ");
                partsPickupCollection.setText(replacedPickups);
            } else {
                partsPickupCollection.setText("");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // dataLoad runs before tracking starts, and onPause requests a scheduled stop, so tracking
        // is requested only while the screen is in front.
        dataLoad();
        GPSTracker.getInstance().startTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GPSTracker.getInstance().scheduleStopGPSTracking();
    }

    /**
     * Shows a time picker for the given time field and stores the chosen time.
     *
     * @param timeType
     */
    public void setTimeEvents(final int timeType) {

        // Reopening the picker starts from the time already in the field, parsed by getHourMinute.
        // An empty field starts from the current hour and minute, for example 14:07 when opened at
        // 14:07.
        mcurrentTime = Calendar.getInstance();
        int hour = 0;
        int min = 0;
        boolean is24Hour = true;

        if (timeType == startTimeType || timeType == endTimeType || timeType == startTimeOTType || timeType == endTimeOTType) {
            // The picker follows the device 12/24-hour setting for the four field codes; any other
            // code keeps 24-hour mode at 00:00.
            is24Hour = android.text.format.DateFormat.is24HourFormat(TimeSheetGenericActivity.this);
            String dateToShow = null;
            if (timeType == startTimeType) {
                dateToShow = timesheetStartTimeText.getText().length() > 0 ? timesheetStartTimeText.getText().toString() : null;
            } else if (timeType == endTimeType) {
                dateToShow = timesheetEndTimeText.getText().length() > 0 ? timesheetEndTimeText.getText().toString() : null;
            } else if (timeType == startTimeOTType) {
                dateToShow = timesheetOTStartTimeText.getText().length() > 0 ? timesheetOTStartTimeText.getText().toString() : null;

            } else if (timeType == endTimeOTType) {
                dateToShow = timesheetOTEndTimeText.getText().length() > 0 ? timesheetOTEndTimeText.getText().toString() : null;
            }
            if (dateToShow != null) {
                int[] hour_min = getHourMinute(dateToShow);
                if (hour_min != null) {
                    hour = hour_min[0];
                    min = hour_min[1];
                }
            } else {
                hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                min = mcurrentTime.get(Calendar.MINUTE);
            }

        }

        isDataSet = false;
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                isDataSet = true;
                // The picked time is applied to today's date, or in night-shift mode to the date
                // chosen for that field. For example, picking 02:15 after choosing the next day
                // for the end gives 02:15 on that next day.
                Calendar calendar = GregorianCalendar.getInstance();
                Date selectedDate =  new Date();


                calendar.setTime(selectedDate);
                if (timeType == startTimeType) {
                    if (isNightShiftEmp) {
                        if (selectedStartDate !=null) calendar.setTime(selectedStartDate);
                    }
                } else if (timeType == endTimeType) {
                    if (isNightShiftEmp) {
                        if (selectedEndDate != null) calendar.setTime(selectedEndDate);
                    }

                } else if (timeType == startTimeOTType) {
                    if (isNightShiftEmp) {
                        if (selectedOvertimeStartDate != null) calendar.setTime(selectedOvertimeStartDate);
                    }
                } else if (timeType == endTimeOTType) {
                    if (isNightShiftEmp) {
                        if (selectedOvertimeEndDate != null) calendar.setTime(selectedOvertimeEndDate);
                    }
                } else {
                    calendar.set(1970, 1, 1);
                    timesheetEndTimeText.setText(new StringBuilder()
                            .append((selectedHour < 10) ? "0" + selectedHour : selectedHour)
                            .append(":")
                            .append((selectedMinute < 10) ? "0" + selectedMinute : selectedMinute)
                            .toString());
                }
                // Seconds and milliseconds are cleared, so picked times compare at minute
                // precision with the values loaded in onCreate, whose seconds were also zeroed.
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                System.out.println("time set cal - " + calendar.getTime());

                // The Date field is the value onSave uses; the text shown is that same Date in the
                // locale time format.
                if (timeType == startTimeType) {
                    startTime = calendar.getTime();
                    timesheetStartTimeText.setText(timeFormat.format(startTime));
                } else if (timeType == endTimeType) {
                    endTime = calendar.getTime();
                    timesheetEndTimeText.setText(timeFormat.format(endTime));
                } else if (timeType == startTimeOTType) {
                    startOTTime = calendar.getTime();

                    timesheetOTStartTimeText.setText(timeFormat.format(startOTTime));
                } else if (timeType == endTimeOTType) {
                    endOTTime = calendar.getTime();
                    timesheetOTEndTimeText.setText(timeFormat.format(endOTTime));
                }
            }
        }, hour, min, is24Hour);
        mTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        mTimePicker.setTitle(null);
        mTimePicker.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save is added in code with the R.id.action_timesheet_save id, which
        // onOptionsItemSelected routes to onSave.
        menu.add(0, R.id.action_timesheet_save, 0, getString(R.string.save))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Validates the form, builds a fresh TimeSheet from it and the passed record, and writes it
     * only if it differs from the stored copy; timesheetSummaryCheck then decides about closing.
     * For type 2015 with an overtime start, the overtime record is then built and saved the same
     * way. When a validation message is returned it is shown in an alert and nothing is written.
     */
    private void onSave() {
        // When this preference is "Y", type 2016 and 2015 records and the overtime record also
        // carry the device local time in attribute 3016 and the time zone id in attribute 3017.
        String isTimeStampStore = prefs.getString("localtimeForTimesheet", null);
        String errorMessage = null;
        String backendErrorMessage = null;
        isTimesheetEndRecordChanged = false;
        // The stored-record checks run only when the field-level checks pass, and their result
        // takes the place of the earlier null.
        errorMessage = initialValidation();

        if (errorMessage == null) {
            backendErrorMessage = backEndValidation();
            errorMessage = backendErrorMessage;
        }
        if (errorMessage != null) {
            ExceptionUtil.showErrorAlert(TimeSheetGenericActivity.this, errorMessage);
            return;
        }
        TimeSheet updateEvent = new TimeSheet();
        updateEvent.setEventDefinitionId(typeInt);

        // The start is stored with the second set to 1, so a picked 08:30 becomes 08:30:01. The
        // shared startTime field is replaced too, so later comparisons in this call use the new
        // value.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startTime);
        startCal.set(Calendar.SECOND, 1);

        startTime = startCal.getTime();
        updateEvent.setEventOccuredStartDt(startTime);
        updateEvent.setEventOccuredEndDt(endTime);
        // Start attributes come from the passed record, so keys other than the notes and time
        // stamps, such as the parts pickup list in 3006, are carried over.
        updateEvent.setStartAttributes(ts.getStartAttributes());
        updateEvent.getStartAttributes().put(3001, timesheetNotesText.getText().toString());


        // Stored copy of this record, used both to keep existing local-time stamps and to skip the
        // write when nothing changed.
        final List<TimeSheet> timeSheetDetailsByList = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailByEventId(ts.getEventId());
        if (isTimeStampStore != null && isTimeStampStore.equalsIgnoreCase("Y")) {
            if (startTime != null) {
                Calendar calendar = Calendar.getInstance();
                // The local stamp uses the device time zone and the start with seconds set to 00,
                // formatted with the yyyy-MM-dd'T'HH:mm:ss pattern.
                TimeZone tz = calendar.getTimeZone();
                calendar.setTime(startTime);
                calendar.set(Calendar.SECOND, 0);

                if (typeInt == 2016 || typeInt == 2015) {

                    boolean isStartTimeModified = true;

                    if (timeSheetDetailsByList != null && timeSheetDetailsByList.size() > 0
                            && timeSheetDetailsByList.get(0).getEventOccuredStartDt() != null) {
                        // An unchanged start keeps the stamps written when it was first recorded,
                        // so editing only the notes or the end does not move them to the current
                        // zone.
                        if (timeSheetDetailsByList.get(0).getEventOccuredStartDt().equals(startTime)) {
                            isStartTimeModified = false;
                        }

                        if (!isStartTimeModified) {
                            updateEvent.getStartAttributes().put(3016, timeSheetDetailsByList.get(0).getStartAttribute(3016));
                            updateEvent.getStartAttributes().put(3017, timeSheetDetailsByList.get(0).getStartAttribute(3017));

                        } else {
                            updateEvent.getStartAttributes().put(3016, formatter.format(calendar.getTime()));
                            updateEvent.getStartAttributes().put(3017, tz.getID());
                        }

                    } else {
                        updateEvent.getStartAttributes().put(3016, formatter.format(calendar.getTime()));
                        updateEvent.getStartAttributes().put(3017, tz.getID());
                    }
                }

            }


            if (endTime != null) {
                Calendar calendar = Calendar.getInstance();

                TimeZone tz1 = calendar.getTimeZone();
                calendar.setTime(endTime);
                calendar.set(Calendar.SECOND, 0);
                // End attributes come from the passed record and also receive the notes text, but
                // only when an end time exists.
                updateEvent.setEndAttributes(ts.getEndAttributes());
                updateEvent.getEndAttributes().put(3001, timesheetNotesText.getText().toString());

                if (typeInt == 2016 || typeInt == 2015) {

                    boolean isEndTimeModified = true;

                    // Same rule as the start: an end equal to the stored end keeps its stored
                    // stamps, and a new or changed end gets the current local time and zone.
                    if (timeSheetDetailsByList != null && timeSheetDetailsByList.size() > 0
                            && timeSheetDetailsByList.get(0).getEventOccuredEndDt() != null) {
                        if (timeSheetDetailsByList.get(0).getEventOccuredEndDt().equals(endTime)) {
                            isEndTimeModified = false;
                        }

                        if (!isEndTimeModified) {
                            updateEvent.getEndAttributes().put(3016, timeSheetDetailsByList.get(0).getEndAttribute(3016));
                            updateEvent.getEndAttributes().put(3017, timeSheetDetailsByList.get(0).getEndAttribute(3017));

                        } else {
                            updateEvent.getEndAttributes().put(3016, formatter.format(calendar.getTime()));
                            updateEvent.getEndAttributes().put(3017, tz1.getID());
                        }

                    } else {
                        updateEvent.getEndAttributes().put(3016, formatter.format(calendar.getTime()));
                        updateEvent.getEndAttributes().put(3017, tz1.getID());
                    }
                }
            }
        }


        // Person, sensor, tenant, UUID and event id come from the passed record, so the save
        // targets that record.
        updateEvent.setPersonId(ts.getPersonId());
        updateEvent.setSensorId(ts.getSensorId());
        updateEvent.setTenantId(ts.getTenantId());

        updateEvent.setEventUUID(ts.getEventUUID());
        updateEvent.setEventId(ts.getEventId());
        // The write happens when the start differs, the end changed, an end was added, or the note
        // text changed; with no stored copy the record is always written.
        if (timeSheetDetailsByList != null && timeSheetDetailsByList.size() > 0) {

            TimeSheet olDTimeSheet = timeSheetDetailsByList.get(0);
            if (!updateEvent.getEventOccuredStartDt().equals(olDTimeSheet.getEventOccuredStartDt()) ||
                    (updateEvent.getEventOccuredEndDt() != null && olDTimeSheet.getEventOccuredEndDt() != null) &&
                            !updateEvent.getEventOccuredEndDt().equals(olDTimeSheet.getEventOccuredEndDt()) ||
                    (updateEvent.getEventOccuredEndDt() != null && olDTimeSheet.getEventOccuredEndDt() == null) ||
                    !updateEvent.getStartAttribute(3001).equals(
                            olDTimeSheet.getStartAttribute(3001))) {
                DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(updateEvent);
            }
        } else {
            DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(updateEvent);
        }

        // finish only asks the activity to close and does not return from this method, so the
        // overtime save below still runs after it.
        timesheetSummaryCheck(updateEvent);


        // Overtime is saved only for type 2015 once an overtime start exists; initialValidation
        // rejects an overtime end without a start earlier.
        if (typeInt == 2015 && startOTTime != null) {
            TimeSheet tsOT = new TimeSheet();
            tsOT.setEventDefinitionId(2012);


            Calendar startOTCal = Calendar.getInstance();
            startOTCal.setTime(startOTTime);
            // As with the main start, the overtime start is stored with second 1.
            startOTCal.set(Calendar.SECOND, 1);

            startOTTime = startOTCal.getTime();


            if (endOTTime != null) {
                startOTCal.setTime(endOTTime);
                endOTTime = startOTCal.getTime();

                tsOT.setEventOccuredEndDt(endOTTime);
            }

            tsOT.setEventOccuredStartDt(startOTTime);
            tsOT.getStartAttributes().put(3001, timesheetOTNotesText.getText().toString());

            // The stored overtime copy is fetched only when onCreate found the day's single
            // overtime record; otherwise the overtime record is always written.
            final List<TimeSheet> timeSheetDetailsList = overtimeTimeSheet != null
                    ? DelegateTimeSheetAPI.getInstance().getTimeSheetDetailByEventId(overtimeTimeSheet.getEventId()) : null;

            if (isTimeStampStore != null && isTimeStampStore.equalsIgnoreCase("Y")) {
                if (startOTTime != null) {
                    Calendar calendar = Calendar.getInstance();
                    TimeZone tz = calendar.getTimeZone();
                    calendar.setTime(startOTTime);
                    calendar.set(Calendar.SECOND, 0);


                    // Same rule as for the main record: unchanged overtime times keep their stored
                    // stamps, and changed ones get the current local time and zone.
                    boolean isStartTimeModified = true;

                    if (timeSheetDetailsList != null && timeSheetDetailsList.size() > 0
                            && timeSheetDetailsList.get(0).getEventOccuredStartDt() != null) {
                        if (timeSheetDetailsList.get(0).getEventOccuredStartDt().equals(startOTTime)) {
                            isStartTimeModified = false;
                        }

                        if (!isStartTimeModified) {
                            tsOT.getStartAttributes().put(3016, timeSheetDetailsList.get(0).getStartAttribute(3016));
                            tsOT.getStartAttributes().put(3017, timeSheetDetailsList.get(0).getStartAttribute(3017));

                        } else {
                            tsOT.getStartAttributes().put(3016, formatter.format(calendar.getTime()));
                            tsOT.getStartAttributes().put(3017, tz.getID());
                        }

                    } else {
                        tsOT.getStartAttributes().put(3016, formatter.format(calendar.getTime()));
                        tsOT.getStartAttributes().put(3017, tz.getID());
                    }
                }
                if (endOTTime != null) {
                    Calendar calendar = Calendar.getInstance();

                    TimeZone tz1 = calendar.getTimeZone();
                    calendar.setTime(endOTTime);
                    calendar.set(Calendar.SECOND, 0);

                    tsOT.setEndAttributes(ts.getEndAttributes());
                    tsOT.getEndAttributes().put(3001, timesheetOTNotesText.getText().toString());


                    boolean isEndTimeModified = true;

                    if (timeSheetDetailsList != null && timeSheetDetailsList.size() > 0
                            && timeSheetDetailsList.get(0).getEventOccuredEndDt() != null) {
                        if (timeSheetDetailsList.get(0).getEventOccuredEndDt().equals(endOTTime)) {
                            isEndTimeModified = false;
                        }

                        if (!isEndTimeModified) {
                            tsOT.getEndAttributes().put(3016, timeSheetDetailsList.get(0).getEndAttribute(3016));
                            tsOT.getEndAttributes().put(3017, timeSheetDetailsList.get(0).getEndAttribute(3017));

                        } else {
                            tsOT.getEndAttributes().put(3016, formatter.format(calendar.getTime()));
                            tsOT.getEndAttributes().put(3017, tz1.getID());
                        }

                    } else {
                        tsOT.getEndAttributes().put(3016, formatter.format(calendar.getTime()));
                        tsOT.getEndAttributes().put(3017, tz1.getID());
                    }

                }

            }

            // The overtime record belongs to the same person, sensor and tenant as the main
            // record.
            tsOT.setPersonId(ts.getPersonId());
            tsOT.setSensorId(ts.getSensorId());
            tsOT.setTenantId(ts.getTenantId());
            tsOT.setStartAttributes(tsOT.getStartAttributes());
            // Reusing the found record's id and UUID makes this save target that record instead of
            // adding another.
            if (overtimeTimeSheet != null) {
                tsOT.setEventId(overtimeTimeSheet.getEventId());
                tsOT.setEventUUID(overtimeTimeSheet.getEventUUID());
            }
            // The same change test as for the main record decides whether the overtime record is
            // written.
            if (timeSheetDetailsList != null && timeSheetDetailsList.size() > 0) {

                TimeSheet olDTimeSheet = timeSheetDetailsList.get(0);
                if (!tsOT.getEventOccuredStartDt().equals(olDTimeSheet.getEventOccuredStartDt()) ||
                        (tsOT.getEventOccuredEndDt() != null && olDTimeSheet.getEventOccuredEndDt() != null) &&
                                !tsOT.getEventOccuredEndDt().equals(olDTimeSheet.getEventOccuredEndDt()) ||
                        !tsOT.getStartAttribute(3001).equals(
                                olDTimeSheet.getStartAttribute(3001)) ||
                        (tsOT.getEventOccuredEndDt() != null && olDTimeSheet.getEventOccuredEndDt() == null)) {
                    DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(tsOT);
                }
            } else {
                DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(tsOT);
            }
            // Finish unless the overlap alert for the end of the shift is being shown
            if (!(TechAuthorizationUtil.hasCapability("timesheetSummaryCheckForGapsAndOverlapAtEndOfShift") && isTimesheetEndRecordChanged)) {
                finish();
            }


        }
    }

    /**
     * Decides whether the screen closes after the main record is saved. Only type 2015 with both
     * summary capabilities and an overlap reported by Utils can keep it open, and not when the
     * screen came from the summary. In that case an alert offers the summary: Yes opens
     * TimesheetSummaryActivity on top of this screen, and No closes it.
     */
    private void timesheetSummaryCheck(TimeSheet updateEvent) {
        if (typeInt == 2015) {
            if (TechAuthorizationUtil.hasCapability("timesheetSummaryCheckForGapsAndOverlapAtEndOfShift")) {
                if (TechAuthorizationUtil.hasCapability("timesheetSummaryViewTimesheetSummary")) {

                    boolean checkCondition = false;
                    Utils utils = new Utils();
                    checkCondition = utils.isTimesheetSummaryOverlapAvailable();

                    if (!checkCondition || fromTimesheetSummary) {
                        finish();
                    } else {
                        // Read at the end of onSave so the overtime branch does not close the
                        // screen under the alert.
                        isTimesheetEndRecordChanged = true;
                        new android.app.AlertDialog.Builder(new ContextThemeWrapper(TimeSheetGenericActivity.this, R.style.WelvavexDialog)).setMessage(R.string.timesheet_endwork_overlapalert_msg)
                                .setTitle(getString(R.string.alert))
                                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(TimeSheetGenericActivity.this, TimesheetSummaryActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        finish();
                                    }
                                }).show();
                    }

                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private static String displayTimeZone(TimeZone tz) {
        int offset = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
        int hours = Math.abs(offset / 3600000);
        // avoid -4:-30 issue
        int minutes = Math.abs(offset / 60000 % 60);
        return String.format("(GMT%s%s) %s", offset >= 0 ? "+" : "-",
                String.format("%02d:%02d", hours, minutes), tz.getID());
    }

    /**
     * Picks the stored-record check for the record type; types without a check here return null
     * and pass.
     */
    private String backEndValidation() {
        String errorMessage = null;
        if (typeInt == 1012 || typeInt == 1013) {
            errorMessage = lunchBreakValidation();
        } else if (typeInt == 2015) {
            errorMessage = startWorkValidation();
        } else if (typeInt == 2014) {
            errorMessage = warehouseValidation();
        }
        return errorMessage;
    }

    /**
     * Reads records of the given types from midnight today, or within the night-shift window; in
     * day mode the end passed to the query is null.
     */
    private List<TimeSheet> getTimeSheetDetailsFromDB(int[] type) {
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        Date nightshiftStart = Utils.getNightshiftDay(1);
        Date nightshiftEnd = Utils.getNightshiftDay(2);
        final Date startDate = isNightShiftEmp ? nightshiftStart : startCal.getTime();
        final Date endDate = isNightShiftEmp ? nightshiftEnd : null;

        return DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(type, startDate, endDate, 0);
    }

    /**
     * Checks the start and end against the day's records of types 2015, 2014 and 2012, and returns
     * the first conflict message or null.
     */
    private String warehouseValidation() {
        String errorMessage = null;
        List<TimeSheet> timeSheetList = getTimeSheetDetailsFromDB(new int[]{2015, 2014, 2012});
        boolean overtimeStarted = false;
        boolean overtimeClosed = false;
        // The overtime flags come from the first 2012 record in the list; the loop stops there.
        for (TimeSheet timeSheet : timeSheetList) {
            if (timeSheet.getEventDefinitionId() == 2012) {
                overtimeClosed = timeSheet.getEventOccuredEndDt() != null;
                overtimeStarted = timeSheet.getEventOccuredStartDt() != null;
                break;
            }
        }

        Calendar currentDate = Calendar.getInstance();
        for (TimeSheet timeSheet : timeSheetList) {
            // Future times are tested at the top of the first pass, so with no records in the list
            // this check does not run.
            if (startTime.after(currentDate.getTime())
                    || (endTime != null && endTime.after(currentDate.getTime()))) {
                errorMessage = getString(R.string.future_time_not_allowed);
                break;
            }
            // The record being edited is skipped so it is not compared with itself.
            if (timeSheet.getEventId() == ts.getEventId()) {
                continue;
            }
            if (timeSheet.getEventDefinitionId() != 2015
                    && timeSheet.getEventDefinitionId() != 2012) {
                // Take a closed 2014 record from 10:00 to 11:00. A start of 10:30 falls inside it,
                // 09:00 to 11:30 covers it and 09:00 to 10:30 ends inside it, so all three are
                // rejected. 11:00 to 12:00 and 09:00 to 10:00 only touch its edges and pass.
                if (timeSheet.getEventDefinitionId() == 2014 && timeSheet.getEventOccuredEndDt() != null) {
                    if (startTime.getTime() >= timeSheet.getEventOccuredStartDt().getTime()
                            && startTime.getTime() < timeSheet.getEventOccuredEndDt().getTime()) {
                        errorMessage = getString(R.string.valueconflict_with_warehouse_duration);
                        break;
                    } else {
                        if (startTime.getTime() <= timeSheet.getEventOccuredStartDt().getTime()) {
                            if (endTime != null && endTime.getTime() >= timeSheet.getEventOccuredEndDt().getTime()) {
                                errorMessage = getString(R.string.valueconflict_with_warehouse_duration);
                                break;
                            }
                        }

                        if (endTime != null && endTime.getTime() > timeSheet.getEventOccuredStartDt().getTime()
                                && endTime.getTime() <= timeSheet.getEventOccuredEndDt().getTime()) {
                            errorMessage = getString(R.string.valueconflict_with_warehouse_duration);
                            break;
                        }
                    }
                }
                continue;
            } else if (timeSheet.getEventDefinitionId() == 2012 && overtimeClosed) {
                if (timeSheet.getEventOccuredEndDt() != null
                        && endTime != null && endTime.after(timeSheet.getEventOccuredEndDt())) {
                    errorMessage = getString(R.string.warehouse_workday_conflict);
                    break;
                }
                continue;
            } else if (timeSheet.getEventDefinitionId() == 2015 && !overtimeClosed && !overtimeStarted) {
                Calendar startWorkCal = Calendar.getInstance();
                startWorkCal.setTime(timeSheet.getEventOccuredStartDt());
                startWorkCal.set(Calendar.SECOND, 0);

                Date timesheetStartTime = startWorkCal.getTime();
                if (startTime.before(timesheetStartTime) || (timeSheet.getEventOccuredEndDt() != null && startTime.after(timeSheet.getEventOccuredEndDt()))) {
                    errorMessage = getString(R.string.warehouse_workday_conflict);
                    break;
                }

                if (endTime != null && (endTime.before(timeSheet.getEventOccuredStartDt()) || (timeSheet.getEventOccuredEndDt() != null && endTime.after(timeSheet.getEventOccuredEndDt())))) {
                    errorMessage = getString(R.string.warehouse_workday_conflict);
                    break;
                }
            }
        }
        return errorMessage;
    }

    /**
     * Checks the work record against the day's records of types 1012, 1013 and 2014. Work must not
     * start after any of them starts, and its end, or the overtime end, must not fall before such
     * a record's start or end.
     */
    private String startWorkValidation() {
        String errorMessage = null;
        List<TimeSheet> timeSheetList = getTimeSheetDetailsFromDB(new int[]{1012, 1013, 2014});
        for (TimeSheet timeSheet : timeSheetList) {
            if (timeSheet.getEventDefinitionId() == 1012
                    || timeSheet.getEventDefinitionId() == 1013
                    || timeSheet.getEventDefinitionId() == 2014) {
                if (startTime.after(timeSheet.getEventOccuredStartDt())) {
                    errorMessage = getString(R.string.invalidstarttime_starttimebefore_breakwarehouse);
                    break;
                }
                // The work end is compared only when no overtime start was picked. With overtime
                // the overtime end takes that role: a record from 12:00 to 12:30 rejects a work
                // end of 12:15, but not when overtime runs to 18:00.
                if (startOTTime == null) {
                    if (endTime != null && ((timeSheet.getEventOccuredEndDt() != null && endTime.before(timeSheet.getEventOccuredEndDt())) ||
                            endTime.before(timeSheet.getEventOccuredStartDt()))) {
                        errorMessage = getString(R.string.invalidendtime_endtimeconflictswith_existingtime);
                        break;
                    }
                }
                if (endOTTime != null && (endTime != null)) {
                    if ((timeSheet.getEventOccuredEndDt() != null && endOTTime.before(timeSheet.getEventOccuredEndDt())) ||
                            endOTTime.before(timeSheet.getEventOccuredStartDt())) {
                        errorMessage = getString(R.string.invalidendtime_endtimeconflictswith_existingtime);
                        break;
                    }
                }

            }

        }
        return errorMessage;
    }

    /**
     * Validates records of type 1012 or 1013. They must not overlap another closed 1012 record and
     * must start no earlier than the day's 2015 record. They must not end after a closed overtime
     * end, or after the work end while no overtime record has a start or end.
     */
    private String lunchBreakValidation() {
        String errorMessage = null;
        List<TimeSheet> timeSheetList = getTimeSheetDetailsFromDB(new int[]{1012, 2015, 2012});
        boolean overtimeStarted = false;
        boolean overtimeClosed = false;
        for (TimeSheet timeSheet : timeSheetList) {
            if (timeSheet.getEventDefinitionId() == 2012) {
                overtimeClosed = timeSheet.getEventOccuredEndDt() != null;
                overtimeStarted = timeSheet.getEventOccuredStartDt() != null;
                break;
            }
        }

        for (TimeSheet timeSheet : timeSheetList) {
            // The record being edited is skipped so it is not compared with itself.
            if (timeSheet.getEventId() == ts.getEventId()) {
                continue;
            }
            if (timeSheet.getEventDefinitionId() != 2015
                    && timeSheet.getEventDefinitionId() != 2012) {
                // Same boundary rules as warehouseValidation: touching an existing break's edge
                // passes, while starting inside, covering or ending inside it fails.
                if (timeSheet.getEventDefinitionId() == 1012 && timeSheet.getEventOccuredEndDt() != null) {
                    if (startTime.getTime() >= timeSheet.getEventOccuredStartDt().getTime()
                            && startTime.getTime() < timeSheet.getEventOccuredEndDt().getTime()) {
                        errorMessage = getString(R.string.enteredvalues_conflicts_withexisting_breakevents);
                        break;
                    } else if (endTime != null && timeSheet.getEventOccuredEndDt() != null) {
                        if (startTime.getTime() <= timeSheet.getEventOccuredStartDt().getTime()
                                && endTime.getTime() >= timeSheet.getEventOccuredEndDt().getTime()) {
                            errorMessage = getString(R.string.enteredvalues_conflicts_withexisting_breakevents);
                            break;
                        } else if (endTime.getTime() > timeSheet.getEventOccuredStartDt().getTime()
                                && endTime.getTime() <= timeSheet.getEventOccuredEndDt().getTime()) {
                            errorMessage = getString(R.string.enteredvalues_conflicts_withexisting_breakevents);
                            break;
                        }
                    }
                }
                continue;
            } else if (timeSheet.getEventDefinitionId() == 2012 && overtimeClosed) {
                if (timeSheet.getEventOccuredEndDt() != null
                        && endTime != null && endTime.after(timeSheet.getEventOccuredEndDt())) {
                    errorMessage = getString(R.string.breakevents_shouldfall_within_workday_timing);
                    break;
                }
                continue;
            } else if (timeSheet.getEventDefinitionId() == 2015) {
                Calendar startWorkCal = Calendar.getInstance();
                startWorkCal.setTime(timeSheet.getEventOccuredStartDt());
                startWorkCal.set(Calendar.SECOND, 0);
                Date timesheetStartTime = startWorkCal.getTime();
                // The work start is compared with seconds dropped, matching the zeroed seconds of
                // picked times.
                if (startTime.before(timesheetStartTime)) {
                    errorMessage = getString(R.string.breakevents_shouldfall_within_workday_timing);
                    break;
                }

                // An open work record has no end to compare, so only its start bounds the entry.
                if (timeSheet.getEventOccuredEndDt() == null) {
                    continue;
                }
                if (endTime != null && endTime.after(timeSheet.getEventOccuredEndDt())) {

                    // Ending after the work end is allowed once an overtime record has a start or
                    // end; a closed overtime record is then checked in the branch above.
                    if (!overtimeStarted && !overtimeClosed) {
                        errorMessage = getString(R.string.breakevents_shouldfall_within_workday_timing);
                        break;
                    }
                }
            }

        }
        return errorMessage;
    }

    /**
     * Field-level checks that run before any stored records are read; returns the first message
     * that applies, or null.
     */
    private String initialValidation() {

        // The current minute with seconds and milliseconds cleared serves as the default created
        // time and as "now" for the past check.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date originalCreatedDate = ts.getEventOccuredStartDt() != null ? ts.getEventOccuredStartDt() : calendar.getTime();
        if (typeInt == 2015 && startTime != null && (!TechAuthorizationUtil.hasCapability("myTimesheetAllowHistoricalStartWorkAccess"))) {
            // Without the historical-access capability, a type 2015 start may not be moved into
            // the past, and whole minutes are compared so an unchanged start passes. At 09:00, a
            // stored 08:30 left at 08:30 passes, while a start changed to 08:00 fails.
            if (originalCreatedDate.getTime() / 60000 != startTime.getTime() / 60000 && startTime.before(calendar.getTime())) {
                return getString(R.string.starttime_shouldnotbe_past);
            }
        }

        // In night-shift mode both times must lie within the bounds from Utils.getNightshiftDay;
        // the end is checked only when its field has text.
        if (isNightShiftEmp) {
            Date startDate = Utils.getNightshiftDay(1);
            Date endDate = Utils.getNightshiftDay(2);

            if (timesheetStartTimeText.getText().length() > 0) {
                if (startTime.getTime() < startDate.getTime() || startTime.getTime() > endDate.getTime()) {
                    return getString(R.string.startendtimeshouldfallwininworkshift);
                } else {
                    if (timesheetEndTimeText.getText().length() > 0) {
                        if (endTime.getTime() > endDate.getTime() || endTime.getTime() < startDate.getTime() || startTime.getTime() > endDate.getTime()) {
                            return getString(R.string.startendtimeshouldfallwininworkshift);
                        }
                    }
                }
            }
        }


        // An empty start field fails here for every type, after the night-shift check, which
        // itself skips an empty start.
        if (timesheetStartTimeText.getText().length() == 0) {
            return getString(R.string.starttime_is_empty);
        }
        // For these types the end must come strictly after the start. Equal times get their own
        // message, and type 2014 uses check-in/check-out wording.
        if (timesheetEndTimeText.getText().length() != 0 && (typeInt == 2014 || typeInt == 2015 || typeInt == 2012 || typeInt == 1013 || typeInt == 1012)) {
            if (startTime.getTime() > endTime.getTime()) {
                return typeInt == 2014 ? getString(R.string.checkouttime_shouldnotbefore_checkintime)
                        : getString(R.string.endtime_shouldnotbebefore_starttime);
            } else if (startTime.getTime() == endTime.getTime()) {
                return typeInt == 2014 ? getString(R.string.checkin_checkout_shouldnotbesame)
                        : getString(R.string.stattime_endtime_shouldnotbe_same);
            }
        }

        if (typeInt == 2015) {
            // Any overtime text requires both work times, and overtime must not start before work
            // ends; starting exactly at the work end passes.
            if (timesheetOTStartTimeText.getText().length() != 0 || timesheetOTEndTimeText.getText().length() != 0) {
                if (timesheetStartTimeText.getText().length() != 0 && timesheetEndTimeText.getText().length() != 0) {
                    if (startOTTime != null && startOTTime.getTime() < endTime.getTime()) {
                        return getString(R.string.overtimestartitme_notbefore_workendtime);
                    }
                } else {
                    return getString(R.string.inputendtime_forwork);
                }
            }

            // An overtime end needs an overtime start strictly before it.
            if (timesheetOTEndTimeText.getText().length() != 0) {
                if (timesheetOTStartTimeText.getText().length() != 0) {
                    if (startOTTime.getTime() > endOTTime.getTime()) {
                        return getString(R.string.overtimeendtime_not_before_overtimestarttime);
                    } else if (startOTTime.getTime() == endOTTime.getTime()) {
                        return getString(R.string.overtimestart_notequal_overtimeend);
                    }
                } else {
                    return getString(R.string.inputstarttime_forovertime);
                }
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes without saving; Save logs a button_pressed analytics event and then runs
        // onSave.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_timesheet_save) {
            Bundle params = new Bundle();
            params.putString("category", "My TimeSheet & Activities");
            params.putString("action", "Button Pressed");
            params.putString("label", "Save");

            mFirebaseAnalytics.logEvent("button_pressed", params);
            onSave();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses a time string in the locale time format into hour of day and minute.
     *
     * @param time String
     * @return hour of day and minute of the time
     */
    private int[] getHourMinute(String time) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 1);

        DateFormat.format("aa", cal).toString();

        java.text.DateFormat dformat =
                android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());

        Date date = null;
        try {
            // Text written with the locale time format parses back, so "2:05 PM" in a 12-hour
            // locale gives 14 and 5; only the time of day of the parsed date is used.
            date = dformat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int[] hourMinute = new int[2];
        hourMinute[0] = calendar.get(Calendar.HOUR_OF_DAY);
        hourMinute[1] = calendar.get(Calendar.MINUTE);
        return hourMinute;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Timesheet", "Activityresult");
        // Request code 1 is the parts pickup screen. On RESULT_OK its "result" string replaces
        // attribute 3006 of ts, and dataLoad in the following onResume shows it in the field;
        // other results leave ts unchanged.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                ts.getStartAttributes().put(3006, result);
                Log.d("Timesheet", ts.toString());
            }
        }
    }

    /**
     * Makes a field behave like a button: clickable, no cursor, and TYPE_NULL so no soft keyboard
     * appears; values arrive only through the listeners and pickers.
     */
    private void setupDateEditText(TextView textView) {
        textView.setClickable(true);
        textView.setCursorVisible(false);
        textView.setInputType(InputType.TYPE_NULL);

    }
}
