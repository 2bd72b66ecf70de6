/*
 * Lets the user create or edit one custom timesheet event. The user picks a start and end time,
 * and also dates when the midnight-spanning layout is active, chooses a reason from a cached
 * server list or types one, and adds notes. onCreate picks the layout from preference flags, asks
 * for fresh reasons when needed, and fills the fields from the TimeSheet extra. The broadcast
 * receiver caches returned reasons and rebuilds the spinner. The save item runs initialValidation,
 * backEndValidation and customMessageValidation, the last with an optional yes/no confirmation,
 * before processTimesheetEvent writes the event and closes the screen. The pickers write
 * startTime, endTime and the selected dates, and the validators and the save step read them.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TimeSheetEventArrayAdapter;
import com.welvavex.fsm.fieldmaster.asynchtask.CustomTimesheetReasonsStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.CustomTimesheetReason;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Expects the starting intent to carry a TimeSheet under "timesheet" and, for editing, the string
 * "edit" under "action". A TimeSheet whose event id is 0 is treated as a new event.
 */
public class TimeSheetCustomActivity extends AppCompatActivity {
    EditText customtimesheetStartTimeText;
    EditText customtimesheetStartDateText;
    EditText customtimesheetEndDateText;
    EditText reasonEditText;
    EditText customtimesheetEndTimeText;
    /**
     * Only compared with null in dataLoad, where a null value lets the history list be bound.
     * Nothing in this class assigns it.
     */
    String locationUpdateString = null;


    Toolbar toolBar;
    EditText timesheetNotesText;
    Spinner customReasonSpinner;
    View mProgressFormView;
    /**
     * Set true by the spinner's selection listener and false whenever the free-text reason field
     * is shown instead. processTimesheetEvent takes the spinner value only while this is true and
     * the spinner is visible.
     */
    boolean isCustomReasonSelected = false;
    /**
     * These hold the chosen start and end dates on the midnight layout. onTimeSet copies the date
     * from them before applying the picked hour and minute, so they must be set before a time is
     * picked, or the time lands on today.
     */
    Date selectedStartDate;
    Date selectedEndDate;
    /**
     * Start and end of the event being edited, written by the pickers or copied from the
     * TimeSheet. A start always carries second 1 and a picked end carries second 0.
     */
    Date startTime;
    Date endTime;
    Date durationTime;
    String action;
    /**
     * Position of the current spinner item, or -1 before any list is built. It is reset to -1
     * before an edit reselects the stored reason.
     */
    int customReasonIndex = -1;
    List<String> customReasonList = null;
    List<CustomTimesheetReason> customTimesheetReasonList = null;
    /**
     * Action name handed to DelegateTaskAPI so that its results are broadcast back to
     * mBroadcastReceiver, which is registered with mFilter for this same action.
     */
    private static final String RETURN_ACTION = "com.welvavex.CustomTimesheetReason.ActionResult";
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    Context context;
    TimeSheet ts = null;
    /**
     * Event definition id used for the history query, the title resource and the saved TimeSheet.
     * onCreate sets it to 2016 and then replaces it with the id carried by the TimeSheet extra.
     */
    int typeInt = 0;
    /**
     * These values also double as the timeType argument to selectDate, 1 for start and 2 for end,
     * and they decide which field and which seconds value onTimeSet uses.
     */
    final int startTimeType = 1;
    final int endTimeType = 2;
    Calendar mcurrentTime = Calendar.getInstance();
    /**
     * Start-side and end-side attribute maps. processTimesheetEvent rebuilds both on every save
     * and attaches them to the outgoing TimeSheet.
     */
    HashMap<Integer, String> locationMap = null;
    HashMap<Integer, String> endAttributesMap = null;
    long timeSheetId = 0;
    long eventId = 0;
    ListView timeSheetEventListView = null;
    TextView event_title;
    View event_title_layout;

    SharedPreferences prefs = null;
    /**
     * Assigned at the end of onCreate. It formats the local timestamps stored under attributes
     * 3016 when saving.
     */
    SimpleDateFormat formatter = null;
    /**
     * True only when the tenant flag "support_for_working_over_midnight" is "Y" and the user flag
     * "workingOverMidnight" is set. It decides the layout, whether the date fields exist, and the
     * time window used for queries and shift checks.
     */
    boolean isNightShiftEmp = false;
    /**
     * Locale time format used to display picked times. getHourMinute parses the field text with
     * the same locale format, so a displayed value can be read back into the picker.
     */
    java.text.DateFormat timeFormatter = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
    private FirebaseAnalytics mFirebaseAnalytics;

    TextView historyLabel;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered as not exported, so only broadcasts from this app reach the receiver. It is
        // registered in onStart and removed in onStop, which means reason results arriving while
        // the screen is stopped are not handled here.
        registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are read through ObscuredSharedPreferences wrapping the default preferences.
        // onSave reads "localtimeForTimesheet" from this same object.
        prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        context = this;
        // Both flags must agree before the date-picker layout is used. In every other case the
        // plain layout is loaded, and the date fields stay null.
        if (prefs.getString("support_for_working_over_midnight", null) != null && prefs.getString("support_for_working_over_midnight", null).equalsIgnoreCase("Y")) {
            if (prefs.getBoolean("workingOverMidnight", false)) {
                setContentView(R.layout.activity_time_sheet_custom_timesheet);
                isNightShiftEmp = true;
                customtimesheetStartDateText = (EditText) findViewById(R.id.customtimesheetStartDateText);
                customtimesheetEndDateText = (EditText) findViewById(R.id.customtimesheetEndDateText);
                // The date fields are made non-focusable with no input type, so a tap opens the
                // date picker instead of the keyboard.
                customtimesheetStartDateText.setBackgroundResource(android.R.drawable.editbox_background);
                customtimesheetEndDateText.setBackgroundResource(android.R.drawable.editbox_background);
                customtimesheetStartDateText.setFocusable(false);
                customtimesheetStartDateText.setClickable(true);
                customtimesheetStartDateText.setCursorVisible(false);
                customtimesheetStartDateText.setInputType(InputType.TYPE_NULL);
                customtimesheetEndDateText.setFocusable(false);
                customtimesheetEndDateText.setClickable(true);
                customtimesheetEndDateText.setCursorVisible(false);
                customtimesheetEndDateText.setInputType(InputType.TYPE_NULL);
            } else {
                setContentView(R.layout.activity_time_sheet_custom);
            }
        } else {
            setContentView(R.layout.activity_time_sheet_custom);
        }
        toolBar = findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        customtimesheetStartTimeText = (EditText) findViewById(R.id.customtimesheetStartTimeText);
        timesheetNotesText = (EditText) findViewById(R.id.customtimesheetnotes);
        reasonEditText = (EditText) findViewById(R.id.timesheetcustomreasonText);
        customtimesheetEndTimeText = (EditText) findViewById(R.id.customtimesheetEndTimeText);

        timeSheetEventListView = (ListView) findViewById(R.id.timesheet_event_custom_list);
        event_title_layout = findViewById(R.id.event_title_custmlayout);
        event_title = (TextView) findViewById(R.id.event_list_custom_title);


        // The time fields get the same treatment as the date fields, further down: not focusable,
        // no input type and no cursor, so that clicks go to setTimeEvents.
        customtimesheetStartTimeText.setFocusable(false);
        customtimesheetStartTimeText.setBackgroundResource(android.R.drawable.editbox_background);

        timesheetNotesText.setBackgroundResource(android.R.drawable.editbox_background);
        reasonEditText.setBackgroundResource(android.R.drawable.editbox_background);

        customtimesheetEndTimeText.setFocusable(false);

        customtimesheetEndTimeText.setBackgroundResource(android.R.drawable.editbox_background);
        customReasonSpinner = (Spinner) findViewById(R.id.timesheetCustomReasons);

        // Starts an asynchronous refresh before the cache is read below. The fresh list arrives
        // later through mBroadcastReceiver, which rereads the cache and rebuilds the spinner.
        callCustomTimesheetReasonService();


        timesheetNotesText.setClickable(true);
        timesheetNotesText.setCursorVisible(true);
        customtimesheetStartTimeText.setClickable(true);
        customtimesheetStartTimeText.setCursorVisible(false);
        customtimesheetStartTimeText.setInputType(InputType.TYPE_NULL);

        customtimesheetEndTimeText.setClickable(true);
        customtimesheetEndTimeText.setCursorVisible(false);
        customtimesheetEndTimeText.setInputType(InputType.TYPE_NULL);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        // Default used when the intent has no extras. When there are extras, it is replaced by the
        // TimeSheet's event definition id.
        typeInt = 2016;
        java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(getApplicationContext());
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getApplicationContext());

        // All prefilling depends on the extras. A TimeSheet must be present under "timesheet"
        // whenever extras exist, because ts is used right away.
        if (extras != null) {

       /*
        * invoking this method will read custom time sheet reasons from shared preferences.
        * */
            readCustomReasonsFromPreferences();

            ts = (TimeSheet) extras.getParcelable("timesheet");
            action = (String) extras.get("action");
            android.util.Log.d(this.getClass() + ", " + this.getClass().getEnclosingMethod(), "ts - " + ts + ",action - " + action);
            // A nonzero event id means the event already exists, so its times, notes and reason
            // are copied into the fields.
            if (ts.getEventId() != 0) {
                eventId = ts.getEventId();

                if (ts.getEventOccuredStartDt() != null) {
                    customtimesheetStartTimeText.setText(timeFormat.format(ts.getEventOccuredStartDt()));
                    startTime = ts.getEventOccuredStartDt();
                    Calendar selectedTime = Calendar.getInstance();
                    selectedTime.setTime(startTime);
                    // Starts are normalised to second 1, matching onTimeSet and
                    // processTimesheetEvent. For example, a stored start of 09:30:00 becomes
                    // 09:30:01, so later equality checks against the stored copy compare like with
                    // like.
                    selectedTime.set(Calendar.SECOND, 1);
                    startTime = selectedTime.getTime();
                    if (isNightShiftEmp) {

                        // The end date defaults to the start date. It is overwritten below when
                        // the event already has an end.
                        selectedStartDate = startTime;
                        GregorianCalendar.getInstance();
                        customtimesheetEndDateText.setText(dateFormat.format(selectedStartDate));
                        customtimesheetStartDateText.setText(dateFormat.format(ts.getEventOccuredStartDt()));
                    }
                }
                if (ts.getStartAttribute(3001) != null) {
                    timesheetNotesText.setText((ts.getStartAttribute(3001)));
                }
                // Attribute 3007 holds the reason text, as processTimesheetEvent writes it. That
                // stored text is used to pick the matching spinner entry.
                String customReason = ts.getStartAttribute(3007);
                setSelectionForCustomReasonSpinner(customReason);
                if (ts.getEventOccuredEndDt() != null) {
                    customtimesheetEndTimeText.setText(timeFormat.format(ts.getEventOccuredEndDt()));
                    endTime = ts.getEventOccuredEndDt();
                    if (isNightShiftEmp) {
                        customtimesheetEndDateText.setText(dateFormat.format(endTime));
                        selectedEndDate = endTime;
                    }
                }
            }
            else {
                // For a new event on the midnight layout, both date fields start at today.
                // selectedStartDate and selectedEndDate stay null until a date is picked.
                if (isNightShiftEmp) {
                    Calendar CalendarStart = GregorianCalendar.getInstance();
                    customtimesheetStartDateText.setText(dateFormat.format(CalendarStart.getTime()));
                    customtimesheetEndDateText.setText(dateFormat.format(CalendarStart.getTime()));
                }
                setSelectionForCustomReasonSpinner(null);
            }
            if (ts != null) {
                typeInt = ts.getEventDefinitionId();
                // The title comes from a string resource named "TS_" plus the event id; for
                // example, 2016 gives "TS_2016". Each event type shown here therefore needs such a
                // resource, because getString fails on an id of 0.
                int resourceId = getResources().getIdentifier("TS_" + typeInt, "string", getPackageName());
                String labeltext = getString(resourceId);
                // Edit mode swaps the title, hides the history heading and reloads the start with
                // second 1.
                if ("edit".equals(action)) {
                    labeltext = this.getString(R.string.update_custom);
                    event_title_layout.setVisibility(View.INVISIBLE);
                    startTime = ts.getEventOccuredStartDt();
                    Calendar selectedTime = Calendar.getInstance();
                    selectedTime.setTime(startTime);
                    selectedTime.set(Calendar.SECOND, 1);
                    startTime = selectedTime.getTime();

                    customtimesheetStartTimeText.setText(timeFormat.format(startTime));
                    if (isNightShiftEmp) {
                        customtimesheetStartDateText.setText(dateFormat.format(startTime));
                        selectedStartDate = startTime;
                    }
                    HashMap<Integer, String> map = ts.getStartAttributes();
                    String customReason = map.get(3007);
                    customReasonIndex = -1;
                    setSelectionForCustomReasonSpinner(customReason);
                    if (ts.getEventOccuredEndDt() != null) {
                        // Splits the stored span into hours and minutes modulo a day. For example,
                        // 09:00 to 17:45 gives 31,500,000 ms, which is 525 minutes: 525 % 60 = 45
                        // minutes and 8 hours. A span of 25 hours shows as 1 hour.
                        long diff = ts.getEventOccuredEndDt().getTime() - ts.getEventOccuredStartDt().getTime();
                        long diffMinutes = diff / (60 * 1000) % 60;
                        long diffHours = diff / (60 * 60 * 1000) % 24;
                        String diffTime = (diffHours > 9 ? diffHours : "0" + diffHours) + ":" + (diffMinutes > 9 ? diffMinutes : "0" + diffMinutes);
                        // The span is stored as a clock time on a fixed date. Calendar.MONTH 1 is
                        // February, so durationTime holds 1 February 1970 at hh:mm.
                        Calendar selectedDurationTime = Calendar.getInstance();
                        selectedDurationTime.set(Calendar.HOUR_OF_DAY, (int) diffHours);
                        selectedDurationTime.set(Calendar.MINUTE, (int) diffMinutes);
                        selectedDurationTime.set(Calendar.SECOND, 0);
                        selectedDurationTime.set(Calendar.MILLISECOND, 0);
                        selectedDurationTime.set(Calendar.YEAR, 1970);
                        selectedDurationTime.set(Calendar.MONTH, 1);
                        selectedDurationTime.set(Calendar.DAY_OF_MONTH, 1);
                        durationTime = selectedDurationTime.getTime();
                        endTime = ts.getEventOccuredEndDt();
                        if (isNightShiftEmp) {
                            selectedEndDate = endTime;
                            customtimesheetEndDateText.setText(dateFormat.format(endTime));
                        }
                        customtimesheetEndTimeText.setText(timeFormat.format(endTime));
                    }
                    // Attribute 3001 holds the notes text, as processTimesheetEvent writes it.
                    timesheetNotesText.setText((map.get(3001)));
                }
                event_title.setText(this.getString(R.string.custom_history));
                this.setTitle(labeltext);
            }
        }


        // Also fires after setAdapter or setSelection calls made in code, so
        // isCustomReasonSelected can turn true even when the placeholder at position 0 is
        // selected. initialValidation rejects that placeholder separately.
        customReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Child 0 of the spinner is the view that shows the selected item, and it is
                // recolored white.
                TextView selectedtxt = (TextView) parent.getChildAt(0);
                if (selectedtxt != null)
                    selectedtxt.setTextColor(Color.WHITE);
                isCustomReasonSelected = true;
                customReasonIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        customtimesheetEndTimeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean arg1) {
                // Focus only triggers the picker when it is gained. The click listener below
                // covers taps, because the field is not focusable.
                if (arg1) {
                    setTimeEvents(endTimeType);
                }
            }
        });

        customtimesheetEndTimeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTimeEvents(endTimeType);

            }
        });
        customtimesheetStartTimeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean arg1) {
                if (arg1) {
                    setTimeEvents(startTimeType);
                }
            }
        });
        customtimesheetStartTimeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTimeEvents(startTimeType);
            }
        });
        // The date listeners are attached only on the midnight layout, because on the plain layout
        // the date fields are null.
        if (isNightShiftEmp) {
            customtimesheetStartDateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean arg1) {
                    if (arg1) {
                        // Passes the field, 1 for start or 2 for end, and the currently chosen
                        // date to CustomSelectDateFragment.
                        selectDate(customtimesheetStartDateText, 1, selectedStartDate);
                    }
                }
            });
            customtimesheetStartDateText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectDate(customtimesheetStartDateText, 1, selectedStartDate);
                }
            });
            customtimesheetEndDateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean arg1) {
                    if (arg1) {
                        selectDate(customtimesheetEndDateText, 2, selectedEndDate);
                    }
                }
            });
            customtimesheetEndDateText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectDate(customtimesheetEndDateText, 2, selectedEndDate);
                }
            });
        }
        // Pattern for the local timestamps saved under attribute 3016. The seconds are always
        // zeroed before formatting.
        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * This method will refresh the data from server to android preferences or cache.
     */
    private void callCustomTimesheetReasonService() {
        // The server call happens only when a connection is available and
        // CustomTimesheetReasonsStaleHelper reports one is needed. The result comes back as a
        // RETURN_ACTION broadcast.
        if (ServiceHelper.isInternetConnectionAvailable() && CustomTimesheetReasonsStaleHelper.isAllServerCallNeeded()) {
            DelegateTaskAPI.getInstance(RETURN_ACTION).getCustomTimesheetReasons();
        }
    }

    /**
     * The purpose of this method is to read custom time sheet reasons from android preferences.
     * <p>
     * If this method reads data from preferences, then the custom reasons will be displayed in the
     * drop down.
     * <p>
     * If we do not get custom reasons data from preferences, then general edit text will be shown.
     */
    private void readCustomReasonsFromPreferences() {
        try {
            // Uses the "customTimesheetReasons" file and "customTimesheetReasonsList" key that
            // mBroadcastReceiver writes. The value is a Gson JSON array of CustomTimesheetReason.
            SharedPreferences sharedPreferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    ApplicationContextProvider.getContext().getSharedPreferences("customTimesheetReasons", ApplicationContextProvider.getContext().MODE_PRIVATE));
            String customTimesheetReasonsList = sharedPreferences.getString("customTimesheetReasonsList", null);

            // With no cached entry, customTimesheetReasonList is cleared. A cache that fails to
            // parse keeps its earlier value. A null list leads to the free-text field.
            if (customTimesheetReasonsList != null) {
                Gson gson = new GsonBuilder().create();
                customTimesheetReasonList = gson.fromJson(customTimesheetReasonsList, new TypeToken<ArrayList<CustomTimesheetReason>>() {
                }.getType());
            } else {
                customTimesheetReasonList = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The purpose of this method is to display custom time sheet reasons in the drop down.
     * <p>
     * There are two possibilities :
     * <ul>
     * <li>If we get custom reasons then custom reasons dropdown will be shown.</li>
     * <p>
     * <li>If we do not get custom reasons data, then general edit text will be shown.</li>
     * </ul>
     *
     * @param reason reason to select, or null to select the default one
     */
    public void setSelectionForCustomReasonSpinner(String reason) {
        try {
            // The list is rebuilt on every call. A placeholder string is added first only when
            // reasons exist, so reason i in customTimesheetReasonList appears at spinner position
            // i + 1.
            customReasonList = new ArrayList<String>();

            if (customTimesheetReasonList != null && customTimesheetReasonList.size() > 0) {
                customReasonList.add(getString(R.string.select_reason));
            }

            String defaultReason = null;
            if (customTimesheetReasonList != null && customTimesheetReasonList.size() > 0) {
                for (CustomTimesheetReason customReason : customTimesheetReasonList) {
                    customReasonList.add(customReason.getReasonName());
                    // If several reasons are flagged "Y" as default, the last one in list order
                    // wins.
                    if (customReason.getIsDefault() != null && customReason.getIsDefault().equalsIgnoreCase("Y")) {
                        defaultReason = customReason.getReasonName();
                    }
                }
            }

            // The list is non-empty exactly when cached reasons exist, since the placeholder is
            // only added then. Otherwise the free-text field replaces the spinner.
            if (customReasonList != null && customReasonList.size() > 0) {
                customReasonSpinner.setVisibility(View.VISIBLE);
                reasonEditText.setVisibility(View.INVISIBLE);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, customReasonList);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                customReasonSpinner.setAdapter(dataAdapter);

                // contains is case-sensitive, while getCustomIndexPos matches case-insensitively.
                // A stored reason that is absent from the current list, for example one removed on
                // the server, is shown as editable text instead of being lost.
                if (reason != null && customReasonList.contains(reason)) {
                    customReasonSpinner.setSelection(getCustomIndexPos(reason));
                } else if (reason != null && !customReasonList.contains(reason)) {
                    isCustomReasonSelected = false;
                    customReasonSpinner.setVisibility(View.INVISIBLE);
                    reasonEditText.setVisibility(View.VISIBLE);
                    reasonEditText.setText(reason);
                } else if (defaultReason != null) {
                    customReasonSpinner.setSelection(getCustomIndexPos(defaultReason));
                } else {
                    // With no requested reason and no default, the placeholder at position 0 is
                    // selected, which initialValidation treats as "no reason chosen".
                    customReasonSpinner.setSelection(0);
                }
                customReasonIndex = customReasonSpinner.getSelectedItemPosition();
            } else {
                // With no reasons, the free-text field is shown holding the requested reason. A
                // null reason leaves it empty.
                isCustomReasonSelected = false;
                customReasonSpinner.setVisibility(View.INVISIBLE);
                reasonEditText.setVisibility(View.VISIBLE);
                reasonEditText.setText(reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param item reason to look up
     * @return this method will return the item position.
     */

    private int getCustomIndexPos(String item) {
        // Returns the first case-insensitive match, or -1 if none. Callers only pass a name known
        // to be in the list: either one that passed contains, or a default read from the reasons.
        for (int i = 0; i < customReasonList.size(); i++) {
            if (customReasonList.get(i).equalsIgnoreCase(item)) {
                return i;
            }
        }
        return -1;
    }

    public void selectDate(EditText editText, int timeType, Date selDate) {
        // Shown through the platform FragmentManager under the tag "DatePicker".
        CustomSelectDateFragment newFragment = new CustomSelectDateFragment(this, editText, timeType, selDate);
        newFragment.show(this.getFragmentManager(), "DatePicker");
    }


    /**
     * Parses a medium-format date and a locale time, then copies the hour and minute onto the
     * date. It returns null if either string fails to parse.
     */
    public Date getDate(String date, String time) {
        java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());

        Date combinedDate = null;
        Date date1 = null;
        Date time1 = null;
        try {
            date1 = dateFormat.parse(date);
            time1 = timeFormat.parse(time);
            Calendar dateCalender = Calendar.getInstance();
            dateCalender.setTime(date1);
            dateCalender.set(Calendar.HOUR, time1.getHours());
            dateCalender.set(Calendar.MINUTE, time1.getMinutes());
            combinedDate = dateCalender.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return combinedDate;
    }


    /**
     * Lists today's completed events of the same type under the form, but only for a new event.
     * Because it runs from onResume, the list refreshes when the user returns from an edit.
     */
    public void dataLoad() {
        if (!"edit".equals(action)) {


            // The non-midnight window runs from today 00:00:00 to 23:59:59. The midnight window
            // uses the dates Utils.getNightshiftDay returns for 1 and 2.
            Calendar selectedTime = Calendar.getInstance();
            selectedTime.set(Calendar.HOUR_OF_DAY, 0);
            selectedTime.set(Calendar.MINUTE, 0);
            selectedTime.set(Calendar.SECOND, 0);

            Calendar selectedTime1 = Calendar.getInstance();
            selectedTime1.set(Calendar.HOUR_OF_DAY, 23);
            selectedTime1.set(Calendar.MINUTE, 59);
            selectedTime1.set(Calendar.SECOND, 59);
            Date shiftStartTime = Utils.getNightshiftDay(1);
            Date shiftEndTime = Utils.getNightshiftDay(2);

            DelegateTimeSheetAPI timeSheetAPIDelegate = DelegateTimeSheetAPI.getInstance();
            List<TimeSheet> timeSheetList = timeSheetAPIDelegate.getTimeSheetDetailsByDateCompleteEvents(new int[]{typeInt}, !isNightShiftEmp ? selectedTime.getTime() : shiftStartTime, !isNightShiftEmp ? selectedTime1.getTime() : shiftEndTime, 0);
            if (locationUpdateString == null) {
                timeSheetEventListView.setAdapter(new TimeSheetEventArrayAdapter(this, timeSheetList, isNightShiftEmp));
                ListViewScrollHelper.getListViewSize(timeSheetEventListView);
                timeSheetEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        // Tapping a row opens another instance of this activity in edit mode for
                        // that event, using the same list the adapter shows.
                        TimeSheet ts = timeSheetList.get(position);
                        Intent intent = new Intent(TimeSheetCustomActivity.this, TimeSheetCustomActivity.class);
                        intent.putExtra("timesheet", ts);
                        intent.putExtra("action", "edit");
                        startActivity(intent);


                    }
                });
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The history is reloaded first, then GPS tracking starts. onPause schedules the matching
        // stop.
        dataLoad();
        GPSTracker gPSTracker = GPSTracker.getInstance();
        gPSTracker.startTracking();

    }


    /**
     * Chooses the picker's opening time and shows it. For start (1) and end (2), the field's
     * current text is parsed back with getHourMinute, or the current time is used when the field
     * is empty. The clock mode follows the device setting.
     */
    public void setTimeEvents(int timeType) {
        mcurrentTime = Calendar.getInstance();
        int hour = 0;
        int minute = 0;

        boolean is24Hour = false;
        if (timeType == startTimeType || timeType == endTimeType) {

            is24Hour = android.text.format.DateFormat.is24HourFormat(this);
            String strDateTime = null;
            if (timeType == startTimeType) {
                if (customtimesheetStartTimeText.getText().length() > 0) {
                    strDateTime = customtimesheetStartTimeText.getText().toString();
                }

            } else if (timeType == endTimeType) {
                if (customtimesheetEndTimeText.getText().length() > 0) {
                    strDateTime = customtimesheetEndTimeText.getText().toString();
                }
            }

            if (strDateTime != null) {
                int[] hour_minutes = getHourMinute(strDateTime);

                if (hour_minutes != null) {
                    hour = hour_minutes[0];
                    minute = hour_minutes[1];
                }
            } else {
                hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minute = mcurrentTime.get(Calendar.MINUTE);
            }

        } else {
            // For timeType 3, the end field is read as "H:mm" split on the colon, and the picker
            // always opens in 24-hour mode.
            if (timeType == 3) {
                String totalTime = null;
                if (customtimesheetEndTimeText.getText().length() > 0) {
                    totalTime = customtimesheetEndTimeText.getText().toString();
                }
                if (totalTime != null) {

                    String[] strArray = totalTime.split(":");
                    hour = Integer.parseInt(strArray[0]);
                    minute = Integer.parseInt(strArray[1]);
                }
            }
            is24Hour = true;
        }


        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // The picked hour and minute are applied to the chosen date, or to today when no
                // date was picked. For example, a start picked at 22:15 on a selected date of the
                // 3rd gives the 3rd at 22:15:01.
                Calendar selectedTime = GregorianCalendar.getInstance();
                if (timeType == startTimeType) {
                    if (selectedStartDate != null) {
                        selectedTime.setTime(selectedStartDate);
                    }
                } else {
                    if (selectedEndDate != null) {
                        selectedTime.setTime(selectedEndDate);
                    }
                }
                selectedTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                selectedTime.set(Calendar.MINUTE, selectedMinute);
                // Starts get second 1 and ends get second 0. This keeps back-to-back events apart:
                // an end at 10:00:00 falls before a following start at 10:00:01. It also means a
                // start and end in the same minute fail initialValidation as end-before-start.
                if (timeType == startTimeType) {
                    selectedTime.set(Calendar.SECOND, 1);
                } else {
                    selectedTime.set(Calendar.SECOND, 0);
                }

                selectedTime.set(Calendar.MILLISECOND, 0);
                if (timeType == startTimeType) {
                    startTime = selectedTime.getTime();
                    customtimesheetStartTimeText.setText(timeFormatter.format(startTime));

                } else {
                    // The end pick also becomes the duration value, so both always hold the same
                    // moment after a pick.
                    durationTime = selectedTime.getTime();
                    endTime = selectedTime.getTime();

                    customtimesheetEndTimeText.setText(timeFormatter.format(endTime));
                }
            }
        }, hour, minute, is24Hour);
        mTimePicker.setTitle(null);
        mTimePicker.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Always shown in the toolbar. Selecting it leads to onSave through onOptionsItemSelected.
        menu.add(0, R.id.action_timesheet_save, 0, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }


    private void onSave() {
        // The local-time flag is read once here and passed along, including through the
        // confirmation dialog's callback.
        String containsLocationUpdateFlag = prefs.getString("localtimeForTimesheet", null);
        // Order matters: the field checks run first, the overlap check only runs when they pass,
        // and the advisory check runs only when both produced no error.
        String error = initialValidation();
        if (error == null) {
            error = backEndValidation();
        }
        if (error != null) {

            ExceptionUtil.showErrorAlert(TimeSheetCustomActivity.this, error);
        } else {
            String customMessage = null;
            customMessage = customMessageValidation(customMessage);

            // A non-null message is a warning, not a block. "Yes" saves anyway, and "No" only
            // closes the dialog, leaving the form open.
            if (customMessage != null) {
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.WelvavexDialog))
                        .setMessage(customMessage)
                        .setTitle(TimeSheetCustomActivity.this.getResources().getText(R.string.alert))
                        .setPositiveButton(TimeSheetCustomActivity.this.getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                processTimesheetEvent(containsLocationUpdateFlag);
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(TimeSheetCustomActivity.this.getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            } else {
                processTimesheetEvent(containsLocationUpdateFlag);
            }
        }
    }

    /**
     * Builds an optional warning by comparing the picked times with today's events of definitions
     * 2015 and 2012. The first 2012 event decides the flags: an end sets isBreakPreset, otherwise
     * a start sets isLunchpresent, and neither leaves both false.
     */
    private String customMessageValidation(String customMessage) {
        boolean isLunchpresent = false;
        boolean isBreakPreset = false;
        Date overTimeStartTime = null;
        Date overTimeEndTime = null;
        List<TimeSheet> timeSheetStartofDayList = getTimeSheetDetailsFromDB(new int[]{2016, 2015, 2012});
        // only the first 2012 event of the list sets the flags
        for (TimeSheet timesheetA : timeSheetStartofDayList) {


            if (timesheetA.getEventDefinitionId() == 2012) {
                overTimeEndTime = timesheetA.getEventOccuredEndDt();
                if (overTimeEndTime != null) {
                    isBreakPreset = true;
                    isLunchpresent = false;
                    break;
                }
                if (timesheetA.getEventOccuredStartDt() != null) {
                    overTimeStartTime = timesheetA.getEventOccuredStartDt();
                    isBreakPreset = false;
                    isLunchpresent = true;
                    break;
                }
                break;
            }
        }
        // The first matching rule wins. A 2012 event warns when isBreakPreset is set and the end
        // falls after its end. A 2015 event, checked only without isBreakPreset, warns when the
        // start is before its start or after its end, or when the end is after its end and
        // isLunchpresent is false.
        for (TimeSheet timesheetA : timeSheetStartofDayList) {
            if (timesheetA.getEventDefinitionId() == 2015 || timesheetA.getEventDefinitionId() == 2012) {
                if (timesheetA.getEventDefinitionId() == 2012 && isBreakPreset) {
                    if (timesheetA.getEventOccuredEndDt() != null && endTime != null
                            && endTime.after(timesheetA.getEventOccuredEndDt())) {
                        customMessage = getString(R.string.customevent_endtimeafter_overtimeenddate);
                        break;
                    }
                } else if (timesheetA.getEventDefinitionId() == 2015 && !isBreakPreset) {
                    // startTime is non-null here because initialValidation already required a
                    // start.
                    if (startTime.before(timesheetA.getEventOccuredStartDt())) {
                        customMessage = getString(R.string.customevent_startbefore_starttime);
                        break;
                    } else if (timesheetA.getEventOccuredEndDt() != null && startTime.after(timesheetA.getEventOccuredEndDt())) {
                        customMessage = getString(R.string.customevent_endtimeafter_enddate);
                        break;
                    } else if (!isLunchpresent && endTime != null && timesheetA.getEventOccuredEndDt() != null
                            && endTime.after(timesheetA.getEventOccuredEndDt())) {
                        customMessage = getString(R.string.customevent_endtimeafter_enddate);
                        break;
                    }
                }
            }
        }
        return customMessage;
    }

    private void processTimesheetEvent(String containsLocationUpdateFlag) {
        // Fresh maps on each save. The end map stays empty unless the local-time flag adds entries
        // below.
        locationMap = new HashMap<Integer, String>();
        endAttributesMap = new HashMap<Integer, String>();
        // The spinner text is saved only when the user selection flag is set and the spinner is
        // visible. Otherwise the free-text field is saved, even if it is empty or hidden.
        if (isCustomReasonSelected && customReasonSpinner.getVisibility() == View.VISIBLE) {
            locationMap.put(3007, customReasonSpinner.getSelectedItem().toString());
        } else {
            locationMap.put(3007, reasonEditText.getText().toString());
        }
        locationMap.put(3001, timesheetNotesText.getText().toString());

        // A new TimeSheet is built and given the event, UUID, person, sensor and tenant ids of the
        // one passed in, so the update targets the same event. The event id is 0 for a new event.
        TimeSheet ts = new TimeSheet();
        ts.setEventDefinitionId(typeInt);

        Calendar selectedTime = Calendar.getInstance();
        selectedTime.setTime(startTime);
        selectedTime.set(Calendar.SECOND, 1);
        startTime = selectedTime.getTime();
        ts.setEventOccuredStartDt(startTime);
        // The stored copy of this event, looked up by id, decides whether the local-time
        // attributes can be reused and whether an update is needed at all.
        List<TimeSheet> timeSheetUpdateTime = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailByEventId(this.ts.getEventId());

        // With the flag "Y", attribute 3016 gets the local time with seconds zeroed and 3017 gets
        // the device time zone id. If the stored start equals the new one, for example both
        // 09:30:01, the stored pair is copied instead, so an unchanged time keeps its recorded
        // zone.
        if (containsLocationUpdateFlag != null && containsLocationUpdateFlag.equalsIgnoreCase("Y")) {
            if (startTime != null) {
                Calendar cal = Calendar.getInstance();
                TimeZone tz = cal.getTimeZone();
                cal.setTime(startTime);
                cal.set(Calendar.SECOND, 0);
                if (timeSheetUpdateTime != null && timeSheetUpdateTime.size() > 0 && timeSheetUpdateTime.get(0).getEventOccuredStartDt() != null && timeSheetUpdateTime.get(0).getEventOccuredStartDt().equals(startTime)) {
                    locationMap.put(3016, timeSheetUpdateTime.get(0).getStartAttribute(3016));
                    locationMap.put(3017, timeSheetUpdateTime.get(0).getStartAttribute(3017));
                } else {
                    locationMap.put(3016, formatter.format(cal.getTime()));
                    locationMap.put(3017, tz.getID());
                }
            }
            if (endTime != null) {
                Calendar cal = Calendar.getInstance();
                TimeZone tz = cal.getTimeZone();
                cal.setTime(endTime);
                cal.set(Calendar.SECOND, 0);
                // End-side notes are only written when the local-time flag is "Y" and an end
                // exists.
                endAttributesMap.put(3001, timesheetNotesText.getText().toString());
                if (timeSheetUpdateTime != null && timeSheetUpdateTime.size() > 0 && timeSheetUpdateTime.get(0).getEventOccuredEndDt() != null && timeSheetUpdateTime.get(0).getEventOccuredEndDt().equals(endTime)) {
                    endAttributesMap.put(3016, timeSheetUpdateTime.get(0).getEndAttribute(3016));
                    endAttributesMap.put(3017, timeSheetUpdateTime.get(0).getEndAttribute(3017));
                } else {
                    endAttributesMap.put(3016, formatter.format(cal.getTime()));
                    endAttributesMap.put(3017, tz.getID());
                }
            }
        }
        ts.setStartAttributes(locationMap);
        ts.setEventOccuredEndDt(endTime);
        ts.setEndAttributes(endAttributesMap);
        ts.setEventId(this.ts.getEventId());
        ts.setEventUUID(this.ts.getEventUUID());
        ts.setPersonId(this.ts.getPersonId());
        ts.setSensorId(this.ts.getSensorId());
        ts.setTenantId(this.ts.getTenantId());

        // With a stored copy, the update is sent only if an end was newly added, the start or end
        // moved, or the notes or reason changed. Without a stored copy, it is always sent. The
        // screen closes in both cases.
        if (timeSheetUpdateTime != null && timeSheetUpdateTime.size() > 0) {
            TimeSheet updatedFromServerTS = timeSheetUpdateTime.get(0);
            if ((updatedFromServerTS.getEventOccuredEndDt() == null && ts.getEventOccuredEndDt() != null && ts.getEventOccuredStartDt().equals(updatedFromServerTS.getEventOccuredStartDt()))
                    || !ts.getEventOccuredStartDt().equals(updatedFromServerTS.getEventOccuredStartDt())
                    || (ts.getEventOccuredEndDt() != null && updatedFromServerTS.getEventOccuredEndDt() != null && !ts.getEventOccuredEndDt().equals(updatedFromServerTS.getEventOccuredEndDt()))
                    || !ts.getStartAttribute(3001).equals(updatedFromServerTS.getStartAttribute(3001))
                    || !ts.getStartAttribute(3007).equals(updatedFromServerTS.getStartAttribute(3007))) {
                DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(ts);
            }
        } else {
            DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(ts);
        }
        finish();
    }


    /**
     * Formats the zone's current offset as "(GMT±hh:mm) id". For example, an offset of -16,200,000
     * ms gives hours -4 and minutes -270; the minutes become |-270 - (-240)| = 30, so the result
     * is "(GMT-04:30)" followed by the id. Both branches produce the same format.
     */
    private static String displayTimeZone(TimeZone tz) {

        long hours = TimeUnit.MILLISECONDS.toHours(tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis()));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis()));
        minutes = Math.abs(minutes - TimeUnit.HOURS.toMinutes(hours));
        // avoid -4:-30 issue
        hours = Math.abs(hours);
        String result = "";
        if (hours > 0) {
            result = String.format("(GMT%s%s) %s", (tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis()) >= 0 ? "+" : "-"), String.format("%02d:%02d", hours, minutes), tz.getID());
        } else {
            result = String.format("(GMT%s%s) %s", (tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis()) >= 0 ? "+" : "-"), String.format("%02d:%02d", hours, minutes), tz.getID());

        }
        return result;

    }

    private String backEndValidation() {
        String message = null;
        // Only events with definition 2016 get the overlap check, and any other type passes this
        // step.
        if (typeInt == 2016) {
            message = customValidation();
        }
        return message;
    }

    private String customValidation() {
        String message = null;
        List<TimeSheet> timeSheetyList = getTimeSheetDetailsFromDB(new int[]{2016, 2015, 2012});
        for (TimeSheet timesheetWork : timeSheetyList) {
            if (timesheetWork.getEventDefinitionId() == 2012) {
                Date lunchEndTime = timesheetWork.getEventOccuredEndDt();
                Date lunchStartTime = timesheetWork.getEventOccuredStartDt();
                break;
            }
        }
        // The event being edited is skipped so it cannot conflict with itself. Each completed 2016
        // event [s, e] conflicts when the start is in [s, e), when the new span covers it, or when
        // the end is in [s, e]. For example, with an existing 10:00:01–11:00:00, a new
        // 09:00:01–10:00:00 passes because 10:00:00 < s.
        for (TimeSheet timesheetWork : timeSheetyList) {
            if (timesheetWork.getEventId() == ts.getEventId()) {
                continue;
            }
            if (timesheetWork.getEventDefinitionId() == 2016 && timesheetWork.getEventOccuredEndDt() != null) {
                if (startTime.getTime() >= timesheetWork.getEventOccuredStartDt().getTime() && startTime.getTime() < timesheetWork.getEventOccuredEndDt().getTime()) {
                    message = getString(R.string.custom_conflicts_withexisting_breakevents);
                    break;
                } else if (startTime.getTime() <= timesheetWork.getEventOccuredStartDt().getTime() && endTime != null && endTime.getTime() >= timesheetWork.getEventOccuredEndDt().getTime()) {
                    message = getString(R.string.custom_conflicts_withexisting_breakevents);
                    break;
                } else if (endTime != null && endTime.getTime() >= timesheetWork.getEventOccuredStartDt().getTime() && endTime.getTime() <= timesheetWork.getEventOccuredEndDt().getTime()) {
                    message = getString(R.string.custom_conflicts_withexisting_breakevents);
                    break;
                }
            }
        }

        return message;
    }

    /**
     * Fetches events of the given types from today's midnight, or from the shift start on the
     * midnight layout, with no upper bound.
     */
    private List<TimeSheet> getTimeSheetDetailsFromDB(int[] timeSheetEvent) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date shiftStartTime = Utils.getNightshiftDay(1);
        Date shiftEndTime = Utils.getNightshiftDay(2);

        List<TimeSheet> tsListWork = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(timeSheetEvent, !isNightShiftEmp ? cal.getTime() : shiftStartTime, null, 0);
        return tsListWork;
    }

    private List<TimeSheet> getTimeSheetDetailsFromDB() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Date shiftStartTime = Utils.getNightshiftDay(1);
        Date shiftEndTime = Utils.getNightshiftDay(2);

        // Same window as above, except the milliseconds are not cleared, and fixed to definitions
        // 1 to 4.
        List<TimeSheet> tsListWork = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(new int[]{1, 2, 3, 4}, !isNightShiftEmp ? cal.getTime() : shiftStartTime, null, 0);
        return tsListWork;
    }

    private String startWorkValidation() {
        String error = null;
        List<TimeSheet> tsListWork = getTimeSheetDetailsFromDB();

        for (TimeSheet timesheetWork : tsListWork) {

            // Reports an error if any definition 2, 3 or 4 event started earlier than the chosen
            // start.
            if ((timesheetWork.getEventDefinitionId() == 2 || timesheetWork.getEventDefinitionId() == 3 || timesheetWork.getEventDefinitionId() == 4)
                    && startTime.after(timesheetWork.getEventOccuredStartDt())) {
                error = getString(R.string.starttime_cannotbe_greaterthan_eventendtime);
                break;
            }
        }
        return error;

    }

    /**
     * Returns the first field error in order: missing start, missing reason, placeholder reason,
     * end before or equal to start. Equal times can only happen when the start came from a stored
     * value, since picked starts and ends differ by a second. The midnight-shift check below can
     * replace an earlier error with its own message.
     */
    private String initialValidation() {

        String error = null;

        if (customtimesheetStartTimeText.getText().length() == 0) {
            error = this.getString(R.string.starttime_is_empty);
        } else if (customReasonSpinner.getVisibility() != View.VISIBLE && reasonEditText.getText().length() == 0) {
            error = this.getString(R.string.reason_is_empty);
        } else if (customReasonSpinner.getVisibility() == View.VISIBLE && customReasonSpinner.getSelectedItem().toString().equalsIgnoreCase(this.getString(R.string.select_reason))) {
            error = this.getString(R.string.reason_is_empty_dropdown);
        } else if (customtimesheetEndTimeText.getText().length() != 0) {
            // endTime is non-null here because the end field only gets text when endTime is set.
            if (startTime.getTime() > endTime.getTime()) {
                return this.getString(R.string.endtime_shouldnotbebefore_starttime);
            } else if (startTime.getTime() == endTime.getTime()) {
                return this.getString(R.string.stattime_endtime_shouldnotbe_same);
            }
        }
        if (isNightShiftEmp) {
            Date shiftStartTime = Utils.getNightshiftDay(1);
            Date shiftEndTime = Utils.getNightshiftDay(2);
            if (customtimesheetStartTimeText.getText().length() > 0) {
                // On the midnight layout, both start and end must lie inside the dates
                // Utils.getNightshiftDay returns for 1 and 2, inclusive. A start outside them
                // fails even when no end is set.
                if (startTime.getTime() >= shiftStartTime.getTime() && startTime.getTime() <= shiftEndTime.getTime()) {
                    if (customtimesheetEndTimeText.getText().length() > 0) {
                        if (endTime.getTime() > shiftEndTime.getTime() || endTime.getTime() < shiftStartTime.getTime() || startTime.getTime() > shiftEndTime.getTime()) {
                            error = this.getString(R.string.startendtimeshouldfallwininworkshift);
                        }
                    }
                } else
                    error = this.getString(R.string.startendtimeshouldfallwininworkshift);
            }
        }
        return error;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {

            // The toolbar back arrow just closes the screen, without saving.
            case android.R.id.home:
                finish();
                return true;
            // Both save ids log a "button_pressed" analytics event with a different category, then
            // run the same onSave.
            case R.id.action_timesheet_update:
                bundle.putString("category", "Timesheet Custom Update");
                bundle.putString("action", "Button Pressed");
                bundle.putString("label", "Save");
                mFirebaseAnalytics.logEvent("button_pressed", bundle);
                onSave();
                return true;
            case R.id.action_timesheet_save:
                bundle.putString("category", "Timesheet Custom");
                bundle.putString("action", "Button Pressed");
                bundle.putString("label", "Save");
                mFirebaseAnalytics.logEvent("button_pressed", bundle);
                onSave();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }


    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {


        public void onReceive(Context context, Intent intent) {
            Log.printLog(this, "timesheet custom activity - intent.getExtras() - " + intent.getExtras());
            int methodID = -1;
            // Assumes every RETURN_ACTION broadcast carries extras with a method id.
            methodID = intent.getExtras().getInt("METHOD_EXTRA");
            String exceptionMessage = null;
            exceptionMessage = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");

            if (exceptionMessage != null) {
                Log.printLog(Log.LOG_TYPE_ERROR, "TimesheetCustomActivity.class", exceptionMessage);
            }

            switch (methodID) {

                case DelegateTaskAPI.BackgroundMethods.GET_CUSTOM_TIMESHEET_REASONS:

                    // This local variable shadows the field. The field is updated only through
                    // readCustomReasonsFromPreferences below.
                    List<CustomTimesheetReason> customTimesheetReasonList = (ArrayList<CustomTimesheetReason>) intent.getExtras().get("CUSTOM_TIMESHEET_REASON_LIST");
                    // A non-empty list replaces the cache. An empty or missing list clears the
                    // whole "customTimesheetReasons" file, so the screen falls back to free text.
                    if (customTimesheetReasonList != null && customTimesheetReasonList.size() > 0) {
                        // saving reasons in preferences
                        SharedPreferences sharedPreferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                                ApplicationContextProvider.getContext().getSharedPreferences("customTimesheetReasons", ApplicationContextProvider.getContext().MODE_PRIVATE));
                        SharedPreferences.Editor consoleEditor = sharedPreferences.edit();
                        Gson gson = new GsonBuilder().create();
                        String customTimesheetReasonsList = gson.toJson(customTimesheetReasonList);
                        consoleEditor.putString("customTimesheetReasonsList", customTimesheetReasonsList);
                        // commit writes synchronously, so the reread just below already sees the
                        // new cache.
                        consoleEditor.commit();
                    } else {
                        // no custom reasons received, clear the cached list
                        new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                                ApplicationContextProvider.getContext().getSharedPreferences("customTimesheetReasons", ApplicationContextProvider.getContext().MODE_PRIVATE)).edit().clear().commit();
                    }
                    readCustomReasonsFromPreferences();
                    // In edit mode the stored reason is reselected against the fresh list.
                    // Otherwise the default or the placeholder is chosen.
                    if ("edit".equals(action)) {
                        String customReason = ts.getStartAttributes().get(3007);
                        customReasonIndex = -1;
                        setSelectionForCustomReasonSpinner(customReason);
                    } else {
                        setSelectionForCustomReasonSpinner(null);
                    }

                    // updating be call time
                    CustomTimesheetReasonsStaleHelper.setAllServerCallTime();
                    break;

                default:
                    System.out.println("invalid method Id - methodId - " + methodID);
                    break;

            }

        }

    };


    /**
     * Parses text in the locale time format and returns {hour of day, minute}. For example, "2:45
     * PM" gives {14, 45}. The result array is never null, even though setTimeEvents checks for
     * null.
     */
    private int[] getHourMinute(String strDateTime) {
        Calendar reference = Calendar.getInstance();
        reference.set(Calendar.HOUR_OF_DAY, 1);
        DateFormat.format("aa", reference).toString();
        java.text.DateFormat dateFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        Date factTimen = null;
        try {
            factTimen = dateFormat.parse(strDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = GregorianCalendar.getInstance(); // creates a new calendar instance
        calendar.setTime(factTimen);   // assigns calendar to given date
        int[] result = new int[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)}; // gets hour in 24h format
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GPSTracker gPSTracker = GPSTracker.getInstance();
        // Pairs with startTracking in onResume. The stop is only scheduled here, not done at once.
        gPSTracker.scheduleStopGPSTracking();
    }

}
