/*
 * Shows a timeline of the current shift, built from local timesheet events, the hours of active
 * tasks and task hours fetched from the server, with the total time recorded. On each resume the
 * activity does one of two things. It asks the server for the resource's task times, at most once
 * a minute and only with a connection, or it goes straight to the local data. Every path,
 * including a failed request or a bad response, ends by starting ProcessRunnable on a new thread.
 * The server response is cached as JSON in its own preferences file, and getTaskHoursListFromTasks
 * later merges that cache with the active tasks' hours. ProcessRunnable gathers and sorts all
 * entries off the main thread, then updateUI fills the RecyclerView on the UI thread, with the
 * night shift flag from onCreate choosing each time window.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.TimesheetTimelineArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.TimesheetSumObjectForList;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.servercall.VollyServerCallHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;
import com.welvavex.fsm.fieldmaster.service.volly.VolleyCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the views found in onCreate, the night shift flag and the preferences used for the
 * fetch timestamp; the nested runnable reads the flag from its worker thread.
 */
public class TimesheetSummaryActivity extends AppCompatActivity {
    Toolbar toolBar;
    ImageView timesheetimage;
    TextView timesheetname, timesheetdate, timesheetnameduration;
    CardView timesummaryCardView;
    RecyclerView timesheet_details_recycle;
    LinearLayout timesheetDetailsLayout;
    View mProgressFormView;
    ArrayList<TimeSheet> timeSheetList;
    boolean isTimeLinePage = false;
    /**
     * Obscured wrapper over the default shared preferences; here it holds the time of the last
     * server request under getTaskTimesByResourceStaleTimePreference.
     */
    SharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
            PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
    /**
     * Editor created once with the activity and reused by every onResume that records a new
     * request time.
     */
    SharedPreferences.Editor preferenceEditor = preference.edit();
    Employee employee = null;
    /**
     * Set in onCreate; when true, query windows start at Utils.getNightshiftDay(1) instead of
     * local midnight, and the header shows both shift days.
     */
    boolean isNightShiftEmp = false;

    /**
     * Used both as the name of the private preferences file holding the cached server task hours
     * and as the key of the JSON string inside that file.
     */
    public static String getTaskTimesByResourcePrefString = "getTaskTimesByResourcePrefString";
    /**
     * Key in the default preferences for the time in milliseconds of the last server request; the
     * default 0 means no request was made yet.
     */
    public static String getTaskTimesByResourceStaleTimePreference = "getTaskTimesByResourceStaleTimePreference";
    /**
     * Minimum gap between server requests: 60000 ms, one minute.
     */
    long getResourceByStaleTime = 60000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_summary_singlerow);
        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.TS_1009));

        timesheetimage = (ImageView) findViewById(R.id.timesheetimage);
        timesheetname = (TextView) findViewById(R.id.timesheetname);
        timesheetdate = (TextView) findViewById(R.id.timesheetdate);
        timesheetnameduration = (TextView) findViewById(R.id.timesheetnameduration);

        timesheetimage.setImageResource(R.drawable.timesheet_summary);

        timesummaryCardView = (CardView) findViewById(R.id.timesummaryCardView);
        timesheetDetailsLayout = (LinearLayout) findViewById(R.id.timesheetDetailsLayout);
        timesheet_details_recycle = (RecyclerView) findViewById(R.id.timesheet_details_recycle);

        // Night shift handling needs both the customer flag, compared case-insensitively with "Y",
        // and the per-user workingOverMidnight flag; a missing flag string leaves isNightShiftEmp
        // false.
        SharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        if (preferences.getString("support_for_working_over_midnight", null) != null
                && preferences.getString("support_for_working_over_midnight", null).equalsIgnoreCase("Y")) {
            if (preferences.getBoolean("workingOverMidnight", false)) {
                isNightShiftEmp = true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a last request stored at 100000 and a current time of 130000 give 30000 ms,
        // under the 60000 ms gap, so the cached data is shown without a request.
        long getResourceByStaleTimePreference = preference.getLong(getTaskTimesByResourceStaleTimePreference, 0);
        // Has an effect only once mProgressFormView has been looked up, in the else branch below
        // or in getTaskTimesByResourceResponse; until then showProgress ignores the call.
        showProgress(true);
        if ((getResourceByStaleTimePreference == 0 || System.currentTimeMillis()
                - getResourceByStaleTimePreference >= getResourceByStaleTime)
                && ServiceHelper.isInternetConnectionAvailable()) {
            System.out.println("**MainmenuActivity gettting customer configuration");
            callGetTimeTypesByResourceServerCall();
            // The timestamp is saved when the request is sent, not when it succeeds, so even a
            // failed request holds back the next one for a minute.
            preferenceEditor.putLong(getTaskTimesByResourceStaleTimePreference, System.currentTimeMillis());
            preferenceEditor.commit();
        } else {
            mProgressFormView = findViewById(R.id.timesheet_status);
            // Local data is read on a separate thread; ProcessRunnable posts its result back
            // through runOnUiThread.
            Thread downloadThread = new Thread(new ProcessRunnable());
            downloadThread.start();
        }
    }

    /**
     * Call to get getTaskTimesByResource server call
     */
    private void callGetTimeTypesByResourceServerCall() {
        Date startDateMidnight;
        Date endDateMidnight;
        if (isNightShiftEmp) {
            // The night shift window is the span between the two shift days given by Utils.
            startDateMidnight = Utils.getNightshiftDay(1);
            endDateMidnight = Utils.getNightshiftDay(2);
        } else {
            Calendar calendarStartDate = Calendar.getInstance();
            calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
            calendarStartDate.set(Calendar.MINUTE, 0);
            calendarStartDate.set(Calendar.SECOND, 0);
            calendarStartDate.set(Calendar.MILLISECOND, 0);
            Calendar calendarEndDate = Calendar.getInstance();
            // The day window ends at 23:59:59 today; its milliseconds stay as they were, and the
            // minute conversion below drops them anyway.
            calendarEndDate.set(Calendar.HOUR_OF_DAY, 23);
            calendarEndDate.set(Calendar.MINUTE, 59);
            calendarEndDate.set(Calendar.SECOND, 59);
            startDateMidnight = calendarStartDate.getTime();
            endDateMidnight = calendarEndDate.getTime();
        }
        // The request takes minutes since the epoch; toMinutes truncates, so local midnight
        // becomes exactly its epoch minute and 23:59:59 falls into the 23:59 minute.
        long startDate = TimeUnit.MILLISECONDS.toMinutes(startDateMidnight.getTime());
        long endDate = TimeUnit.MILLISECONDS.toMinutes(endDateMidnight.getTime());

        VollyServerCallHelper volleyServerCallHelper = new VollyServerCallHelper();
        volleyServerCallHelper.getTaskTimesByResource(startDate, endDate, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                getTaskTimesByResourceResponse(result);

            }

            @Override
            public void onError(VolleyError error, String errorKey) {
                // On failure the previously cached task hours, if any, stay in place and are still
                // merged by ProcessRunnable.
                Thread downloadThread = new Thread(new ProcessRunnable());
                downloadThread.start();

            }
        });
    }

    /**
     * Stores the task hours of the response, grouped by external task reference, and loads the summary
     *
     * @param jsonObjectResponse
     */
    private void getTaskTimesByResourceResponse(JSONObject jsonObjectResponse) {
        // Every JSON lookup below throws JSONException when a key is missing or has the wrong
        // type. Parsing finishes before the cache is touched, so a malformed response leaves the
        // earlier cache intact and only restarts the local load.
        JSONArray taskTimesByResource;
        Map taskTimeMap;
        try {
            taskTimesByResource = jsonObjectResponse.getJSONObject("result")
                    .getJSONArray("taskTimesByResource");

            // Keys are external task references and values are lists of TaskHours; Gson serialises
            // this map as a JSON object of arrays.
            taskTimeMap = new HashMap<String, List<TaskHours>>();
            for (int i = 0; i < taskTimesByResource.length(); i++) {
                JSONObject jsonTimeTypes = taskTimesByResource.getJSONObject(i);
                // Only entries whose timeType is HRS are kept; other time types are skipped
                // entirely.
                if (jsonTimeTypes.get("timeType").equals("HRS")) {
                    TaskHours taskHour = new TaskHours();
                    // Server times are UTC seconds: multiplying by 1000 gives milliseconds, and
                    // dividing by 60000 stores the epoch minutes that TaskHours works in.
                    Date startDate = new Date(((JSONObject) jsonTimeTypes.get("startDateTime")).getLong("utc") * 1000);
                    Date utc = new Date(((JSONObject) jsonTimeTypes.get("creationDateTime")).getLong("utc") * 1000);
                    taskHour.setCreationTime(utc.getTime() / (60 * 1000));
                    taskHour.setStartTime(startDate.getTime() / (60 * 1000));
                    // The end is the start plus the duration in minutes. Example: a start of
                    // 1700000000 s and a duration of 90 give the start minute 28333333 and the end
                    // minute (1700000000000 + 5400000) / 60000 = 28333423.
                    long endTime = (startDate.getTime() + jsonTimeTypes.getInt("duration") * 60 * 1000) / (60 * 1000);
                    taskHour.setEndDTime(endTime);
                    taskHour.setTypeName(jsonTimeTypes.get("typeName").toString());
                    taskHour.setTaskStatus(jsonTimeTypes.getString("taskStatus"));
                    taskHour.setTaskId(jsonTimeTypes.getLong("taskId"));
                    // Hours are grouped by external task reference and keep the response order
                    // within each list; getTaskHoursListFromTasks later uses this key to spot
                    // hours already known from the active tasks.
                    String key = jsonTimeTypes.get("externalTaskReference").toString();
                    if (!taskTimeMap.containsKey(key)) {
                        List taskHourArrayList = new ArrayList();
                        taskHourArrayList.add(taskHour);
                        taskTimeMap.put(key, taskHourArrayList);
                    } else {
                        List list = (List) taskTimeMap.get(key);
                        list.add(taskHour);
                    }

                }
            }
            Gson gson = new Gson();
            String jsonStringTaskHoursList = gson.toJson(taskTimeMap);
            SharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    ApplicationContextProvider.getContext()
                            .getSharedPreferences(getTaskTimesByResourcePrefString, Context.MODE_PRIVATE));
            // Clearing first removes anything stored by an earlier response; the whole map is
            // stored as one JSON string, and a response with no HRS entries stores an empty map.
            preferences.edit().clear().commit();
            preferences.edit().putString(getTaskTimesByResourcePrefString, jsonStringTaskHoursList).commit();

            // The view is looked up here so that showProgress can hide it once updateUI finishes.
            mProgressFormView = findViewById(R.id.timesheet_status);
            Thread downloadThread = new Thread(new ProcessRunnable());
            downloadThread.start();
        } catch (JSONException e) {
            Thread downloadThread = new Thread(new ProcessRunnable());
            downloadThread.start();
            e.printStackTrace();
        }

    }

    /**
     * Orders entries by start time. On equal starts it compares end times when both exist. When
     * only lhs has an end, that end is compared with the current time. A lhs record with event id
     * 2015 and no end compares its start with the current time, and all other ties report equal.
     */
    public class TimesheetSummaryComparator implements Comparator<TimesheetSumObjectForList> {
        @Override
        public int compare(TimesheetSumObjectForList lhs, TimesheetSumObjectForList rhs) {
            if (lhs.getStartDate().getTime() != rhs.getStartDate().getTime()) {
                return lhs.getStartDate().compareTo(rhs.getStartDate());
            } else if (lhs.getEndDate() != null && rhs.getEndDate() != null) {
                return lhs.getEndDate().compareTo(rhs.getEndDate());
            } else if (lhs.getEndDate() != null && rhs.getEndDate() == null) {
                return lhs.getEndDate().compareTo(new Date());
            } else if (lhs.getObject() instanceof TimeSheet
                    && ((TimeSheet) lhs.getObject()).getEventDefinitionId() == 2015) {
                return lhs.getStartDate().compareTo(new Date());
            }
            return 0;
        }
    }

    /**
     * Process thread run for fetching timesheet details
     */
    public class ProcessRunnable implements Runnable {
        @Override
        public void run() {

            List<TimeSheet> timesheetSumObjectForBreakList;
            // Shift records with id 2015, plus at most one copied end-of-shift entry from
            // getTimesheetRecords.
            List<TimeSheet> timesheetSumObjectForShiftList = getTimesheetRecords();
            List<TimeSheet> timesheetSumObjectForOTList = new ArrayList<TimeSheet>();

            Calendar calendarStartDate = Calendar.getInstance();
            calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
            calendarStartDate.set(Calendar.MINUTE, 0);
            calendarStartDate.set(Calendar.SECOND, 0);
            calendarStartDate.set(Calendar.MILLISECOND, 0);

            // The night shift start is computed on every run but used only when isNightShiftEmp is
            // set; otherwise the windows below start at local midnight.
            Date startDateMidnight = Utils.getNightshiftDay(1);
            Date endDateMidnight = Utils.getNightshiftDay(2);
            // This list collects all records used for both the timeline and the total: shift
            // records first, then overtime and the four single-id queries below.
            timesheetSumObjectForOTList.addAll(timesheetSumObjectForShiftList);
            timesheetSumObjectForOTList.addAll(getOverTimesheetRecords());

            // Records for ids 1012, 2014, 2016 and 2018 are fetched from the shift start with no
            // end bound.
            timesheetSumObjectForBreakList = getTimesheetRecordsByParam(1012,
                    isNightShiftEmp == true ? startDateMidnight : calendarStartDate.getTime(), null);
            List<TimeSheet> timesheetSumObjectForWarehousedList = getTimesheetRecordsByParam(2014,
                    isNightShiftEmp == true ? startDateMidnight : calendarStartDate.getTime(), null);

            List<TimeSheet> timesheetSumObjectForOtherList = getTimesheetRecordsByParam(2016,
                    isNightShiftEmp == true ? startDateMidnight : calendarStartDate.getTime(), null);

            List<TimeSheet> timesheetSumObjectForTravelList = getTimesheetRecordsByParam(2018,
                    isNightShiftEmp == true ? startDateMidnight : calendarStartDate.getTime(), null);

            timesheetSumObjectForOTList.addAll(timesheetSumObjectForBreakList);
            timesheetSumObjectForOTList.addAll(timesheetSumObjectForWarehousedList);
            timesheetSumObjectForOTList.addAll(timesheetSumObjectForOtherList);
            timesheetSumObjectForOTList.addAll(timesheetSumObjectForTravelList);

            List<TimesheetSumObjectForList> timesheetSumObjectForList = new ArrayList<TimesheetSumObjectForList>();
            List<Task> taskOrderList = getActiveTasks();
            // Task hours from the active tasks and from the cached server response, already merged
            // without duplicates.
            List<TimesheetSumObjectForList> taskHoursList = getTaskHoursListFromTasks(taskOrderList);
            TimeSheet pendingTimesheet = null;
            if (timesheetSumObjectForOTList.size() > 0) {
                int breakCount = 0;
                int teminalCount = 0;
                int travelCount = 0;
                // Each record becomes one timeline entry whose object is the TimeSheet itself.
                for (TimeSheet timesheetObj : timesheetSumObjectForOTList) {
                    TimesheetSumObjectForList localTimesheetSumObjectForList = new TimesheetSumObjectForList();
                    if (timesheetObj.getEventName() != null) {
                        // A copied end-of-shift entry is placed at the shift's end time and
                        // remembered as pendingTimesheet; if several occur, the last one in list
                        // order is kept.
                        if (timesheetObj.getEventName().equalsIgnoreCase(getString(R.string.end_work_shift))) {
                            // Times are cut to the whole minute, so 10:15:42.500 becomes
                            // 10:15:00.000 and entries in the same minute compare equal when
                            // sorted.
                            localTimesheetSumObjectForList.setStartDate(
                                    new Date((timesheetObj.getEventOccuredEndDt().getTime() / 60000) * 60000));
                            pendingTimesheet = timesheetObj;
                        } else {
                            localTimesheetSumObjectForList.setStartDate(
                                    new Date((timesheetObj.getEventOccuredStartDt().getTime() / 60000) * 60000));
                        }
                    } else {
                        localTimesheetSumObjectForList.setStartDate(
                                new Date((timesheetObj.getEventOccuredStartDt().getTime() / 60000) * 60000));
                    }
                    localTimesheetSumObjectForList.setObject(timesheetObj);

                    // Numbered labels count separately per kind in list order, so two records with
                    // id 1012 get the break_ string followed by 1 and 2. Records with id 2016 and
                    // the shift and overtime records get no name here.
                    if (timesheetObj.getEventDefinitionId() == 2014) {
                        localTimesheetSumObjectForList.setTimesheetName(
                                getString(R.string.warehouse) + " " + ++teminalCount);
                    } else if (timesheetObj.getEventDefinitionId() == 1012) {
                        localTimesheetSumObjectForList
                                .setTimesheetName(getString(R.string.break_) + " " + ++breakCount);
                    } else if (timesheetObj.getEventDefinitionId() == 2018) {
                        localTimesheetSumObjectForList
                                .setTimesheetName(getString(R.string.travel_task) + " " + ++travelCount);
                    }
                    // Ids 2015 and 2012 are shown as points without an end, even when their
                    // records have one. Other records get a minute-truncated end when finished and
                    // stay open otherwise.
                    if (timesheetObj.getEventDefinitionId() == 2015
                            || timesheetObj.getEventDefinitionId() == 2012) {
                        localTimesheetSumObjectForList.setEndDate(null);
                    } else if (timesheetObj.getEventOccuredEndDt() != null) {
                        localTimesheetSumObjectForList.setEndDate(
                                new Date((timesheetObj.getEventOccuredEndDt().getTime() / 60000) * 60000));
                    }

                    timesheetSumObjectForList.add(localTimesheetSumObjectForList);
                }
            }

            // Task hours join only the display list; the total below receives timesheet records
            // and task hours as separate lists.
            if (taskHoursList != null && taskHoursList.size() > 0) {
                timesheetSumObjectForList.addAll(taskHoursList);
            }

            String durationString = calculateTimesheetTotalHours(timesheetSumObjectForOTList, taskHoursList);

            // Sorting uses the start time only. Collections.sort is stable, so entries with equal
            // starts keep the order in which they were added, timesheet records before task hours.
            Collections.sort(timesheetSumObjectForList, new Comparator<TimesheetSumObjectForList>() {
                @Override
                public int compare(TimesheetSumObjectForList lhsA, TimesheetSumObjectForList rhsA) {
                    return lhsA.getStartDate().compareTo(rhsA.getStartDate());
                }
            });

            // Locates the shift bounds for the adapter. startDyIndex ends as the last id-2015
            // entry before the first end-of-shift entry, and egDyIndex is that end entry's
            // position. Example: a sorted list of shift start, break 1 and end of shift gives 0
            // and 2. Without an end entry egDyIndex stays -1, and without shift records both stay
            // -1.
            int startDyIndex = -1;
            int egDyIndex = -1;
            int index = 0;
            TimeSheet endShiftTimesheet = null;
            for (TimesheetSumObjectForList sumObjectForList : timesheetSumObjectForList) {
                if (sumObjectForList.getObject() instanceof TimeSheet
                        && ((TimeSheet) sumObjectForList.getObject()).getEventDefinitionId() == 2015) {
                    TimeSheet workTimesheet = (TimeSheet) sumObjectForList.getObject();
                    if (workTimesheet.getEventName() != null
                            && workTimesheet.getEventName().equalsIgnoreCase(getString(R.string.end_work_shift))) {
                        endShiftTimesheet = workTimesheet;
                        egDyIndex = index;
                        // Scanning stops at the first end-of-shift entry, so shift records after
                        // it do not move either index.
                        break;
                    } else {
                        startDyIndex = index;
                    }
                }
                index++;
            }
            updateUI(timesheetSumObjectForList, durationString, startDyIndex, egDyIndex, pendingTimesheet,
                    endShiftTimesheet);
        }

        /**
         * Update the UI with timesheet details
         * 
         * @param timesheetSumObjectForListArrayList timesheetList to show up in UI
         * @param durationString                     shift duration
         * @param startDyIndex                       shift start position
         * @param egDyIndex                          shift end position
         * @param timesheetObj                       timesheet object of the shift end
         * @param pendingTimesheet                   shift end timesheet object found in the sorted list
         */
        public void updateUI(final List timesheetSumObjectForListArrayList, String durationString, final int startDyIndex,
                final int egDyIndex, final TimeSheet timesheetObj, final TimeSheet pendingTimesheet) {
            // Views may only be changed on the main thread, so every update is posted there; the
            // worker thread does not touch the list after handing it over.
            TimesheetSummaryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    timesheetname.setText(getString(R.string.time_recorded_on_current_shift));
                    timesheetnameduration.setText(durationString);
                    timesheetDetailsLayout.setVisibility(View.VISIBLE);

                    /**
                     * Date formatter
                     */
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");

                    Date shiftStartTime = Utils.getNightshiftDay(1);
                    Date shiftEndTime = Utils.getNightshiftDay(2);

                    // Night shift workers see both shift days joined by a dash; others see today's
                    // date.
                    String shiftDate = isNightShiftEmp == true ? sdf.format(shiftStartTime) + "  -  " + sdf.format(shiftEndTime)
                            : sdf.format(new Date());
                    timesheetdate.setText(shiftDate);

                    /**
                     * Adapter for timesheet
                     */
                    TimesheetTimelineArrayAdapter timesheetTimelineAdapter = new TimesheetTimelineArrayAdapter(
                            timesheetSumObjectForListArrayList, TimesheetSummaryActivity.this, startDyIndex, egDyIndex);
                    // A new adapter is built on every load from the list and the shift bound
                    // indexes computed in run, replacing any earlier one.
                    timesheet_details_recycle.setHasFixedSize(true);
                    timesheet_details_recycle.setLayoutManager(new LinearLayoutManager(TimesheetSummaryActivity.this));
                    timesheet_details_recycle.setAdapter(timesheetTimelineAdapter);
                    timesheetTimelineAdapter.notifyDataSetChanged();
                    // Called last so the progress view stays visible until the list is attached.
                    showProgress(false);
                }
            });
        }

    }

    /**
     * Sums the durations of the finished timesheet records and the task hours
     * 
     * @param timesheetArrayList
     * @param tasktHoursArrayList
     * @return total duration formatted as hours and minutes
     */
    private String calculateTimesheetTotalHours(List<TimeSheet> timesheetArrayList,
            List<TimesheetSumObjectForList> tasktHoursArrayList) {
        Context context = TimesheetSummaryActivity.this;

        DateFormat.getTimeFormat(context);
        // Formatting to minutes and parsing back drops seconds and milliseconds, so each interval
        // counts whole clock minutes: 09:00:40 to 09:30:10 becomes 09:00 to 09:30, which is 30
        // minutes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        long durationInMin = 0;

        for (TimeSheet timeSheet : timesheetArrayList) {

            // Ids 2015 and 2012 are skipped, as are records still open, so only finished records
            // of the other ids add to the total. The copied end entries carry ids 2015 and 2012
            // and are skipped with them.
            if ((timeSheet.getEventDefinitionId() != 2015
                    && timeSheet.getEventDefinitionId() != 2012)
                    && timeSheet.getEventOccuredEndDt() != null) {
                Date timesheetObjStartDate = null;
                Date timesheetObjEndDate = null;
                String utcUnformattedStartDate = sdf.format(timeSheet.getEventOccuredStartDt());

                try {
                    timesheetObjStartDate = sdf.parse(utcUnformattedStartDate);
                    String utcUnformattedEndDate = sdf.format(timeSheet.getEventOccuredEndDt());
                    timesheetObjEndDate = sdf.parse(utcUnformattedEndDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                durationInMin = durationInMin
                        + (TimeUnit.MILLISECONDS
                                .toMinutes(timesheetObjEndDate.getTime() - timesheetObjStartDate.getTime()));

            }
        }

        // Every task hour is added in full, with its minutes truncated the same way as above.
        if (tasktHoursArrayList != null && tasktHoursArrayList.size() > 0) {
            for (TimesheetSumObjectForList timesheetSumObjectForList : tasktHoursArrayList) {
                Date timesheetObjStartDate = null;
                Date timesheetObjEndDate = null;
                String utcUnformattedStartDate = sdf.format(timesheetSumObjectForList.getStartDate());

                try {
                    timesheetObjStartDate = sdf.parse(utcUnformattedStartDate);

                    String utcUnformattedEndDate = sdf.format(timesheetSumObjectForList.getEndDate());
                    timesheetObjEndDate = sdf.parse(utcUnformattedEndDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                durationInMin = durationInMin
                        + (TimeUnit.MILLISECONDS
                                .toMinutes(timesheetObjEndDate.getTime() - timesheetObjStartDate.getTime()));
            }
        }

        // Example: 125 minutes give hour 2 and min 5, shown as 02 and 05 with the h and m strings
        // appended; values of 10 and above are not padded.
        long hour = (durationInMin / 60);
        long min = (durationInMin % 60);
        String durationString = (hour > 9 ? hour : ("0" + hour)) + getString(R.string.h) + ":"
                + (min > 9 ? min : ("0" + min)) + getString(R.string.m);
        return durationString;
    }

    /**
     * Fetches the work shift records of the current shift and adds an end of shift entry for a finished one
     * 
     * @return list of work shift timesheets
     */
    private List<TimeSheet> getTimesheetRecords() {
        Calendar calendarStartDate = Calendar.getInstance();
        calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
        calendarStartDate.set(Calendar.MINUTE, 0);
        calendarStartDate.set(Calendar.SECOND, 0);
        calendarStartDate.set(Calendar.MILLISECOND, 0);

        // Night shift queries are bounded by both shift days; day shift queries start at local
        // midnight and have no end bound.
        Date startDateMidnight = Utils.getNightshiftDay(1);
        Date endDateMidnight = Utils.getNightshiftDay(2);
        TimeSheet endShiftTimesheetObj = null;
        List<TimeSheet> timesheetObjList = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(
                new int[] { 2015 },
                isNightShiftEmp == true ? startDateMidnight : calendarStartDate.getTime(),
                isNightShiftEmp == true ? endDateMidnight : null, 0);

        // For each finished record a copy carrying the end_work_shift name is built. The variable
        // is overwritten each time, so only the copy of the last finished record is appended.
        for (TimeSheet timeSheet : timesheetObjList) {

            if (timeSheet.getEventOccuredEndDt() != null) {
                endShiftTimesheetObj = new TimeSheet();
                endShiftTimesheetObj.setEventId(timeSheet.getEventId());
                endShiftTimesheetObj.setTenantId(timeSheet.getTenantId());
                endShiftTimesheetObj.setSensorId(timeSheet.getSensorId());
                endShiftTimesheetObj.setPersonId(timeSheet.getPersonId());
                endShiftTimesheetObj.setEventOccuredEndDt(timeSheet.getEventOccuredEndDt());
                endShiftTimesheetObj.setEventDefinitionId(timeSheet.getEventDefinitionId());
                endShiftTimesheetObj.setEventObservedStartDt(timeSheet.getEventObservedStartDt());
                endShiftTimesheetObj.setEventObservedEndDt(timeSheet.getEventObservedEndDt());
                endShiftTimesheetObj.setEventOccuredStartDt(timeSheet.getEventOccuredStartDt());
                // ProcessRunnable checks this event name to place the entry at the end time and to
                // find the shift end index.
                endShiftTimesheetObj.setEventName(getString(R.string.end_work_shift));
            }
        }
        if (endShiftTimesheetObj != null) {
            timesheetObjList.add(endShiftTimesheetObj);
        }
        return timesheetObjList;
    }

    /**
     * Fetches id-2012 records from the shift start onward with no end bound. When the first of
     * them is finished, it appends a copy named with the stop_overtime string.
     */
    private List<TimeSheet> getOverTimesheetRecords() {
        Calendar calendarStartDate = Calendar.getInstance();
        calendarStartDate.set(Calendar.HOUR_OF_DAY, 0);
        calendarStartDate.set(Calendar.MINUTE, 0);
        calendarStartDate.set(Calendar.SECOND, 0);
        calendarStartDate.set(Calendar.MILLISECOND, 0);

        Date startTimeDate = Utils.getNightshiftDay(1);
        Date endTimeDate = Utils.getNightshiftDay(2);

        TimeSheet endShiftTimesheetObj = null;
        List<TimeSheet> timesheetObjList = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(
                new int[] { 2012 },
                isNightShiftEmp == true ? startTimeDate : calendarStartDate.getTime(), null, 0);

        // Only the first overtime record is looked at
        for (TimeSheet timeSheet : timesheetObjList) {
            // Records of other ids in the result are passed over before the first id-2012 record
            // is taken.
            if (timeSheet.getEventDefinitionId() != 2012) {
                continue;
            }
            if (timeSheet.getEventOccuredEndDt() != null) {
                endShiftTimesheetObj = new TimeSheet();
                endShiftTimesheetObj.setEventId(timeSheet.getEventId());
                endShiftTimesheetObj.setTenantId(timeSheet.getTenantId());
                endShiftTimesheetObj.setSensorId(timeSheet.getSensorId());
                endShiftTimesheetObj.setPersonId(timeSheet.getPersonId());
                endShiftTimesheetObj.setEventOccuredEndDt(timeSheet.getEventOccuredEndDt());
                endShiftTimesheetObj.setEventDefinitionId(timeSheet.getEventDefinitionId());
                endShiftTimesheetObj.setEventObservedStartDt(timeSheet.getEventObservedStartDt());
                endShiftTimesheetObj.setEventObservedEndDt(timeSheet.getEventObservedEndDt());
                // The copy's start is set to the record's end, so in the start-sorted timeline it
                // sits at the moment overtime stopped.
                endShiftTimesheetObj.setEventOccuredStartDt(timeSheet.getEventOccuredEndDt());
                endShiftTimesheetObj.setEventName(getString(R.string.stop_overtime));
            }
            break;
        }
        if (endShiftTimesheetObj != null) {
            timesheetObjList.add(endShiftTimesheetObj);
        }
        return timesheetObjList;
    }

    /**
     * Gets the timesheet records of an event definition, filtered by date
     * 
     * @param eventDefinitionId
     * @param startDate
     * @param endDate
     */
    private List<TimeSheet> getTimesheetRecordsByParam(int eventDefinitionId, Date startDate, Date endDate) {
        // Every caller in this class passes a null end date, so these queries are bounded only by
        // their start.
        List<TimeSheet> timesheetObjList = DelegateTimeSheetAPI.getInstance()
                .getTimeSheetDetailsByDate(new int[] { eventDefinitionId }, startDate, endDate, 0);
        return timesheetObjList;
    }

    /**
     * Converting the tasks to TimesheetSumObjectForList objects for displaying task hours details in the timesheet summary tab
     * 
     * @param tasks
     *            list of Tasks
     * @return list of timesheetSumOjectForList
     */
    private List<TimesheetSumObjectForList> getTaskHoursListFromTasks(List<Task> tasks) {
        List<TimesheetSumObjectForList> timesheetSumObjectForList = new ArrayList<TimesheetSumObjectForList>();
        List<TimesheetSumObjectForList> localTimesheetSumOjectForList = new ArrayList<TimesheetSumObjectForList>();

        // Cut-off in epoch minutes, the unit TaskHours uses: local midnight for day shifts and the
        // first shift day for night shifts.
        Date dateAtStart = atStartOfDay(new Date());
        long startDate = dateAtStart.getTime() / 60000;
        Date startDateNightShift = Utils.getNightshiftDay(1);
        long startDateNS = startDateNightShift.getTime() / 60000;
        // External references of the active tasks that supplied at least one task hour; cached
        // hours are checked against this list.
        List<String> taskid = new ArrayList<>();

        if (tasks != null && tasks.size() > 0) {
            for (Task task : tasks) {
                TaskHours[] taskHours = task.getTaskHours();
                if (taskHours != null && taskHours.length > 0) {
                    for (TaskHours taskHourObj : task.getTaskHours()) {
                        // Hours starting before the cut-off are dropped. The cached server hours
                        // below are not filtered by date, because their request already used a day
                        // window.
                        if (taskHourObj.getStartTime() >= (isNightShiftEmp ? startDateNS : startDate)) {
                            TimesheetSumObjectForList taskHour = new TimesheetSumObjectForList();
                            // Stored minutes are turned back into milliseconds by multiplying by
                            // 60000.
                            taskHour.setStartDate(new Date(taskHourObj.getStartTime() * 60000));
                            taskHour.setEndDate(new Date(taskHourObj.getEndDTime() * 60000));
                            taskHour.setTaskId(task.getTaskId());
                            taskHour.setTaskExternalRef(task.getExternalTaskReference());
                            taskid.add(task.getExternalTaskReference());
                            taskHour.setTaskStatus(task.getTaskStatus());
                            taskHour.setTaskType(taskHourObj.getTypeName());
                            taskHour.setObject(taskHourObj);
                            timesheetSumObjectForList.add(taskHour);
                            // Kept separately so that duplicates are checked only against hours
                            // from active tasks, not against other cached hours.
                            localTimesheetSumOjectForList.add(taskHour);
                        }
                    }
                }

            }
        }
        SharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                ApplicationContextProvider.getContext()
                        .getSharedPreferences(getTaskTimesByResourcePrefString, Context.MODE_PRIVATE));
        // Gson returns null for a null string, so with no cache taskTimeList is null and only the
        // active task hours are returned.
        String jsonStringTaskHoursList = preferences.getString(getTaskTimesByResourcePrefString, null);
        Gson gsonTaskHours = new Gson();
        HashMap<String, List<TaskHours>> taskTimeList = gsonTaskHours
                .fromJson(jsonStringTaskHoursList, new TypeToken<HashMap<String, List<TaskHours>>>() {
                }.getType());
        if (taskTimeList != null) {
            for (Map.Entry<String, List<TaskHours>> entry : taskTimeList.entrySet()) {
                for (TaskHours taskHourObj : entry.getValue()) {
                    TimesheetSumObjectForList taskHour = new TimesheetSumObjectForList();
                    taskHour.setStartDate(new Date(taskHourObj.getStartTime() * 60000));
                    taskHour.setEndDate(new Date(taskHourObj.getEndDTime() * 60000));
                    taskHour.setTaskExternalRef(entry.getKey());
                    taskHour.setTaskStatus(taskHourObj.getTaskStatus());
                    taskHour.setTaskId(taskHourObj.getTaskId());
                    taskHour.setTaskType(taskHourObj.getTypeName());
                    taskHour.setObject(taskHourObj);
                    // Cached hours are marked not clickable, unlike the hours taken from the
                    // active tasks.
                    taskHour.setNotclickable(true);
                    // A cached hour of a task that also supplied active hours is added only if no
                    // active hour has the same start, end and reference, with the reference
                    // compared case-insensitively, so the same hour is not listed twice.
                    if (!taskid.contains(entry.getKey())) {
                        timesheetSumObjectForList.add(taskHour);
                    } else {
                        boolean isTaskHoursAvailable = false;
                        for (TimesheetSumObjectForList taskHours : localTimesheetSumOjectForList) {
                            if (taskHours.getStartDate().equals(taskHour.getStartDate())
                                    && taskHours.getEndDate().equals(taskHour.getEndDate())
                                    && taskHours.getTaskExternalRef().equalsIgnoreCase(taskHour.getTaskExternalRef())) {
                                isTaskHoursAvailable = true;
                                break;
                            }
                        }
                        if (!isTaskHoursAvailable) {
                            timesheetSumObjectForList.add(taskHour);
                        }
                    }
                }
            }

        }
        return timesheetSumObjectForList;
    }

    /**
     * Returns midnight at the start of the following day; the milliseconds of the input date are
     * kept.
     */
    public static Date atEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns local midnight of the given date with every smaller field cleared;
     * getTaskHoursListFromTasks uses it as the day shift cut-off.
     */
    public static Date atStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Fetch active tasks from task service
     */
    private List<Task> getActiveTasks() {
        SharedPreferences preference = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        Gson gson = new GsonBuilder().create();
        // Expects the employee stored as JSON under the Employee key; the resource id of that
        // employee selects the tasks, and the decoded employee also replaces the employee field.
        String employeeObj = preference.getString("Employee", null);
        employee = gson.fromJson(employeeObj, Employee.class);

        List<Task> taskOrderList = DelegateTaskAPI.getInstance().getActiveTaskList(employee.getResourceId());
        return taskOrderList;
    }

    /**
     * To show progress bar
     *
     * @param showProgress
     */
    public void showProgress(final boolean showProgress) {
        if (mProgressFormView != null) {
            if (showProgress) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
