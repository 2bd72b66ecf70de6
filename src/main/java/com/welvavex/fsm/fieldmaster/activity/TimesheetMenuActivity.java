/*
 * Shows a menu of timesheet event types, built from cached event definitions, and routes each tap
 * to the screen for that type. Each row carries the employee's current open event of that type.
 * onResume reads the definitions from encrypted preferences. If none are cached, it shows a
 * progress view and asks DelegateTimeSheetAPI to sync them, and the SYNC_TIMESHEET_DEFINITION
 * broadcast later turns into a loadData call. loadData sets the static eventDefinitionList and
 * isLeaveToday and the field currentWorkStartTime, which the click handler reads to allow or
 * refuse each menu choice.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TimesheetMenuArrayAdapter;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.EventDefinition;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimesheetMenuActivity extends AppCompatActivity {
    ListView listView;
    View mProgressFormView;
    /**
     * Start time of the matched 2015 event, set by loadData; the click handler refuses 2014, 1013
     * and 1012 while it is null.
     */
    Date currentWorkStartTime=null;
    /**
     * Menu rows built by loadData, one per event definition whose id appears in the active order
     * array, sorted by that array's order.
     */
    ArrayList<TimeSheet> timeSheetList;
    /**
     * True only when the stored working-over-midnight setting is "Y" and the workingOverMidnight
     * flag is set; it changes the 2015 date query and is passed to the list adapter.
     */
    boolean isNightShiftEmp = false;
    // Event definition ids in the order they are shown in the menu
    public static final Integer[] TIMESHEET_ORDER = {
            2015,
            1009,
            1012,
            1013,
            2014,
            1014,
            2011,
            1011,
            2013,
            2016,
            2018
    };

    /**
     * Same order without 1009, used when the technician lacks the timesheet summary capability;
     * loadData skips ids missing from the array, so the summary row disappears.
     */
    public static final Integer[] TIMESHEET_WITHOUTSUMMARY_ORDER = {
            2015,
            1012,
            1013,
            2014,
            1014,
            2011,
            1011,
            2013,
            2016,
            2018
    };

    /**
     * Action of the broadcast that DelegateTimeSheetAPI sends back for the definition sync started
     * in onResume; mFilter matches only this action.
     */
    private final static String RETURN_ACTION = "com.welvavex.timesheet.menu.ActionResult";
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    /**
     * Public static, so they outlive this activity instance and are visible to other classes;
     * loadData replaces the list and resets the leave flag on every run.
     */
    public static List<EventDefinition> eventDefinitionList = null;
    public static boolean isLeaveToday = false;
    /**
     * Only METHOD_EXTRA equal to SYNC_TIMESHEET_DEFINITION is handled: it hides the progress view
     * and rebuilds the menu from the newly cached definitions; other methods are ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int method = bundle.getInt("METHOD_EXTRA");
            switch (method) {
                case DelegateTimeSheetAPI.BackgroundMethods.SYNC_TIMESHEET_DEFINITION:
                    showProgress(false);
                    loadData();
                    break;
            }
        }
    };
    /**
     * Message key shown by the location-update branch of the click handler, set back to null at
     * the start of each such click.
     */
    String errorString = null;
    Toolbar toolBar;
    /**
     * Sets up the toolbar with the menu icon as home and reads the night-shift flags. When online,
     * it starts a task sync if one is due and posts pending timesheet events. The menu itself is
     * built later, in onResume or after the sync broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_time_sheet_menu);

        this.listView = (ListView) this.findViewById(R.id.genericlist);
        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);


        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.menu);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.my_timesheet_activities);

        final SharedPreferences sharedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),PreferenceManager
                .getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        //verify if support for working over midnight is required from sharedPrefs
        SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),PreferenceManager
                .getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        String nightShiftSupported = prefs.getString("support_for_working_over_midnight", null);

        // The server flag is stored as a string and matched against "Y" ignoring case; only then
        // is the per-user workingOverMidnight flag consulted.
        if (nightShiftSupported != null && nightShiftSupported.equalsIgnoreCase("Y")){
            if (prefs.getBoolean("workingOverMidnight", false)){
                isNightShiftEmp = true;
            }
        }

        // Checking whether task sync is needed or not.
        if (TaskStaleHelper.isAllServerCallNeeded()){
            if (ServiceHelper.isInternetConnectionAvailable()){
                // The sync time is stamped only when a connection is present, right before the
                // task sync starts; resourceId falls back to 0 when it is not stored.
                TaskStaleHelper.setAllServerCallTime();
                long resourceId = sharedPrefs.getLong("resourceId", 0L);
                DelegateTaskAPI.getInstance().syncTaskList(resourceId);
            }
        }
        if (ServiceHelper.isInternetConnectionAvailable()) {
            //Posting timesheet events to the server.
            DelegateTimeSheetAPI.getInstance().postTimesheetEvents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The progress view is looked up here rather than in onCreate; showProgress does nothing
        // while it is still null.
        mProgressFormView = this.findViewById(R.id.timesheet_status);
        final SharedPreferences sharedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),PreferenceManager
                .getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // Event definitions live in a separate eventDefinitions preference file read through
        // ObscuredSharedPreferences; an absent or empty string counts as not cached.
        SharedPreferences ref = ApplicationContextProvider.getContext().getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE);
        final SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ref);
        String edDefList = pref.getString("eventDefinition", null);
        if(edDefList!=null && edDefList.length()>0){
            loadData();
        } else{
            // With nothing cached, progress is shown and a sync is started that answers through
            // RETURN_ACTION; the broadcast receiver then calls loadData.
            showProgress(true);
            // The employee profile is stored as JSON under Employee; its client and resource ids
            // scope the definition sync.
            String employee = sharedPrefs.getString("Employee", "");
            Gson gson = new Gson();
            Employee emp = gson.fromJson(employee, Employee.class);
            DelegateTimeSheetAPI.getInstance(RETURN_ACTION).syncTimeSheetDefinition(emp.getClientId(),emp.getResourceId());
            // Together with the sync, the task-times-by-resource preferences used by
            // TimesheetSummaryActivity are cleared, and commit writes the change synchronously.
            new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    ApplicationContextProvider.getContext().getSharedPreferences(TimesheetSummaryActivity.getTaskTimesByResourcePrefString
                                    , Context.MODE_PRIVATE))
                    .edit().clear().commit();
        }

        // Tracking is started here as well as in onStart, while onPause schedules it to stop.
        GPSTracker.getInstance().startTracking();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered from onStart to onStop and is not exported, so only
        // broadcasts from this app reach it.
        this.registerReceiver(mBroadcastReceiver, mFilter, RECEIVER_NOT_EXPORTED);
	GPSTracker.getInstance().startTracking();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Schedules a stop rather than stopping now; onStart and onResume start tracking again.
        GPSTracker.getInstance().scheduleStopGPSTracking();
    }


    /**
     * Rebuilds the menu. It parses the cached definitions, appends a local 1009 summary definition
     * and fetches open events and leave events to decide isLeaveToday. It then creates one
     * TimeSheet per definition whose id is in the order array and copies the matching open event
     * onto it. Rows are sorted by their index in that array and bound to a new adapter; with no
     * cached definitions an error is shown instead.
     */
    public void loadData() {
        // Cleared first, so a leave that no longer covers today stops blocking clicks.
        isLeaveToday = false;
        final SharedPreferences sharedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),PreferenceManager
                .getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        SharedPreferences ref = ApplicationContextProvider.getContext().getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE);
        final SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ref);
        String edDefList = pref.getString("eventDefinition", null);
        Type type = new TypeToken<List<EventDefinition>>() {
        }.getType();
        Gson gson = new Gson();
        // Gson returns null for a null string, which leads to the error branch further down.
        eventDefinitionList = (List<EventDefinition>) gson.fromJson(edDefList, type);
        // The summary entry is not part of the server definitions; it is added locally with
        // category 101 so a 1009 row can appear, still subject to the order array.
        EventDefinition summary = new EventDefinition();
        summary.setEventCategoryId(101);
        summary.setEventDefinitionId(1009);
        if (eventDefinitionList != null) {
            eventDefinitionList.add(summary);
        }
        // Open events of the listed kinds; 2017 is matched below but is in neither order array, so
        // it never gets a row of its own.
        List<TimeSheet> eventList = DelegateTimeSheetAPI.getInstance().getCurrentTimeSheetDetailsByEventDefinition(new int[]{1012, 1013
                , 2014, 2016, 2018, 2017});
        List<TimeSheet> leaveEventList = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByEventDefinition(new int[]{1014});
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Midnight today, local time. A leave covers today when its start is at or before this
        // instant and its end at or after it. For example, a leave from yesterday 09:00 to today
        // 17:00 covers today, but one starting today at 08:00 does not, since 08:00 is after
        // midnight.
        long lCurrentTime = calendar.getTimeInMillis();
        for(TimeSheet timeSheetEvent: leaveEventList ) {
            if (timeSheetEvent.getEventOccuredStartDt()!=null && timeSheetEvent.getEventOccuredEndDt()!=null){
                if (lCurrentTime >= timeSheetEvent.getEventOccuredStartDt().getTime() && lCurrentTime <= timeSheetEvent.getEventOccuredEndDt().getTime()) {
                    isLeaveToday = true;
                    break;
                }
            }else{
                // Leaves with a missing start or end are only logged and never mark today as
                // leave.
                Log.printLog(this,"Invalid leave dates. Leaves dates cannot Null.");
            }
        }
        timeSheetList = new ArrayList<TimeSheet>();

        // Raw list of Integer; indexOf on it gives each definition's priority, or -1 when the id
        // has no row.
        List TIMESHEET_ORDER_ARRAY;

        if (TechAuthorizationUtil.hasCapability("timesheetSummaryViewTimesheetSummary")) {
            TIMESHEET_ORDER_ARRAY = Arrays.asList(TIMESHEET_ORDER);
        } else {
            TIMESHEET_ORDER_ARRAY = Arrays.asList(TIMESHEET_WITHOUTSUMMARY_ORDER);
        }

        // A second midnight value, used as the start of the 2015 lookup for employees who are not
        // on the night shift.
        Calendar calendarToDate = Calendar.getInstance();
        calendarToDate.set(Calendar.HOUR_OF_DAY,0);
        calendarToDate.set(Calendar.MINUTE,0);
        calendarToDate.set(Calendar.SECOND, 0);
        calendarToDate.set(Calendar.MILLISECOND, 0);

        // Night-shift employees query 2015 between getNightshiftDay(1) and getNightshiftDay(2);
        // others query from today's midnight with a null end.
        Date previousDay = Utils.getNightshiftDay(1);
        Date afterDay = Utils.getNightshiftDay(2);
        List<TimeSheet> currentDayList = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate
                (new int[]{2015},
                        (!isNightShiftEmp) ? calendarToDate.getTime() : previousDay,
                        (isNightShiftEmp) ? afterDay : null,
                        0L);
        // Merged into eventList so the 2015 event is matched the same way as the other open
        // events.
        eventList.addAll(currentDayList);
        if(eventDefinitionList!=null) {
            for (int i = 0; i < eventDefinitionList.size(); i++) {
                EventDefinition ed = eventDefinitionList.get(i);
                // Priority is the position in the order array; with the full array, for example,
                // 2015 gets 0, 1009 gets 1 and 2018 gets 10, and the sort keeps that sequence.
                int prior = TIMESHEET_ORDER_ARRAY.indexOf((ed.getEventDefinitionId()));
                if (prior == -1) {
                    Log.printLog(4, "Ignoring as Priority not defined in TimeSheet Menu activity for ed - " + ed.getEventDefinitionId());
                    continue;
                }
                TimeSheet timeSheet = new TimeSheet();
                // Added to the list first; the same object is then filled in place.
                timeSheetList.add(timeSheet);
                String tsDefinitionName = "TS_" + ed.getEventDefinitionId();
                // The display name comes from the string resource named TS_ plus the id, such as
                // TS_2013, so every id in the order arrays needs such a resource for getString to
                // succeed.
                int resID = getResources().getIdentifier(tsDefinitionName, "string", this.getPackageName());
                // The Employee JSON is parsed again for each row to fill the person, sensor and
                // tenant ids.
                String employee = sharedPrefs.getString("Employee", "");
                Gson gson1 = new Gson();
                Employee emp = gson1.fromJson(employee, Employee.class);
                timeSheet.setPersonId(emp.getResourceId());
                timeSheet.setSensorId(emp.getDeviceId());
                timeSheet.setTenantId(emp.getClientId());

                timeSheet.setEventName(this.getString(resID));
                timeSheet.setEventDefinitionId(ed.getEventDefinitionId());
                timeSheet.setPriority(prior);
                if (eventList != null && eventList.size() > 0) {
                    for (TimeSheet eventtt : eventList) {
                        if (eventtt.getEventDefinitionId() == ed.getEventDefinitionId()) {
                            // For 2015 the event id is always copied, and the dates, attributes
                            // and UUID too when the event has a start. currentWorkStartTime takes
                            // the start even when it is null. A later matching 2015 event
                            // overwrites these unless the open-event block below breaks first.
                            if(eventtt.getEventDefinitionId() ==  2015) {
                                currentWorkStartTime = eventtt.getEventOccuredStartDt();
                                timeSheet.setEventId(eventtt.getEventId());
                                if (eventtt.getEventOccuredStartDt()!=null) {
                                    timeSheet.setEventOccuredStartDt(eventtt.getEventOccuredStartDt());
                                    timeSheet.setEventOccuredEndDt(eventtt.getEventOccuredEndDt());
                                    timeSheet.setStartAttributes(eventtt.getStartAttributes());
                                    timeSheet.setEndAttributes(eventtt.getEndAttributes());
                                    timeSheet.setEventUUID(eventtt.getEventUUID());
								}
                            }
                            // An event with a start but no end is open; its dates, attributes and
                            // UUID go onto the row, and the search stops at the first such match.
                            if (eventtt.getEventOccuredStartDt()!=null && eventtt.getEventOccuredEndDt() == null) {       // if start event
                                timeSheet.setEventOccuredStartDt(eventtt.getEventOccuredStartDt());
                                timeSheet.setEventOccuredEndDt(eventtt.getEventOccuredEndDt());
                                // Only these kinds carry their event id onto the row; other kinds,
                                // apart from 2015 above, keep none.
                                if (eventtt.getEventDefinitionId() == 2014 ||
                                        eventtt.getEventDefinitionId() == 1012 ||
                                        eventtt.getEventDefinitionId() == 1013 ||
                                        eventtt.getEventDefinitionId() == 2018 ||
                                        eventtt.getEventDefinitionId() == 2016 ||
                                        eventtt.getEventDefinitionId() == 2017) {
                                    timeSheet.setEventId(eventtt.getEventId());
                                }
                                timeSheet.setStartAttributes(eventtt.getStartAttributes());
                                timeSheet.setEndAttributes(eventtt.getEndAttributes());
                                timeSheet.setEventUUID(eventtt.getEventUUID());
                                break;
                            }
                        }
                    }
                }
            }
            // Sorts rows by the priority index set above.
            Collections.sort(timeSheetList, TimeSheet.getPriorityComparator());
            listView.setAdapter(new TimesheetMenuArrayAdapter(this, timeSheetList, isNightShiftEmp));
            // The click listener is attached again after each rebuild and reads the fields this
            // method just set.
            handleListClick(listView);
        }
        else{
            // Reached when the cached definitions are absent or parse to null.
            ExceptionUtil.showErrorInfo(TimesheetMenuActivity.this, "RESULTS_NOT_FOUND");
        }
        // Progress is hidden on both paths, including the one reached through the sync broadcast.
        showProgress(false);

    }

    /**
     * Routes a tapped row by event definition id. The checks run in order: 2014, 1013 and 1012
     * first need currentWorkStartTime, then 2014, 1012 and 2015 are refused while isLeaveToday is
     * set. After that, each id opens its screen with the row's TimeSheet as the timesheet extra,
     * except 1009, which opens the summary without it. Any other id only shows its name in a
     * toast.
     */
    private void handleListClick(final ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TimeSheet timesheet = (TimeSheet) listView.getAdapter().getItem(position);
                int eventDef = timesheet.getEventDefinitionId();

                // Checked before the leave rule, so on a leave day with no start yet the
                // not-started message wins for 2014 and 1012.
                if ((eventDef == 2014
                        || eventDef == 1013
                        || eventDef == 1012) &&
                        currentWorkStartTime==null){
                    ExceptionUtil.showErrorAlert(TimesheetMenuActivity.this,getString(R.string.work_notyet_started));
                }else if (((eventDef == 2014
                        || eventDef == 1012
                        || eventDef == 2015)) && isLeaveToday){
                    ExceptionUtil.showErrorAlert(TimesheetMenuActivity.this,getString(R.string.cancel_today_leave));
                }else  if (eventDef == 2014 || eventDef == 1013
                        || eventDef == 1012 || eventDef == 2015) {
                    Intent listItemActivity = new Intent(TimesheetMenuActivity.this,
                            TimeSheetGenericActivity.class);
                    listItemActivity.putExtra("timesheet", timesheet);
                    startActivity(listItemActivity);
                } else if (eventDef == 2011 || eventDef == 1011) {
                    // Location updates for 2011 and 1011 need a network and a LOCATION_AVAILABLE
                    // status; otherwise errorString holds NO_NETWORK_CONNECTION or the tracker's
                    // status text.
                    errorString = null;
                    GPSTracker gpsTracker = GPSTracker.getInstance();
                    if (ServiceHelper.isInternetConnectionAvailable()) {
                        String gpsStatus = gpsTracker.getLocationStatus();
                        if (gpsStatus.equals("LOCATION_AVAILABLE")) {
                            Intent listItemActivity = new Intent(TimesheetMenuActivity.this,
                                    TimeSheetLocationUpdateActivity.class);
                            listItemActivity.putExtra("timesheet", timesheet);
                            startActivity(listItemActivity);
                        }
                        else {
                            errorString = gpsStatus;
                        }
                    }
                    else {
                        errorString = "NO_NETWORK_CONNECTION";
                    }

                    // Runs after both the launch path and the failure paths, passing whatever
                    // errorString holds at that point.
                    ExceptionUtil.showErrorAlert(TimesheetMenuActivity.this,errorString);
                } else if (eventDef == 1014) {
                    Intent listItemActivity = new Intent(TimesheetMenuActivity.this,
                            TimeSheetOnleaveActivity.class);
                    listItemActivity.putExtra("timesheet", timesheet);
                    startActivity(listItemActivity);

                } else if (eventDef == 2013) {
                    Intent listItemActivity = new Intent(TimesheetMenuActivity.this,
                            TimeSheetRefuelingActivity.class);
                    listItemActivity.putExtra("timesheet", timesheet);
                    startActivity(listItemActivity);

                } else if (eventDef == 2016) {
                    Intent listItemActivity = new Intent(TimesheetMenuActivity.this,
                            TimeSheetCustomActivity.class);
                    listItemActivity.putExtra("timesheet", timesheet);
                    startActivity(listItemActivity);

                } else if (eventDef == 2018) {
                    Intent listItemActivity = new Intent(TimesheetMenuActivity.this,
                            TimeSheetTravelActivity.class);
                    listItemActivity.putExtra("timesheet", timesheet);
                    startActivity(listItemActivity);

                } else if (eventDef == 1009) {
                    Intent listItemActivity = new Intent(TimesheetMenuActivity.this,
                            TimesheetSummaryActivity.class);
                    startActivity(listItemActivity);

                } else {
                    Toast.makeText(TimesheetMenuActivity.this, timesheet.getEventName(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The toolbar home button, shown with the menu icon, closes this screen; all other items go to
     * the default handling.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            // Respond to just the navigation menu button
            case android.R.id.home:
                // finish activity and return back to parent
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches between VISIBLE and INVISIBLE, so the view keeps its layout space while hidden; it
     * does nothing before onResume has found the view.
     */
    public void showProgress(final boolean show) {
        if (mProgressFormView != null) {
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
