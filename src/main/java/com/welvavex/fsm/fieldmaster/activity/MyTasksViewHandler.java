/*
 * Drives the task screen: it builds three tabs (Current, Closed, Outstanding), reads the stored
 * employee, fetches task lists through DelegateTaskAPI and shows the chosen list either in the
 * list fragment or on a map. initializeUIComponents finds the views and adds the tabs, and
 * setupTabs then fires the first tab selection through TasksTabsListener. loadTasks picks the
 * source list for the active tab, and for tab 0 it groups tasks by day or shift with
 * getDateWiseTaskMap and picks one group by a position index. taskLoading then filters that list
 * by the search text, sorts it, hands it to the fragment or map and recounts the tab labels. State
 * is shared through static fields of MyTasksActivity (date position, date list, date map, sort
 * choice) and the "toggle" preference, whose value "list" or "map" decides where tasks are drawn.
 * initializeUIComponents must run first, because the other methods use the views it stores.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ParseException;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AndroidRuntimeException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskListFragment;
import com.welvavex.fsm.fieldmaster.listener.TaskMapListener;
import com.welvavex.fsm.fieldmaster.listener.TasksTabsListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base view handler of the My Tasks screen.
 * <p/>
 * Loads the tasks of the selected tab, filters and sorts them, and shows them in the task list or on the map.
 */
public abstract class MyTasksViewHandler implements MenuItemCompat.OnActionExpandListener {

    /**
     * Created in initializeUIComponents and attached to the tab row in setupTabs; its static
     * selected position is what the load methods read to know the active tab.
     */
    TasksTabsListener tasksTabListener;
    ActionBar.Tab allTasksTab;
    ActionBar.Tab closedTab;
    ActionBar.Tab outstandingTasksTab;
    /**
     * Null until createOptionsMenu finishes. While it is null, the load methods cannot read the
     * search box and hideSoftKeyboard does nothing.
     */
    Menu menu;
    TaskListFragment taskListFragment;
    public FloatingActionButton createTaskButton;
    public FloatingActionButton workOrderButton;

    ImageView taskLeftImage, taskRightImage;
    TextView taskDateLabel;
    SearchView searchView;
    Toolbar toolBar;
    /**
     * Read by zoomToCurrentLocation to move the camera, so it must hold a ready map before the
     * location button is pressed.
     */
    public GoogleMap mMap;
    Marker currentMarker = null;
    /**
     * Only used when the search action expands, to clear the highlighted marker; a null value
     * simply skips that step.
     */
    TaskMapListener customMapListener = null;
    public LinearLayout tasksListContainer = null;
    public LinearLayout tasksDetailContainer = null;
    public ActionBar actionBar = null;
    View mProgressFormView;
    MyTasksActivity myTasksActivity = null;
    ImageButton myLocationButton = null;
    /**
     * Static, so the last search text outlives this handler and is put back into the search box
     * when the options menu is rebuilt; the empty string means no search is active.
     */
    static String searchValue = "";
    CameraUpdate cu;
    LinearLayout taskDateWiseNavigationLayout = null;
    int todayDatePosion = -1;

    List<Task> allTaskArrayList = new ArrayList<Task>();
    /**
     * Source list for the active tab before search filtering. It is set by loadTasks or
     * loadTasksInDateLayout and read by the two taskLoading methods. It can be null, for example
     * when the chosen date label has no bucket in the date map.
     */
    List<Task> fullTaskArrayList;
    /**
     * Parsed again from preferences on every load; its resource id selects whose tasks are
     * fetched.
     */
    Employee employee = null;

    /**
     * These three lists exist only to count tasks for the tab labels. taskLoading clears and
     * refills them on every run.
     */
    List<Task> currentTabTaskList = new ArrayList<Task>();
    List<Task> closedTabTaskList = new ArrayList<Task>();
    List<Task> outstandingTabTaskList = new ArrayList<Task>();

    public TabLayout tabLayout;
    /**
     * Tab index saved under the "selectedTaskTab" preference: 0 Current, 1 Closed, 2 Outstanding,
     * or -1 when nothing was saved.
     */
    int selectedTab;

    /**
     * Only keeps the activity; no view is looked up until initializeUIComponents runs.
     */
    public MyTasksViewHandler(MyTasksActivity activity) {
        this.myTasksActivity = activity;
    }

    public abstract void initSelectedTask();

    public void initializeUIComponents() {

        try {
            // The list fragment is declared in the layout, so it is looked up by id rather than
            // created here.
            taskListFragment = (TaskListFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_list_fragment);
            toolBar = myTasksActivity.findViewById(R.id.trimbletoolbar);
            tabLayout = myTasksActivity.findViewById(R.id.tab_layout);
            createTaskButton = myTasksActivity.findViewById(R.id.createTaskButton);
            createTaskButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(myTasksActivity, CloneTaskActivity.class);
                    myTasksActivity.startActivity(intent);
                }
            });
            workOrderButton = myTasksActivity.findViewById(R.id.workOrderButton);
            if (workOrderButton != null) {
                // The work order button exists only in some layouts; when it does, it is shown
                // only to users with the timesheet approval capability.
                boolean flag = TechAuthorizationUtil.hasCapability("myTasksWOTimesheetApproval");
                if (flag) {
                    workOrderButton.setVisibility(View.VISIBLE);
                    workOrderButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(myTasksActivity, WorkOrderSearchActivity.class);
                            myTasksActivity.startActivity(intent);
                        }
                    });
                } else {
                    workOrderButton.setVisibility(View.GONE);
                }
            }
            // getSupportActionBar returns this toolbar only after setSupportActionBar has run, so
            // the order matters; the calls on actionBar below depend on it.
            myTasksActivity.setSupportActionBar(toolBar);
            actionBar = myTasksActivity.getSupportActionBar();
            mProgressFormView = myTasksActivity.findViewById(R.id.task_status);
            tasksDetailContainer = (LinearLayout) myTasksActivity.findViewById(R.id.task_info_fragment_container);
            tasksListContainer = (LinearLayout) myTasksActivity.findViewById(R.id.task_list_container);
            myLocationButton = (ImageButton) myTasksActivity.findViewById(R.id.myTaskLocationButton);
            actionBar.setHomeAsUpIndicator(R.drawable.menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The saved tab decides which tab starts selected; the default of -1 means the Current
            // tab is used.
            selectedTab = myTasksActivity.prefs.getInt("selectedTaskTab", -1);

            // && binds tighter than ||, so this reads: a tab was saved, and either no map item is
            // selected or the screen is landscape in map mode. For example, saved tab 2 with
            // selectedId 5 in portrait fails the test, and Current is selected instead.
            if (selectedTab != -1 && (MapInfoFragment.selectedId == -1 || (myTasksActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (myTasksActivity.prefs.getString("toggle", "").equals("map")))) {
                // The boolean argument of addTab marks the selected tab, and exactly one of the
                // three is true. The tabs are always added in the same order, so tab indices match
                // the saved values 0, 1 and 2.
                if (selectedTab == 1) {
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.current), false);
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.closed), true);
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.outstandingTasks), false);
                } else if (selectedTab == 2) {
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.current), false);
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.closed), false);
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.outstandingTasks), true);
                } else {
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.current), true);
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.closed), false);
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.outstandingTasks), false);
                }

            } else {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.current), true);
                tabLayout.addTab(tabLayout.newTab().setText(R.string.closed), false);
                tabLayout.addTab(tabLayout.newTab().setText(R.string.outstandingTasks), false);
            }

            // The listener is only created here; it is attached to the tab row in setupTabs, after
            // the tabs exist.
            tasksTabListener = new TasksTabsListener(myTasksActivity);

            taskDateWiseNavigationLayout = (LinearLayout) myTasksActivity.findViewById(R.id.taskDateWiseNavigationLayout);
            // The day navigation bar belongs only to the Current tab in list mode. loadTasks
            // checks its visibility again on every load.
            if (TasksTabsListener.getSelectedTabPosition() != 0 && (myTasksActivity.prefs.getString("toggle", "").equals("list"))) {
                if (taskDateWiseNavigationLayout != null) {
                    taskDateWiseNavigationLayout.setVisibility(View.GONE);
                }
            }
            taskLeftImage = (ImageView) myTasksActivity.findViewById(R.id.taskListLeftArrowImage);
            taskRightImage = (ImageView) myTasksActivity.findViewById(R.id.taskListRightArrowImage);
            taskDateLabel = (TextView) myTasksActivity.findViewById(R.id.taskDayTitleTextView);
            if (taskLeftImage != null) {
                taskLeftImage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Steps one day group back and reloads. At position 0 the left arrow hides
                        // itself and the right arrow is shown, because a later group must exist.
                        // For example, position 1 becomes 0, the tasks reload, the left arrow is
                        // hidden and the right arrow appears.
                        if (MyTasksActivity.selectedPositionForCurrentTask > 0) {
                            --MyTasksActivity.selectedPositionForCurrentTask;
                            loadTasks(null);
                        }
                        if (MyTasksActivity.selectedPositionForCurrentTask <= 0) {
                            taskLeftImage.setVisibility(View.GONE);
                            taskRightImage.setVisibility(View.VISIBLE);
                        } else {
                            taskLeftImage.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            if (taskRightImage != null) {
                taskRightImage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Steps one group forward and reloads before testing the end. With three
                        // labels (positions 0 to 2), a press at position 1 moves to 2, and since 2
                        // >= 3 - 1 the right arrow is hidden. loadTasks sends any position past
                        // the end back to 0.
                        if (MyTasksActivity.selectedPositionForCurrentTask >= 0) {
                            ++MyTasksActivity.selectedPositionForCurrentTask;
                            taskRightImage.setVisibility(View.VISIBLE);
                            taskLeftImage.setVisibility(View.VISIBLE);
                            loadTasks(null);
                        }
                        // Reads finalTaskDateList as it stands after loadTasks has run, because
                        // loadTasks rebuilds that list.
                        if (MyTasksActivity.selectedPositionForCurrentTask >= MyTasksActivity.finalTaskDateList.size() - 1) {
                            taskRightImage.setVisibility(View.GONE);
                        } else {
                            taskRightImage.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            // The location button gets its listener only in map mode, so in list mode pressing it
            // does nothing from this code.
            if (myTasksActivity.prefs.getString("toggle", "").equals("map")) {
                myLocationButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        zoomToCurrentLocation();
                    }
                });
            }
            // Runs after the views above are found, because it needs createTaskButton to be set.
            showOrHideCreateTaskButton();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup is thrown again as an unchecked AndroidRuntimeException
            // that keeps only the message, so the screen does not go on with half its views
            // missing.
            throw new AndroidRuntimeException(e.getMessage());
        }
    }

    /**
     * Either the create-task capability or the self-assignment capability is enough to show the
     * create button.
     */
    public void showOrHideCreateTaskButton() {
        if (TechAuthorizationUtil.hasCapability("myTasksCreateTaskAccess") || TechAuthorizationUtil.hasCapability("myTasksCreateTaskSelfAssignmentAccess")) {
            createTaskButton.setVisibility(View.VISIBLE);
        } else {
            createTaskButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs mMap to be ready. With a selected marker, the camera fits both the marker and the
     * device position with 100 pixels of padding. Without a marker, it centers on the device at
     * zoom level 12.
     */
    public void zoomToCurrentLocation() {
        GPSTracker gpsTracker = GPSTracker.getInstance();
        String locationStatus = gpsTracker.getLocationStatus();
        if (locationStatus.equals("LOCATION_AVAILABLE")) {
            double currentLat = gpsTracker.getLatitude();
            double currentLong = gpsTracker.getLongitude();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // The selected marker is static in TaskMapListener, so whichever marker was tapped
            // last on the map is included.
            Marker selectedMarker = TaskMapListener.selectedMarker;

            if (selectedMarker != null) {
                builder.include(selectedMarker.getPosition());
            }

            // A latitude or longitude of exactly 0 is taken as no fix, so the camera does not
            // move. This also holds when a marker is selected, because the bounds are built only
            // inside this branch.
            if (currentLat != 0 && currentLong != 0) {
                if (selectedMarker != null) {
                    builder.include(new LatLng(currentLat, currentLong));
                    LatLngBounds bounds = builder.build();
                    int padding = 100;
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                } else {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLat, currentLong), 12));
                }
            }

        } else {
            // Any status other than "LOCATION_AVAILABLE" is passed on as an error key for
            // ExceptionUtil to display.
            ExceptionUtil.showErrorInfo(myTasksActivity, locationStatus);
            return;
        }
    }

    public abstract void clearResults();

    /**
     * The listener is attached after the tabs were added, so it has not seen the first selection.
     * Calling onTabSelected directly runs the chosen tab's handling once.
     */
    public void setupTabs() {

        tabLayout.setOnTabSelectedListener(tasksTabListener);
        int tabPosition = selectedTab;
        // The tests reduce to: saved tab 1 selects Closed, saved tab 2 selects Outstanding, and
        // any other value, including -1 and 0, selects Current.
        if (tabPosition != -1 && tabPosition == 1) {
            tasksTabListener.onTabSelected(tabLayout.getTabAt(1));
        } else if (tabPosition != 1 && tabPosition == 2) {
            tasksTabListener.onTabSelected(tabLayout.getTabAt(2));
        } else {
            tasksTabListener.onTabSelected(tabLayout.getTabAt(0));
        }

        // Same test as in initializeUIComponents; the tab row is made visible only when that test
        // passed, and otherwise it keeps the visibility the layout gave it.
        if (selectedTab != -1 && (MapInfoFragment.selectedId == -1 || (myTasksActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (myTasksActivity.prefs.getString("toggle", "").equals("map")))) {
            tabLayout.setVisibility(View.VISIBLE);
        }

        // Set the number of tasks for each tab
        if (tabLayout.getTabCount() == 3) {
            // Counts come from the lists that taskLoading last filled. These labels have no space
            // before the count, for example Current(4).
            tabLayout.getTabAt(0).setText(myTasksActivity.getString(R.string.current) + "(" + currentTabTaskList.size() + ")");
            tabLayout.getTabAt(1).setText(myTasksActivity.getString(R.string.closed) + "(" + closedTabTaskList.size() + ")");
            tabLayout.getTabAt(2).setText(myTasksActivity.getString(R.string.outstandingTasks) + "(" + outstandingTabTaskList.size() + ")");
        }
    }

    /**
     * Keeps tasks whose status is COM or INC in any letter case and whose active flag is 1, in
     * their original order. A null input gives an empty list.
     */
    public ArrayList<Task> getTodayClosedTaskList(List<Task> allCloseTasks) throws ParseException {
        ArrayList<Task> todayClosedTaskList = new ArrayList<>();

        DateFormat.getDateFormat(myTasksActivity.getApplicationContext());
        DateFormat.getTimeFormat(myTasksActivity.getApplicationContext());
        if (allCloseTasks == null) {
            return todayClosedTaskList;
        }
        for (Task todayClosedTask : (ArrayList<Task>) allCloseTasks) {
            if (todayClosedTask.getTaskStatus().equalsIgnoreCase("COM") || todayClosedTask.getTaskStatus().equalsIgnoreCase("INC")) {
                if (todayClosedTask.getActive() == 1) {
                    todayClosedTaskList.add(todayClosedTask);
                }
            }
        }
        return todayClosedTaskList;
    }

    /**
     * Groups open tasks into buckets keyed by a display label. The LinkedHashMap keeps labels in
     * the order they are first seen, and getDateList copies that order into the day navigation
     * list. Closed tasks (COM or INC) and tasks with no scheduled time are left out.
     */
    public Map<String, ArrayList<Task>> getDateWiseTaskMap(List<Task> allCurrentTasks) throws ParseException {
        Map<String, ArrayList<Task>> taskMap = new LinkedHashMap<String, ArrayList<Task>>();
        SimpleDateFormat simpleDateFormatDevice = new SimpleDateFormat("MMM dd yyyy");
        // Today's date formatted to day precision ("MMM dd yyyy"); it is only compared against
        // task dates in the day-worker branch.
        String currentDate = simpleDateFormatDevice.format(new Date());

        Date dateStartTime = Utils.getNightshiftDay(1);
        Date dateEndTime = Utils.getNightshiftDay(2);
        int currentHour = Utils.getCurrentHour();

        for (Task task : allCurrentTasks) {
            if (task.getTaskStatus().equalsIgnoreCase("COM") || task.getTaskStatus().equalsIgnoreCase("INC")) {
                continue;
            } else {
                String date = null;
                if (task.getScheduledDateTime() != null) {
                    date = simpleDateFormatDevice.format(task.getScheduledDateTime());
                    try {

                        // Night-shift employees get shift labels; other employees get one label
                        // per calendar day.
                        if (myTasksActivity.isNightShiftEmp()) {

                            Date dateStartDay = Utils.getNightWorkersDateRangeFromGivenDate1(task.getScheduledDateTime(), 1);
                            Date dateEndDay = Utils.getNightWorkersDateRangeFromGivenDate1(task.getScheduledDateTime(), 2);
                            // Any task scheduled at or before the end time returned by
                            // Utils.getNightshiftDay(2) goes into the single current-shift bucket,
                            // including overdue tasks.
                            if (task.getScheduledDateTime().getTime() <= dateEndTime.getTime()) {

                                date = myTasksActivity.getString(R.string.current_shift);

                            } else if (task.getScheduledDateTime().getTime() >= dateEndTime.getTime() && task.getScheduledDateTime().getTime() < dateEndDay.getTime() && task.getScheduledDateTime().getTime() >= dateStartDay.getTime()) {

                                // Reached when the task is after that end time and inside its own
                                // range, from the start given by option 1 up to the end given by
                                // option 2. The label pairs the task's day with the day that
                                // Utils.getNextDayDateNightshiftDay returns.
                                date = simpleDateFormatDevice.format(task.getScheduledDateTime()) + " - " + simpleDateFormatDevice.format(Utils.getNextDayDateNightshiftDay(task.getScheduledDateTime()));

                            } else if (task.getScheduledDateTime().getTime() >= dateEndTime.getTime() && task.getScheduledDateTime().getTime() >= dateEndDay.getTime()) {
                                // Reached when the task is after the end time and at or past its
                                // own range end; it gets the same "day - next day" label form.
                                Date nextDayDateNightshiftDay = Utils.getNextDayDateNightshiftDay(task.getScheduledDateTime());
                                date = simpleDateFormatDevice.format(task.getScheduledDateTime()) + " - " + simpleDateFormatDevice.format(nextDayDateNightshiftDay);

                            } else if (task.getScheduledDateTime().getTime() >= dateEndTime.getTime() && task.getScheduledDateTime().getTime() <= dateStartDay.getTime()) {

                                // Reached only when the task is at or before its own range start.
                                // A task exactly at that start has already matched the branch
                                // above, so here it gets "previous day - day".
                                date = simpleDateFormatDevice.format(Utils.getPreviousDayDateNightshiftDay(task.getScheduledDateTime())) + " - " + simpleDateFormatDevice.format(task.getScheduledDateTime());
                            } else {
                                // All other tasks after the end time fall back to the "day - next
                                // day" form.
                                date = simpleDateFormatDevice.format(task.getScheduledDateTime()) + " - " + simpleDateFormatDevice.format(Utils.getNextDayDateNightshiftDay(task.getScheduledDateTime()));
                            }

                        } else {

                            // Both strings are parsed back from the day-level format, so the time
                            // of day drops out. A task due yesterday and one due today both land
                            // in Today, while one due two days ahead keeps its formatted date as
                            // the label.
                            if (simpleDateFormatDevice.parse(date).before(simpleDateFormatDevice.parse(currentDate)) || simpleDateFormatDevice.parse(date).equals(simpleDateFormatDevice.parse(currentDate))) {
                                date = myTasksActivity.getString(R.string.today);
                            }
                        }
                    } catch (java.text.ParseException e) {
                        // If parsing fails, the task keeps its formatted date label instead of
                        // being dropped.
                        e.printStackTrace();
                    }
                    // A bucket is created the first time a label appears, which also fixes that
                    // label's place in the navigation order.
                    if (taskMap.get(date) == null) {
                        ArrayList<Task> taskList = new ArrayList<>();
                        taskMap.put(date, taskList);
                    }
                    taskMap.get(date).add(task);
                }
            }
        }
        // Called for its side effect: the static navigation list is rebuilt every time the map is
        // rebuilt, so positions always index the current keys.
        getDateList(taskMap);
        return taskMap;
    }

    /**
     * Copies the map keys, in insertion order, into the static navigation list. It makes sure the
     * Today label (or the current-shift label for night shifts) is present, adding it at index 0
     * when missing. For example, keys [A, B] become [Today, A, B], while [A, Today] stays as it is
     * and Today sits at index 1.
     */
    private void getDateList(Map<String, ArrayList<Task>> taskMap) throws ParseException {

        MyTasksActivity.finalTaskDateList = new ArrayList<String>(taskMap.keySet());
        if (myTasksActivity.isNightShiftEmp()) {
            if (!MyTasksActivity.finalTaskDateList.contains(myTasksActivity.getString(R.string.current_shift)))
                MyTasksActivity.finalTaskDateList.add(0, myTasksActivity.getString(R.string.current_shift));
        } else {

            if (!MyTasksActivity.finalTaskDateList.contains(myTasksActivity.getString(R.string.today))) {
                MyTasksActivity.finalTaskDateList.add(0, myTasksActivity.getString(R.string.today));
            }
        }
    }

    private List<Date> sortingDateStringList(List<String> dateList) throws ParseException {
        SimpleDateFormat simpleDateFormatDevice = new SimpleDateFormat("MMM dd yyyy");
        List<Date> dates = new ArrayList<Date>();
        for (String str : dateList) {
            try {
                dates.add(simpleDateFormatDevice.parse(str));
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(dates);
        return dates;

    }

    /**
     * Chooses the source list for the active tab and then calls taskLoading. A null searchFor
     * tells taskLoading to read the text already in the search box.
     */
    public void loadTasks(String searchFor) {
        // The employee is stored as JSON in obscured shared preferences. Gson returns null for a
        // null string, so the fetch calls below need an employee to have been stored.
        SharedPreferences sharedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        String employeeText = sharedPrefs.getString("Employee", null);
        employee = (new GsonBuilder()).create().fromJson(employeeText, Employee.class);

        TaskListFragment taskConcatListFragment = (TaskListFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_list_fragment);
        // The day navigation bar shows for the Current tab in list mode only while the list
        // fragment's detail container is hidden; any other tab in list mode hides it.
        if (TasksTabsListener.getSelectedTabPosition() == 0 && (myTasksActivity.prefs.getString("toggle", "").equals("list"))) {
            if (taskDateWiseNavigationLayout != null && (taskConcatListFragment != null && taskConcatListFragment.taskDetailContainer.getVisibility() == View.GONE)) {
                taskDateWiseNavigationLayout.setVisibility(View.VISIBLE);
            } else {
                if (taskDateWiseNavigationLayout != null) {
                    taskDateWiseNavigationLayout.setVisibility(View.GONE);
                }
            }
        } else if (TasksTabsListener.getSelectedTabPosition() > 0 && (myTasksActivity.prefs.getString("toggle", "").equals("list"))) {
            if (taskDateWiseNavigationLayout != null) {
                taskDateWiseNavigationLayout.setVisibility(View.GONE);
            }
        }
        ExceptionUtil.hideErrorInfo(myTasksActivity);
        // This local shadows the field. When the listener reports -1, the saved preference is used
        // instead.
        int selectedTab = TasksTabsListener.getSelectedTabPosition();
        if (selectedTab == -1) {
            selectedTab = myTasksActivity.prefs.getInt("selectedTaskTab", -1);
        }
        System.out.println("loadtasks selectedTab - " + selectedTab);
        fullTaskArrayList = new ArrayList<>();
        List<Task> todaysTaskList = new ArrayList<Task>();

        if (selectedTab == 0) {
            // Task list 0 feeds both the Current and Closed tabs; list 1 is the Outstanding list.
            List<Task> taskList = DelegateTaskAPI.getInstance().getTaskList(0, employee.getResourceId());
            if (taskList != null) {
                try {
                    // Rebuilds the date map and the navigation list. The ParseException caught
                    // here is android.net.ParseException, an unchecked type.
                    MyTasksActivity.dateWiseTaskMap = getDateWiseTaskMap(taskList);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat simpleDateFormatDevice = new SimpleDateFormat("MMM dd yyyy");
                SimpleDateFormat dateFormatDevice2 = new SimpleDateFormat("MMM dd");

                String currentDate = simpleDateFormatDevice.format(new Date());

                String taskTitleDateString = null;
                Log.printLog(this, "myTasksActivity.selectedPositionForCurrentTask - " + MyTasksActivity.selectedPositionForCurrentTask);

                // -1 means no date has been chosen yet. The position becomes the index of the Today
                // or current-shift label in the key list.
                if (MyTasksActivity.selectedPositionForCurrentTask == -1) {
                    taskTitleDateString = myTasksActivity.getString(myTasksActivity.isNightShiftEmp() ? R.string.current_shift : R.string.today);
                    MyTasksActivity.selectedPositionForCurrentTask = MyTasksActivity.finalTaskDateList.indexOf(taskTitleDateString);
                } else {

                    // The navigation list can shrink between loads, for example after a refresh. A
                    // stored position of 3 with only two labels goes back to 0.
                    if (MyTasksActivity.selectedPositionForCurrentTask >= MyTasksActivity.finalTaskDateList.size()) {
                        MyTasksActivity.selectedPositionForCurrentTask = 0;
                    }
                    taskTitleDateString = MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask);
                }
                // The Today or current-shift label that getDateList inserted has no bucket, so
                // this lookup can give null. taskLoading then shows an empty list.
                fullTaskArrayList = MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask));

                if (myTasksActivity.prefs.getString("toggle", "").equals("list")) {
                    if (taskDateLabel != null) {
                        // The label reads like "Today (3)". Only Today and the current shift can
                        // lack a bucket, so only they are checked for null and shown as (0); any
                        // other label came from a map key and always has a list.
                        if ((taskTitleDateString != null && taskTitleDateString.equals(myTasksActivity.getString(R.string.today))) || (taskTitleDateString != null && taskTitleDateString.equals(myTasksActivity.getString(R.string.current_shift)))) {

                            if (MyTasksActivity.dateWiseTaskMap != null && MyTasksActivity.finalTaskDateList != null && MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask) != null && MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask)) != null) {

                                taskDateLabel.setText(taskTitleDateString + " (" + MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask)).size() + ")");

                            } else {

                                taskDateLabel.setText(taskTitleDateString + " (" + 0 + ")");

                            }
                        } else {

                            taskDateLabel.setText(taskTitleDateString + " (" + MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask)).size() + ")");
                        }
                    }

                    // Arrow visibility follows the same limits as the click handlers: no right
                    // arrow on the last label and no left arrow on the first.
                    if (MyTasksActivity.selectedPositionForCurrentTask >= MyTasksActivity.finalTaskDateList.size() - 1) {
                        if (taskRightImage != null) {
                            taskRightImage.setVisibility(View.GONE);
                        }

                    } else {
                        if (taskRightImage != null) {
                            taskRightImage.setVisibility(View.VISIBLE);
                        }

                    }

                    if (MyTasksActivity.selectedPositionForCurrentTask <= 0) {

                        if (taskLeftImage != null) {
                            taskLeftImage.setVisibility(View.GONE);

                        }
                    } else {
                        if (taskLeftImage != null) {
                            taskLeftImage.setVisibility(View.VISIBLE);
                        }

                    }

                }
                Log.printLog(this, "MyTasksActivity.dateWiseTaskMap - " + MyTasksActivity.dateWiseTaskMap);
                Log.printLog(this, "MyTasksActivity.taskTitleDateString - " + taskTitleDateString);
                Log.printLog(this, "fullTaskArrayList - " + fullTaskArrayList);
            }
        } else if (selectedTab == 1) {
            // The Closed tab filters the same list 0 down to active COM or INC tasks.
            fullTaskArrayList = getTodayClosedTaskList(DelegateTaskAPI.getInstance().getTaskList(0, employee.getResourceId()));
        } else if (selectedTab == 2) {
            // The Outstanding tab uses list 1 as it is; a null result leaves fullTaskArrayList
            // null and the list empty.
            fullTaskArrayList = DelegateTaskAPI.getInstance().getTaskList(1, employee.getResourceId());
        }
        taskLoading(searchFor);
    }

    /**
     * Like loadTasks, but for tab 0 it does not fetch or regroup tasks. It reuses the static date
     * map and navigation list from the last loadTasks, so it must come after at least one
     * loadTasks call.
     */
    public void loadTasksInDateLayout(String searchFor) {
        SharedPreferences sharedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        String employeeText = sharedPrefs.getString("Employee", null);
        employee = (new GsonBuilder()).create().fromJson(employeeText, Employee.class);

        TaskListFragment taskConcatListFragment = (TaskListFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_list_fragment);
        if (TasksTabsListener.getSelectedTabPosition() == 0 && (myTasksActivity.prefs.getString("toggle", "").equals("list"))) {
            if (taskDateWiseNavigationLayout != null && (taskConcatListFragment != null && taskConcatListFragment.taskDetailContainer.getVisibility() == View.GONE)) {
                taskDateWiseNavigationLayout.setVisibility(View.VISIBLE);
            } else {
                if (taskDateWiseNavigationLayout != null) {
                    taskDateWiseNavigationLayout.setVisibility(View.GONE);
                }
            }
        } else if (TasksTabsListener.getSelectedTabPosition() > 0 && (myTasksActivity.prefs.getString("toggle", "").equals("list"))) {
            if (taskDateWiseNavigationLayout != null) {
                taskDateWiseNavigationLayout.setVisibility(View.GONE);
            }
        }
        ExceptionUtil.hideErrorInfo(myTasksActivity);
        int selectedTab = TasksTabsListener.getSelectedTabPosition();
        if (selectedTab == -1) {
            selectedTab = myTasksActivity.prefs.getInt("selectedTaskTab", -1);
        }
        System.out.println("loadtasks selectedTab - " + selectedTab);
        fullTaskArrayList = new ArrayList<>();
        List<Task> todaysTaskList = new ArrayList<Task>();

        // Only tab 0 gets a source list here; for the other tabs, the empty list created above is
        // passed on.
        if (selectedTab == 0) {
            SimpleDateFormat simpleDateFormatDevice = new SimpleDateFormat("MMM dd yyyy");
            SimpleDateFormat dateFormatDevice2 = new SimpleDateFormat("MMM dd");

            String currentDate = simpleDateFormatDevice.format(new Date());

            String taskTitleDateString = null;
            Log.printLog(this, "myTasksActivity.selectedPositionForCurrentTask - " + MyTasksActivity.selectedPositionForCurrentTask);

            if (MyTasksActivity.selectedPositionForCurrentTask == -1) {
                taskTitleDateString = myTasksActivity.getString(myTasksActivity.isNightShiftEmp() ? R.string.current_shift : R.string.today);
                MyTasksActivity.selectedPositionForCurrentTask = MyTasksActivity.finalTaskDateList.indexOf(taskTitleDateString);
            } else {

                if (MyTasksActivity.selectedPositionForCurrentTask >= MyTasksActivity.finalTaskDateList.size()) {
                    MyTasksActivity.selectedPositionForCurrentTask = 0;
                }
                taskTitleDateString = MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask);
            }
            fullTaskArrayList = MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask));

            // Unlike loadTasks, this branch uses taskDateLabel and both arrows without null
            // checks, so the list-mode layout must provide them.
            if (myTasksActivity.prefs.getString("toggle", "").equals("list")) {

                if ((taskTitleDateString != null && taskTitleDateString.equals(myTasksActivity.getString(R.string.today))) || (taskTitleDateString != null && taskTitleDateString.equals(myTasksActivity.getString(R.string.current_shift)))) {

                    if (MyTasksActivity.dateWiseTaskMap != null && MyTasksActivity.finalTaskDateList != null && MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask) != null && MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask)) != null) {

                        taskDateLabel.setText(taskTitleDateString + " (" + MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask)).size() + ")");

                    } else {

                        taskDateLabel.setText(taskTitleDateString + " (" + 0 + ")");

                    }
                } else {

                    taskDateLabel.setText(taskTitleDateString + " (" + MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask)).size() + ")");
                }

                if (MyTasksActivity.selectedPositionForCurrentTask >= MyTasksActivity.finalTaskDateList.size() - 1) {
                    taskRightImage.setVisibility(View.GONE);
                } else {
                    taskRightImage.setVisibility(View.VISIBLE);
                }
                if (MyTasksActivity.selectedPositionForCurrentTask <= 0) {
                    taskLeftImage.setVisibility(View.GONE);
                } else {
                    taskLeftImage.setVisibility(View.VISIBLE);
                }
            }
        }
        // Uses the display-only variant, which does not recount tabs or show empty-state messages.
        taskLoadingInDateLayout(searchFor);
    }

    /**
     * Filters, sorts and shows fullTaskArrayList the same way as taskLoading, but leaves the tab
     * counts and error messages as they are.
     */
    public void taskLoadingInDateLayout(String searchFor) {
        Log.printLog(this, "taskLoading :: fullTaskArrayList - " + fullTaskArrayList);

        ExceptionUtil.hideErrorInfo(myTasksActivity);
        if (menu != null) {
            // Id 2 is the search item that createOptionsMenu adds. When the caller passes null,
            // the text already in the box is used, so a reload keeps the active filter. Empty text
            // gives "", and every task whose fields are all non-null strings matches, since
            // contains("") is true.
            MenuItem itemSearch = menu.findItem(2);
            if (itemSearch != null && searchFor == null && menu != null) {
                SearchView searchView = (SearchView) itemSearch.getActionView();
                AutoCompleteTextView searchEditText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
                if (searchEditText.getText() != null) {
                    searchFor = searchEditText.getText().toString();
                } else {
                    searchFor = null;
                }
            }
        }

        List<Task> displayedTasks = new ArrayList<Task>();
        // Case-insensitive substring match on external reference, title, task type, the first
        // address's city or customer reference. For example, the query "PUMP" matches the title
        // "Pump repair".
        if (searchFor != null && fullTaskArrayList != null) {
            for (Task task : fullTaskArrayList) {
                if ((task.getExternalTaskReference() != null && task.getExternalTaskReference().toLowerCase().contains(searchFor.toLowerCase())) || (task.getTitle() != null && task.getTitle().toLowerCase().contains(searchFor.toLowerCase())) || (task.getTaskType() != null && task.getTaskType().toLowerCase().contains(searchFor.toLowerCase())) || (task.getAddresses() != null && task.getAddresses()[0] != null && task.getAddresses()[0].getCity() != null && task.getAddresses()[0].getCity().toLowerCase().contains(searchFor.toLowerCase())) || (task.getCustomerReference() != null && task.getCustomerReference().toLowerCase().contains(searchFor.toLowerCase()))) {
                    displayedTasks.add(task);
                }
            }
        } else if (fullTaskArrayList != null) {
            // With no search, displayedTasks is the same list object as fullTaskArrayList, so the
            // sort below reorders that list in place.
            displayedTasks = fullTaskArrayList;
        }

        // The distance comparator reads this static location, so it must be set before sorting.
        Task.setCurrentLocation(myTasksActivity.gpsTracker.getLatitude(), myTasksActivity.gpsTracker.getLongitude());

        // A value of 1 sorts by distance and 2 by importance; any other value keeps the source
        // order.
        switch (MyTasksActivity.selectedSortBy) {
            case 1:
                Collections.sort(displayedTasks, Task.getDistanceComparator());
                break;
            case 2:
                Collections.sort(displayedTasks, Task.getImportanceComparator());
                break;
        }
        TaskListFragment taskListFragment = (TaskListFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_list_fragment);
        // The static list is set before the fragment checks, so it holds the shown tasks even when
        // a return below happens.
        TaskListFragment.currentTaskList = displayedTasks;
        // List mode in portrait, or any mode other than map in landscape, goes to the list
        // fragment. Map mode hides the info panel and draws markers, which needs this handler to
        // be a MyTasksLandscapeViewHandler for the cast.
        if (myTasksActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (myTasksActivity.prefs.getString("toggle", "").equals("list")) {
                if (taskListFragment == null) {
                    // Returning here also skips the showProgress(false) call at the end.
                    return;
                }
                taskListFragment.loadAllTasks(displayedTasks, searchFor);

            } else {
                TaskInfoFragment taskInfoFragment = ((TaskInfoFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_info_fragment));
                if (taskInfoFragment == null || taskInfoFragment.getView() == null) {
                    return;
                }
                taskInfoFragment.getView().setVisibility(View.GONE);
                ((MyTasksLandscapeViewHandler) this).loadTaskMap(myTasksActivity, displayedTasks);

            }

        } else {
            if (myTasksActivity.prefs.getString("toggle", "").equals("map")) {
                TaskInfoFragment taskInfoFragment = ((TaskInfoFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_info_fragment));
                if (taskInfoFragment == null || taskInfoFragment.getView() == null) {
                    return;
                }
                taskInfoFragment.getView().setVisibility(View.GONE);
                ((MyTasksLandscapeViewHandler) this).loadTaskMap(myTasksActivity, displayedTasks);
            } else {
                if (taskListFragment == null) {
                    return;
                }
                taskListFragment.loadAllTasks(displayedTasks, searchFor);
            }
        }
        // Runs only when tasks were handed to a fragment or the map.
        showProgress(false);
    }

    /**
     * Shows the filtered and sorted list, then fetches lists 0 and 1 again to recount every tab
     * and to choose an empty-state message.
     */
    public void taskLoading(String searchFor) {
        Log.printLog(this, "taskLoading :: fullTaskArrayList - " + fullTaskArrayList);

        ExceptionUtil.hideErrorInfo(myTasksActivity);
        if (menu != null) {
            MenuItem itemSearch = menu.findItem(2);
            if (itemSearch != null && searchFor == null && menu != null) {
                SearchView searchView = (SearchView) itemSearch.getActionView();
                AutoCompleteTextView searchEditText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
                if (searchEditText.getText() != null) {
                    searchFor = searchEditText.getText().toString();
                } else {
                    searchFor = null;
                }
            }
        }

        List<Task> displayedTasks = new ArrayList<Task>();
        if (searchFor != null && fullTaskArrayList != null) {
            for (Task task : fullTaskArrayList) {
                if ((task.getExternalTaskReference() != null && task.getExternalTaskReference().toLowerCase().contains(searchFor.toLowerCase())) || (task.getTitle() != null && task.getTitle().toLowerCase().contains(searchFor.toLowerCase())) || (task.getTaskType() != null && task.getTaskType().toLowerCase().contains(searchFor.toLowerCase())) || (task.getAddresses() != null && task.getAddresses()[0] != null && task.getAddresses()[0].getCity() != null && task.getAddresses()[0].getCity().toLowerCase().contains(searchFor.toLowerCase())) || (task.getCustomerReference() != null && task.getCustomerReference().toLowerCase().contains(searchFor.toLowerCase()))) {
                    displayedTasks.add(task);
                }
            }
        } else if (fullTaskArrayList != null) {
            displayedTasks = fullTaskArrayList;
        }

        Task.setCurrentLocation(myTasksActivity.gpsTracker.getLatitude(), myTasksActivity.gpsTracker.getLongitude());

        switch (MyTasksActivity.selectedSortBy) {
            case 1:
                Collections.sort(displayedTasks, Task.getDistanceComparator());
                break;
            case 2:
                Collections.sort(displayedTasks, Task.getImportanceComparator());
                break;
        }
        TaskListFragment taskListFragment = (TaskListFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_list_fragment);
        TaskListFragment.currentTaskList = displayedTasks;
        if (myTasksActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (myTasksActivity.prefs.getString("toggle", "").equals("list")) {
                if (taskListFragment == null) {
                    return;
                }
                taskListFragment.loadAllTasks(displayedTasks, searchFor);

            } else {
                TaskInfoFragment taskInfoFragment = ((TaskInfoFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_info_fragment));
                if (taskInfoFragment == null || taskInfoFragment.getView() == null) {
                    return;
                }
                taskInfoFragment.getView().setVisibility(View.GONE);
                ((MyTasksLandscapeViewHandler) this).loadTaskMap(myTasksActivity, displayedTasks);

            }

        } else {
            if (myTasksActivity.prefs.getString("toggle", "").equals("map")) {
                TaskInfoFragment taskInfoFragment = ((TaskInfoFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_info_fragment));
                if (taskInfoFragment == null || taskInfoFragment.getView() == null) {
                    return;
                }
                taskInfoFragment.getView().setVisibility(View.GONE);
                ((MyTasksLandscapeViewHandler) this).loadTaskMap(myTasksActivity, displayedTasks);
            } else {
                if (taskListFragment == null) {
                    return;
                }
                taskListFragment.loadAllTasks(displayedTasks, searchFor);
            }
        }

        // Read again from the listener. Unlike loadTasks there is no fallback to the saved
        // preference, so -1 matches no tab-specific message below.
        int selectedTab = TasksTabsListener.getSelectedTabPosition();

        // Cleared first so that repeated loads do not add to earlier counts.
        currentTabTaskList.clear();
        outstandingTabTaskList.clear();
        closedTabTaskList.clear();

        List<Task> currentTaskList = DelegateTaskAPI.getInstance().getTaskList(0, employee.getResourceId());
        List<Task> outstandingTaskList = DelegateTaskAPI.getInstance().getTaskList(1, employee.getResourceId());
        // This field gets a copy of the fetched list's tasks.
        if (outstandingTaskList != null) {
            outstandingTabTaskList.addAll(outstandingTaskList);
        }
        String errMsgTemp = null;
        boolean tabAtZeroHasTasks = false;
        // Splits list 0 by status alone: COM and INC count as Closed, and everything else counts
        // as Current. Unlike getTodayClosedTaskList, the active flag is not checked.
        if (currentTaskList != null && currentTaskList.size() > 0) {
            // This is done so that only active tasks comes into Current Tasks
            // tab.
            for (Task task : currentTaskList) {
                if (task.getTaskStatus().equalsIgnoreCase("COM") || task.getTaskStatus().equalsIgnoreCase("INC")) {
                    closedTabTaskList.add(task);

                } else {
                    tabAtZeroHasTasks = true;
                    currentTabTaskList.add(task);

                }
            }
        }
        // The first test groups as (empty and search not blank) or (empty and tab 1), which gives
        // RESULTS_NOT_FOUND. Otherwise, tab 0 with no open tasks and an empty, non-null
        // outstanding list gives the contact-dispatcher key. For example, tab 0 with two COM tasks
        // and no outstanding tasks shows NOTASK_CONTACT_DISPATCHER.
        if ((displayedTasks == null || displayedTasks.size() <= 0) && (searchFor != null && searchFor.trim().length() > 0) || ((displayedTasks == null || displayedTasks.size() <= 0) && selectedTab == 1)) {
            errMsgTemp = "RESULTS_NOT_FOUND";
        } else if (selectedTab == 0 && !(tabAtZeroHasTasks) && outstandingTaskList != null && outstandingTaskList.size() <= 0) {
            if (myTasksActivity.isNightShiftEmp()) {
                errMsgTemp = "NOTASKFORCURRENTSHIFT_CONTACT_DISPATCHER";
            } else {
                errMsgTemp = "NOTASK_CONTACT_DISPATCHER";
            }
        } else if (selectedTab == 2 && !(tabAtZeroHasTasks) && (outstandingTaskList != null && outstandingTaskList.size() <= 0)) {
            // Tab 2 shows its own key only when there are no open current tasks and the
            // outstanding list is empty; a null outstanding list shows no message.
            errMsgTemp = "NOTASK_OUTSTANDING";
        }
        if (errMsgTemp != null && errMsgTemp.length() > 0) {
            // The hideErrorInfo call at the top clears any earlier message, so only this run's key
            // stays on screen.
            ExceptionUtil.showErrorInfo(myTasksActivity, errMsgTemp);
        }
        if (tabLayout.getTabCount() == 3) {
            tabLayout.getTabAt(0).setText(myTasksActivity.getString(R.string.current) + "(" + currentTabTaskList.size() + ")");
            tabLayout.getTabAt(1).setText(myTasksActivity.getString(R.string.closed) + "(" + closedTabTaskList.size() + ")");
            // The Outstanding label has a space before the count here, for example "Outstanding
            // (2)".
            tabLayout.getTabAt(2).setText(myTasksActivity.getString(R.string.outstandingTasks) + " (" + outstandingTabTaskList.size() + ")");
        }
        showProgress(false);
    }

    public abstract void taskProgressionUpdateUI();

    /**
     * cancel(true) lets the running load thread be interrupted; when no load exists, nothing
     * happens.
     */
    public void cancelAllTasks() {
        if (myTasksActivity.allTasksAsync != null)
            // Cancel the running task loading
            myTasksActivity.allTasksAsync.cancel(true);
    }

    /**
     * INVISIBLE rather than GONE keeps the space the progress view takes in the layout, so the
     * views around it do not shift.
     */
    public void showProgress(boolean show) {
        if (mProgressFormView != null) {
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * sErrorKey is an error key that ExceptionUtil turns into the on-screen message.
     */
    public void postActivity(String sErrorKey) {
        ExceptionUtil.showErrorInfo(myTasksActivity, sErrorKey);
    }

    /**
     * When no task detail is open, it builds the map/list toggle, the search item (id 2) and
     * Refresh (id 1). When detail is open, it shows a back arrow and clears the search instead. It
     * always returns true so the menu is displayed.
     */
    boolean createOptionsMenu(Menu menu) {

        if (tasksDetailContainer == null || tasksDetailContainer.getVisibility() == View.GONE) {
            actionBar.setHomeAsUpIndicator(R.drawable.menu);
            // The toggle is offered only when Play services are available. Its title is the mode
            // it switches to: with the list shown it reads "map".
            if (TechAppContextProvider.isGooglePlayServicesAvailable()) {
                if (MyTasksActivity.isListShown) {
                    MyTasksActivity.toggleMenu = menu.add("map").setIcon(R.drawable.ic_map_toggle);
                } else {
                    MyTasksActivity.toggleMenu = menu.add("list").setIcon(R.drawable.list_view);
                }
                MyTasksActivity.toggleMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MyTasksActivity.toggleMenu.setOnMenuItemClickListener(myTasksActivity);
            }
            Context themeContext = myTasksActivity.getSupportActionBar().getThemedContext();
            searchView = new SearchView(themeContext);
            // The search box text is set to black, for both hint and entry, so it can be read on
            // the themed action bar.
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
            autoCompleteTextView.setHintTextColor(myTasksActivity.getResources().getColor(android.R.color.black));
            autoCompleteTextView.setTextColor(myTasksActivity.getResources().getColor(android.R.color.black));

            // Id 2 is how the load methods, hideSoftKeyboard and the expand listener find this
            // item.
            MenuItem item = menu.add(Menu.NONE, 2, 1, "Search").setIcon(R.drawable.ic_search_inverse).setActionView(searchView);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            MenuItem itemSearch = menu.findItem(2);
            // Restores a search kept from before: it expands the item, puts the text back and
            // reloads with that filter.
            if (!searchValue.equalsIgnoreCase("")) {
                itemSearch.expandActionView();
                autoCompleteTextView.setText(searchValue);
                if (searchValue.length() > 0) {
                    loadTasks(searchValue);
                } else {
                    loadTasks(null);
                }
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {

                    InputMethodManager mgr = (InputMethodManager) myTasksActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing is ignored while the detail panel is visible. Otherwise every
                    // keystroke stores the text and reloads, and empty text reloads without a
                    // filter.
                    if (tasksDetailContainer == null || tasksDetailContainer.getVisibility() != View.VISIBLE) {
                        searchValue = newText;
                        if (newText.length() > 0) {
                            loadTasks(newText);
                        } else {
                            loadTasks(null);
                        }
                    }
                    return true;
                }
            });
            // Expand and collapse of the search item go to this handler's two callbacks below.
            MenuItemCompat.setOnActionExpandListener(menu.findItem(2), this);
            menu.add(Menu.NONE, 1, 2, "Refresh").setIcon(R.drawable.ic_refresh_inverse).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Stored last; taskLoading and hideSoftKeyboard use this reference to reach the search
            // item.
            this.menu = menu;
        } else {
            // With detail open, the search text is dropped and the listener removed, so leftover
            // text changes do not reload the list behind the detail.
            actionBar.setHomeAsUpIndicator(R.drawable.back);
            searchValue = "";
            if (searchView != null) {
                searchView.setOnQueryTextListener(null);
            }
        }
        return true;
    }

    /**
     * Delegates the full refresh to the activity.
     */
    public void refreshTasks() {
        myTasksActivity.refreshAllTasks();
    }

    /**
     * Uses the application context for the input service. Whenever menu is set, it expects the
     * search item with id 2 to be present.
     */
    public void hideSoftKeyboard() {

        Context context = TechAppContextProvider.getContext();
        if (menu != null) {
            MenuItem itemSearch = menu.findItem(2);
            SearchView searchView = (SearchView) itemSearch.getActionView();
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

    }

    /**
     * Returns the fragment's answer to the close request, or true when there is no list fragment.
     */
    public boolean closePortraitTaskDetail() {
        TaskListFragment concatTaskFrag = (TaskListFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_list_fragment);
        if (concatTaskFrag != null) {
            return concatTaskFrag.closeTaskDetail();
        } else {
            return true;
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        TaskInfoFragment mapInfoFragment = ((TaskInfoFragment) myTasksActivity.getSupportFragmentManager().findFragmentById(R.id.task_info_fragment));
        System.out.println("mytaskactivity - mapInfoFragment - " + mapInfoFragment);
        if (mapInfoFragment != null && mapInfoFragment.getView() != null) {
            if (mapInfoFragment.getView().getVisibility() == View.VISIBLE) {
                if (customMapListener != null) {
                    // as action expands - we do not want to keep the last
                    // selected marker colored
                    customMapListener.clearMarkerSelection();
                }
            }
        }
        MenuItem menuItemGPSTrack = menu.findItem(3);
        MenuItem menuItemSort = menu.findItem(1);
        MenuItem menuItemNotification = menu.findItem(4);
        if (menuItemGPSTrack != null)
            menuItemGPSTrack.setVisible(false);
        if (menuItemSort != null)
            menuItemSort.setVisible(false);
        if (menuItemNotification != null)
            menuItemNotification.setVisible(false);

        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        autoCompleteTextView.setText("");
        searchValue = "";
        loadTasks(null);
        MenuItem menuItemGPSTrack = menu.findItem(3);
        MenuItem menuItemSort = menu.findItem(1);
        MenuItem menuItemNotification = menu.findItem(4);
        if (menuItemGPSTrack != null)
            menuItemGPSTrack.setVisible(true);
        if (menuItemSort != null)
            menuItemSort.setVisible(true);
        if (menuItemNotification != null)
            menuItemNotification.setVisible(true);
        return true;
    }

}
