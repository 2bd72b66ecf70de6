/*
 * Drives the field app end to end under Robolectric against a StubServer that is started before
 * and stopped after each test. Each test signs in through TestSupport, opens My Tasks from the
 * main menu, then acts as a user would: tapping or swiping rows, pressing progression buttons,
 * answering dialogs and filling child screens. It checks both what the screens show and what the
 * server recorded, read from its JSON snapshot. Started screens are not launched on their own:
 * each test takes the intent a screen started and builds that activity itself, handing results
 * back by hand where needed. Background work is awaited with TestSupport.waitFor and settle, and
 * openMyTasks keeps the list's controller in tasksController so a test can pause and resume the
 * list later.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvavex.fsm.fieldmaster.activity.AssetMapActivity;
import com.welvavex.fsm.fieldmaster.activity.CloneTaskActivity;
import com.welvavex.fsm.fieldmaster.activity.HistoricalAttchmentsActivity;
import com.welvavex.fsm.fieldmaster.activity.HistoricalWorkHoursActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseWorkHours;
import com.welvavex.fsm.fieldmaster.activity.TaskExtentionActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskHistoryActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskProgressionStatusActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskRejectionReason;
import com.welvavex.fsm.fieldmaster.activity.TaskSiteHistoryActivity;
import com.welvavex.fsm.fieldmaster.adapter.Item;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.ServerTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/**
 * My Tasks and the task screens, from sign-in as tech1 (tasks 5001 "Boiler does not start", FDS,
 * and 5002 "Annual maintenance", DIS, of the seed).
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * Set in startServer and read by the snapshot helpers below, so those helpers only work inside
     * a test.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        TestSupport.stop(server);
    }

    // ---- helpers

    private ActivityController<MyTasksActivity> tasksController;

    /**
     * The plain path: tech1, without coming back to the menu, so no rejection reasons are loaded.
     */
    private MyTasksActivity openMyTasks() {
        return openMyTasks("tech1", false);
    }

    /**
     * Signs in as the user, taps My Tasks on the main menu and waits for the synced list. With
     * backToMenu the user first comes back to the menu once, which fetches the task rejection reasons.
     */
    private MyTasksActivity openMyTasks(String user, boolean backToMenu) {
        // The password is derived from the user name; for example, tech2 signs in with tech2-pass.
        Intent menuIntent = TestSupport.signIn(user, user + "-pass");
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup();
        if (backToMenu) {
            controller.pause().resume();
            Context context = ApplicationContextProvider.getContext();
            // The preferences file is read through ObscuredSharedPreferences, so getString returns
            // the value as the app reads it. Polling stops as soon as the reason list has been
            // stored.
            SharedPreferences reasons = new ObscuredSharedPreferences(context,
                    context.getSharedPreferences("taskRejectionReason", Context.MODE_PRIVATE));
            TestSupport.waitFor(() -> reasons.getString("taskRejectionReasonList", null) != null);
        }
        MainMenuActivity menu = controller.get();
        // The click only records the started intent. The test checks that it targets
        // MyTasksActivity and then builds that activity itself.
        menu.findViewById(R.id.todaysTaskTableRow).performClick();
        Intent next = TestSupport.nextStarted(menu);
        assertEquals(MyTasksActivity.class.getName(), next.getComponent().getClassName());
        tasksController = Robolectric.buildActivity(MyTasksActivity.class, next).setup();
        MyTasksActivity tasks = tasksController.get();
        // Both conditions are needed: rows can appear before the sync finishes, and a sync still
        // running could rewrite the list under later assertions.
        TestSupport.waitFor(() -> rowTitles(tasks).size() > 0 && !ServiceUtils.isTaskSyncRunning);
        return tasks;
    }

    /**
     * Reads only the row views the ListView has laid out, not the adapter's items, so a title
     * counts only once its row is on screen.
     */
    private static List<String> rowTitles(MyTasksActivity tasks) {
        ListView list = tasks.findViewById(R.id.tasklist);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.taskTitle)).getText().toString());
        }
        return titles;
    }

    /** Taps the list row showing the title, as a finger would. */
    private static void tapRow(MyTasksActivity tasks, String title) {
        ListView list = tasks.findViewById(R.id.tasklist);
        // indexOf gives -1 for a title that is not shown, and getChildAt(-1) returns null, so such
        // a title fails on the next line.
        View row = list.getChildAt(rowTitles(tasks).indexOf(title));
        // Row coordinates are relative to the list, which is the view the events are sent to; this
        // point is the row's centre.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart are read as a tap, not as a scroll or
        // long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.waitFor(() -> tasks.findViewById(R.id.task_info_fragment_container).getVisibility() == View.VISIBLE);
    }

    /** Swipes the list row showing the title aside, uncovering its buttons, and returns the row. */
    private static View swipeRow(MyTasksActivity tasks, String title) {
        ListView list = tasks.findViewById(R.id.tasklist);
        View row = list.getChildAt(rowTitles(tasks).indexOf(title));
        // The touch starts 20% in from the row's left edge. Six moves each add 10% of the width,
        // so the last move lands at 80%, and the up event at x plus 60% of the width is also at
        // 80%.
        float x = row.getLeft() + row.getWidth() * 0.2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * step, MotionEvent.ACTION_MOVE, x + step * row.getWidth() * 0.1f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x + row.getWidth() * 0.6f, y, 0));
        // An always-true condition gives queued work one chance to run before the caller uses the
        // row's buttons.
        TestSupport.waitFor(() -> true);
        return row;
    }

    private static View detail(MyTasksActivity tasks) {
        return tasks.findViewById(R.id.task_info_fragment_container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the button of the latest dialog that reads the text. */
    private static void answer(String text) {
        // Buttons are checked in positive, negative, neutral order, and the first exact text match
        // is clicked; a button that is missing comes back as null and is skipped.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().toString().equals(text)) {
                button.performClick();
                TestSupport.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Lets background syncs end and the progression buttons come back (they rest for 3 s). */
    private static void settle() {
        // Both steps are needed: waiting only for the sync would return before the buttons are
        // re-enabled, and idling alone could end while a sync still runs.
        TestSupport.waitFor(() -> !ServiceUtils.isTaskSyncRunning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static String shownMessage() {
        TestSupport.waitFor(() -> true);
        // The latest alert dialog can be one shown earlier in the test, so callers read this right
        // after the action that should show a new one.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private JsonObject lastProgression() {
        // The last element is the progression the server received most recently; with none sent,
        // get(-1) throws.
        JsonArray sent = server.snapshot().getAsJsonArray("taskProgressions");
        return sent.get(sent.size() - 1).getAsJsonObject();
    }

    /** Opens the task options (attachment icon) and taps the one titled so. */
    private static void option(MyTasksActivity tasks, int title) {
        // The options grid appears in an alert dialog. Items are matched by the localized title of
        // the string resource, then clicked by position, with the position also passed as the id.
        detail(tasks).findViewById(R.id.task_Attachment).performClick();
        TestSupport.waitFor(() -> true);
        GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.taskOptionsGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Item) grid.getAdapter().getItem(i)).getTitle().equals(tasks.getString(title))) {
                grid.performItemClick(null, i, i);
                TestSupport.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no option " + tasks.getString(title));
    }

    /** Waits for the screen to hand a file to a viewer, passing over other started screens. */
    private static Intent openedView(Activity screen) {
        // A one-element array lets the lambda store its find. Each poll takes one started intent
        // off the queue, so screens started before the viewer are dropped.
        Intent[] opened = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                opened[0] = next;
            }
            return opened[0] != null;
        });
        return opened[0];
    }

    /** Taps the time field and sets the time in its picker. */
    private static void pickTime(View field, int hour, int minute) {
        field.performClick();
        // After the click, the latest dialog is the time picker. Setting the time and pressing its
        // positive button commits it as a user's OK would.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
    }

    /** Taps the date field and sets the day in its picker. */
    private static void pickDate(View field, Calendar day) {
        field.performClick();
        TestSupport.waitFor(() -> true);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH counts from 0, as the date picker does, so the month passes through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
    }

    private JsonObject serverTask(long taskId) {
        // Takes a fresh snapshot on each call, so waitFor conditions built on it see the server's
        // later changes. It returns null when no task has the id, and serverStatus then throws.
        for (JsonElement t : server.snapshot().getAsJsonArray("tasks")) {
            if (t.getAsJsonObject().get("taskId").getAsLong() == taskId) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    private String serverStatus(long taskId) {
        return serverTask(taskId).get("taskStatus").getAsString();
    }

    // ---- tests

    @Test
    public void myTasksListsTheServersTasksAndShowsOne() {
        MyTasksActivity tasks = openMyTasks();
        // The order is checked, not just membership: 5001 comes before 5002.
        assertEquals(List.of("Boiler does not start", "Annual maintenance"), rowTitles(tasks));
        tapRow(tasks, "Annual maintenance");
        assertEquals("Annual maintenance", text(detail(tasks), R.id.taskTitle));
        assertEquals("EXT-5002", text(detail(tasks), R.id.taskReference));
    }

    /** tech2's task 5003 has a position and the next one, 5005, none: its address opens no map, not even 5003's. */
    @Test
    public void aTaskAddressOpensTheMapOnlyForATaskWithAPosition() {
        MyTasksActivity tasks = openMyTasks("tech2", false);
        tapRow(tasks, "Replace distribution board");
        // Whatever tapping the row started is taken off the queue, so the next check sees only
        // what the address click starts.
        shadowOf(tasks).getNextStartedActivity();
        detail(tasks).findViewById(R.id.map_info_address_view).performClick();
        Intent map = TestSupport.nextStarted(tasks);
        assertEquals(AssetMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(5003, ((Task) map.getParcelableExtra("task")).getTaskId());

        // The right arrow moves the detail to the next task. The wait ends once its title is
        // showing.
        detail(tasks).findViewById(R.id.rightArrowImage).performClick();
        TestSupport.waitFor(() -> text(detail(tasks), R.id.taskTitle).equals("Socket circuit check"));
        detail(tasks).findViewById(R.id.map_info_address_view).performClick();
        TestSupport.waitFor(() -> true);
        // The earlier intents were already taken, so null means this second address click started
        // nothing.
        assertNull(shadowOf(tasks).getNextStartedActivity());
    }

    @Test
    public void acceptOnRouteOnSiteReachTheServer() {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Boiler does not start");
        // The same button is pressed three times; its action changes with the task's status, and
        // each press is awaited on the server before settle lets the button come back.
        Button next = detail(tasks).findViewById(R.id.taskProgressbutton);
        next.performClick();
        TestSupport.waitFor(() -> "DIS".equals(serverStatus(5001)));
        settle();
        next.performClick();
        answer(tasks.getString(R.string.later)); // no work shift started today
        TestSupport.waitFor(() -> "ONR".equals(serverStatus(5001)));
        settle();
        next.performClick();
        TestSupport.waitFor(() -> "INP".equals(serverStatus(5001)));
    }

    @Test
    public void aRefusedProgressionShowsTheServersReason() throws Exception {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Boiler does not start");
        // Meanwhile the task was closed from elsewhere, so the server refuses this accept.
        TaskProgression elsewhere = new TaskProgression();
        elsewhere.setTaskId(5001);
        elsewhere.setMethod("closeTaskComplete");
        // The direct call must be accepted; otherwise the refusal checked below could have another
        // cause.
        assertTrue(new ServerTaskAPI().sendTaskProgression(elsewhere));
        detail(tasks).findViewById(R.id.taskProgressbutton).performClick();
        // Reads the app's local record of 5001's progressions. get(0) is the accept just sent, and
        // an error on it marks the server's refusal.
        TestSupport.waitFor(() -> DelegateTaskAPI.getInstance().getTaskProgressionForTaskId(5001).get(0).getError() != null);
        settle();
        detail(tasks).findViewById(R.id.taskProgressionStatusImage).performClick();
        TaskProgressionStatusActivity status = Robolectric.buildActivity(TaskProgressionStatusActivity.class,
                TestSupport.nextStarted(tasks)).setup().get();
        // A visible retry button marks the progression that failed.
        assertEquals(View.VISIBLE, status.findViewById(R.id.taskProgressionRetryButton).getVisibility());
        ExpandableListView groups = status.findViewById(R.id.taskProgressionStatusList);
        // After expanding, child 0 is the group header and child 1 the first progression row,
        // which holds the unsynced icon.
        groups.expandGroup(0);
        TestSupport.waitFor(() -> groups.getChildCount() > 1);
        groups.getChildAt(1).findViewById(R.id.taskProgressionUnSyncImage).performClick();
        // The message must be exactly that fixed string resource, read through the status screen's
        // resources.
        assertEquals(status.getString(R.string.TRMB_JOBMGT_00207), shownMessage());
    }

    @Test
    public void rejectingWithAReasonReachesTheServer() {
        // With the reasons loaded, the reject button leads to the reason screen;
        // rejectingWithoutReasonsAsksYesOrNo covers the case without them.
        MyTasksActivity tasks = openMyTasks("tech1", true);
        tapRow(tasks, "Boiler does not start");
        detail(tasks).findViewById(R.id.taskProgressbutton1).performClick();
        Intent reasonIntent = TestSupport.nextStarted(tasks);
        TaskRejectionReason reason = Robolectric.buildActivity(TaskRejectionReason.class, reasonIntent).setup().get();
        Spinner reasons = reason.findViewById(R.id.taskRejectionReasonsSpinner);
        reasons.setSelection(2); // "Site not accessible"
        // The done menu item asks for confirmation, answered yes below before the result is read.
        shadowOf(reason).clickMenuItem(TaskRejectionReason.OPTION_DONE);
        answer(reason.getString(R.string.yes));
        // The result is not delivered automatically. The test checks the code the reason screen
        // set, then hands that code and its result intent to the list screen.
        assertEquals(3, shadowOf(reason).getResultCode());
        shadowOf(tasks).receiveResult(reasonIntent, 3, shadowOf(reason).getResultIntent());
        TestSupport.waitFor(() -> "RET".equals(serverStatus(5001)));
        JsonObject sent = lastProgression();
        // The chosen spinner text travels to the server inside metaInfo.taskRejectReason.
        assertEquals("Site not accessible", sent.getAsJsonObject("metaInfo").get("taskRejectReason").getAsString());
        // The rejected task must also leave the list, not just change status on the server.
        TestSupport.waitFor(() -> rowTitles(tasks).equals(List.of("Annual maintenance")));
    }

    @Test
    public void closingCompleteSendsHoursAndNotes() throws Exception {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Annual maintenance");
        detail(tasks).findViewById(R.id.taskProgressbutton1).performClick(); // on site
        answer(tasks.getString(R.string.later));
        TestSupport.waitFor(() -> "INP".equals(serverStatus(5002)));
        settle();
        detail(tasks).findViewById(R.id.taskProgressbutton).performClick(); // close
        TaskCloseActivity close = Robolectric.buildActivity(TaskCloseActivity.class, TestSupport.nextStarted(tasks)).setup().get();
        // Submitting before a status is chosen only shows the select-status message; the close
        // goes no further.
        close.findViewById(R.id.task_close_submit).performClick();
        assertEquals(close.getString(R.string.task_close_select_status), shownMessage());
        ((RadioButton) close.findViewById(R.id.task_close_complete)).setChecked(true);
        ((EditText) close.findViewById(R.id.task_close_notes)).setText("Filter replaced");
        TestSupport.signTask(close); // tech1's configuration asks for a signature and a photo
        TestSupport.takeClosePhoto(close, "Filter");
        close.findViewById(R.id.task_close_submit).performClick();
        answer(close.getString(R.string.ok)); // the hours are to be confirmed first
        TaskCloseWorkHours hours = Robolectric.buildActivity(TaskCloseWorkHours.class, TestSupport.nextStarted(close)).setup().get();
        // 00:00 today is already past, so these hours are accepted;
        // taskHoursStartingInTheFutureAreRefused shows 23:59 refused.
        pickTime(hours.findViewById(R.id.startTimeEditText), 0, 0);
        hours.findViewById(R.id.jobHoursSave).performClick();
        // The second submit below comes only after the hours are on the server.
        TestSupport.waitFor(() -> serverTask(5002).getAsJsonArray("taskHours").size() == 1);
        close.findViewById(R.id.task_close_submit).performClick();
        tasksController.pause().resume(); // back on the list, which is refreshed
        TestSupport.waitFor(() -> "COM".equals(serverStatus(5002)));
        assertEquals("Filter replaced", serverTask(5002).get("closureNotes").getAsString());
        TestSupport.waitFor(() -> rowTitles(tasks).equals(List.of("Boiler does not start")));
    }

    /** Sets "Annual maintenance" on route and returns the intent of its "enter arrival time" screen. */
    private Intent openArrivalTime(MyTasksActivity tasks) {
        tapRow(tasks, "Annual maintenance");
        detail(tasks).findViewById(R.id.taskProgressbutton).performClick(); // on route
        answer(tasks.getString(R.string.later));
        TestSupport.waitFor(() -> "ONR".equals(serverStatus(5002)));
        settle();
        option(tasks, R.string.enter_arrival_time);
        // Returns the intent without building the screen, so each caller controls the activity's
        // setup and, in one test, its recreation.
        return TestSupport.nextStarted(tasks);
    }

    /** Today at this time of day, to the minute, in the phone's zone. */
    private static Calendar todayAt(int hour, int minute) {
        // Calendar.getInstance uses the default time zone, so a test that changes the default
        // first gets times in that zone.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    @Test
    public void arrivalAndRestoreTimesReachTheServerButNoArrivalInThePast() {
        MyTasksActivity tasks = openMyTasks();
        TaskExtentionActivity eta = Robolectric.buildActivity(TaskExtentionActivity.class, openArrivalTime(tasks)).setup().get();
        // 00:00 today is earlier than now except during the first minute of the day, so it is
        // refused; 23:59 is later except during the last minute.
        pickTime(eta.findViewById(R.id.taskExtentionTime), 0, 0);
        eta.findViewById(R.id.taskExtentionButton).performClick();
        assertEquals(eta.getString(R.string.arrival_time_shouldnotpast), shownMessage());
        pickTime(eta.findViewById(R.id.taskExtentionTime), 23, 59);
        eta.findViewById(R.id.taskExtentionButton).performClick();
        Calendar arrival = todayAt(23, 59);
        TestSupport.waitFor(() -> serverTask(5002).has("estimatedArrivalTime"));
        // The server holds epoch milliseconds equal to today at 23:59:00.000 in the phone's zone.
        assertEquals(arrival.getTimeInMillis(), serverTask(5002).get("estimatedArrivalTime").getAsLong());

        option(tasks, R.string.enter_servicerestore_time); // goes to the task service instead
        TaskExtentionActivity restore = Robolectric.buildActivity(TaskExtentionActivity.class, TestSupport.nextStarted(tasks)).setup().get();
        pickTime(restore.findViewById(R.id.taskExtentionTime), 8, 30);
        restore.findViewById(R.id.taskExtentionButton).performClick();
        // The restore time keeps the arrival's day (today), with seconds and milliseconds already
        // zeroed by todayAt, so the expected value is today at 08:30:00.000.
        Calendar restored = (Calendar) arrival.clone();
        restored.set(Calendar.HOUR_OF_DAY, 8);
        restored.set(Calendar.MINUTE, 30);
        TestSupport.waitFor(() -> serverTask(5002).has("serviceRestoreDateTime"));
        assertEquals(restored.getTimeInMillis(), serverTask(5002).get("serviceRestoreDateTime").getAsLong());
    }

    /**
     * An arrival time the server already has is shown as that instant in the phone's zone, here
     * Paris, and its date picker outlives the phone turning.
     */
    @Test
    public void theServersArrivalTimeIsShownInThePhonesZoneAndItsDatePickerOutlivesATurn() throws Exception {
        // The JVM default is saved and restored in finally so later tests keep their zone even if
        // an assertion fails.
        TimeZone phone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            MyTasksActivity tasks = openMyTasks();
            Calendar arrival = todayAt(23, 30);
            // Meanwhile the office sets the arrival for 23:30 Paris time; shifted by the offset it would show tomorrow.
            ServiceHelper.makeServerCall(ServiceHelper.getHostName("json") + "/apps/uiservice/ScheduleManagementService/updateTaskETA",
                    "{\"service\":\"/ScheduleManagementService\",\"method\":\"updateTaskETA\",\"id\":\"1\",\"params\":{\"taskId\":5002,\"estimatedArrivalTime\":"
                    + arrival.getTimeInMillis() + "}}", 5);
            shadowOf(tasks).clickMenuItem(1); // refresh
            // Waits until the sync has ended and the local copy of 5002 has an arrival time,
            // meaning the refresh brought the office's value in.
            TestSupport.waitFor(() -> !ServiceUtils.isTaskSyncRunning && DelegateTaskAPI.getInstance().getTask(5002).getEstimatedArrivalTime() != null);
            ActivityController<TaskExtentionActivity> screen = Robolectric.buildActivity(TaskExtentionActivity.class, openArrivalTime(tasks)).setup();
            TaskExtentionActivity eta = screen.get();
            // Both fields are compared with Android's medium date and time formats of the same
            // instant, so the check holds for any locale.
            assertEquals(android.text.format.DateFormat.getMediumDateFormat(eta).format(arrival.getTime()), text(eta.getWindow().getDecorView(), R.id.taskExtentionDate));
            assertEquals(android.text.format.DateFormat.getTimeFormat(eta).format(arrival.getTime()), text(eta.getWindow().getDecorView(), R.id.taskExtentionTime));
            eta.findViewById(R.id.taskExtentionDate).performClick();
            TestSupport.waitFor(() -> true);
            // No assertion follows: the test passes if recreating the screen while the date picker
            // is open throws nothing.
            screen.recreate(); // the phone turns while the date picker shows
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void aTaskClonedToMeIsCreatedOnTheServerAndListedOnItsChosenDay() {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Boiler does not start");
        option(tasks, R.string.clone_task);
        CloneTaskActivity clone = Robolectric.buildActivity(CloneTaskActivity.class, TestSupport.nextStarted(tasks)).setup().get();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Only the date is picked; the time of day of tomorrow does not matter for it.
        pickDate(clone.findViewById(R.id.taskStartDate), tomorrow); // to be complete by then
        clone.findViewById(R.id.createCloneTaskButton).performClick();
        TestSupport.waitFor(() -> true);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // yes, to me
        // The clone is expected as a sixth task appended at the end, which is why index 5 is read.
        TestSupport.waitFor(() -> server.snapshot().getAsJsonArray("tasks").size() == 6);
        JsonObject created = server.snapshot().getAsJsonArray("tasks").get(5).getAsJsonObject();
        assertEquals("Boiler does not start", created.get("title").getAsString());
        assertEquals(1001, created.get("resourceId").getAsLong());
        // Polls until the latest dialog's message contains the server's new task id.
        TestSupport.waitFor(() -> shownMessage().contains(created.get("taskId").getAsString()));
        answer(clone.getString(R.string.Ok));
        tasks.onBackPressed(); // from the task's detail to the list
        shadowOf(tasks).clickMenuItem(1); // refresh
        // Two day entries are expected once the refresh ends: today's and the clone's day.
        TestSupport.waitFor(() -> !ServiceUtils.isTaskSyncRunning && MyTasksActivity.finalTaskDateList.size() == 2);
        tasks.findViewById(R.id.taskListRightArrowImage).performClick();
        // The day title is the date as "MMM dd yyyy" in the default locale, followed by the number
        // of tasks that day, 1 here.
        assertEquals(new SimpleDateFormat("MMM dd yyyy").format(tomorrow.getTime()) + " (1)", text(tasks.getWindow().getDecorView(), R.id.taskDayTitleTextView));
        TestSupport.waitFor(() -> rowTitles(tasks).equals(List.of("Boiler does not start")));
    }

    @Test
    public void aNewTaskInACountryWithFewerAddressRowsIsCreatedWithItsAddress() {
        MyTasksActivity tasks = openMyTasks();
        shadowOf(tasks).clickMenuItem(4); // new task
        CloneTaskActivity create = Robolectric.buildActivity(CloneTaskActivity.class, TestSupport.nextStarted(tasks)).setup().get();
        ((EditText) create.findViewById(R.id.taskCustomerEditText)).setText("Bäckerei Braun");
        ((EditText) create.findViewById(R.id.hourTimeRemainingEditText)).setText("1");
        Spinner countries = create.findViewById(R.id.taskCountryEditText);
        // Items are matched by their text. There is no break, so a later duplicate would win, and
        // a missing country leaves the selection as it was.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("Germany".equals(countries.getItemAtPosition(i))) {
                countries.setSelection(i);
            }
        }
        // Lets the selection's effects run before the address fields are filled, so the fields set
        // below belong to the chosen country.
        TestSupport.waitFor(() -> true);
        ((EditText) create.findViewById(R.id.address1EditText)).setText("Invalidenstrasse 117");
        ((EditText) create.findViewById(R.id.address2EditText)).setText("10115");
        ((EditText) create.findViewById(R.id.address3EditText)).setText("Berlin");
        create.findViewById(R.id.createCloneTaskButton).performClick();
        // Waits for a dialog that is showing, since the latest one can be an older, dismissed
        // dialog.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // yes, to me
        TestSupport.waitFor(() -> server.snapshot().getAsJsonArray("tasks").size() == 6);
        JsonObject address = server.snapshot().getAsJsonArray("tasks").get(5).getAsJsonObject()
                .getAsJsonArray("addresses").get(0).getAsJsonObject();
        // The expected street is in lower case although it was typed capitalised, and the country
        // arrives as its two-letter code.
        assertEquals("invalidenstrasse 117 10115 Berlin DE", address.get("streetAddress").getAsString() + " "
                + address.get("code").getAsString() + " " + address.get("city").getAsString() + " " + address.get("countryCode").getAsString());
    }

    @Test
    public void siteHistoryListsEarlierTasksAtTheSite() {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Boiler does not start");
        option(tasks, R.string.site_history);
        TaskSiteHistoryActivity history = Robolectric.buildActivity(TaskSiteHistoryActivity.class, TestSupport.nextStarted(tasks)).setup().get();
        ListView list = history.findViewById(R.id.siteHistoryTasklist);
        // The adapter is set once the history has loaded, so its presence is the signal to read
        // the screen.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // The title pairs rows shown with the total, here 1 of 1.
        assertEquals(history.getString(R.string.site_history) + " (1 " + history.getString(R.string.of) + " 1)", history.getTitle().toString());
        assertEquals(0, list.getFooterViewsCount()); // no "Loading…" row once all rows are in
        // getView with no view to reuse builds row 0 straight from the adapter, whether or not it
        // is laid out.
        assertEquals("Boiler pressure low", text(list.getAdapter().getView(0, null, list), R.id.taskTitle));
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSupport.waitFor(() -> true);
        assertEquals(View.VISIBLE, history.findViewById(R.id.site_history_task_info_fragment_container).getVisibility());
        assertEquals("EXT-4870", text(history.findViewById(R.id.site_history_task_info_fragment_container), R.id.taskReference));
        // The visit's document is downloaded, then handed to a viewer through the app's file provider.
        ViewGroup documents = history.findViewById(R.id.innerattachmentlayout);
        documents.getChildAt(0).findViewById(R.id.thumbnailImage).performClick();
        // Only the scheme is checked: a content URI rather than a file URI.
        assertEquals("content", openedView(history).getData().getScheme());
    }

    @Test
    public void siteHistoryOfASiteWithoutClosedVisitsSaysSoAndOkClosesTheScreen() {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Annual maintenance");
        option(tasks, R.string.site_history);
        TaskSiteHistoryActivity history = Robolectric.buildActivity(TaskSiteHistoryActivity.class, TestSupport.nextStarted(tasks)).setup().get();
        // String.valueOf turns a null message into "null", so a dialog without a message does not
        // throw while polling.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage()).equals(history.getString(R.string.nohistory)));
        answer(history.getString(R.string.Ok));
        // Pressing OK must finish the history screen, not just dismiss the dialog.
        assertTrue(history.isFinishing());
    }

    @Test
    public void taskHistoryShowsMyEarlierHoursAtTheSite() {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Boiler does not start");
        detail(tasks).findViewById(R.id.historical_field_listLayout).performClick();
        TaskHistoryActivity history = Robolectric.buildActivity(TaskHistoryActivity.class, TestSupport.nextStarted(tasks)).setup().get();
        ListView visits = history.findViewById(R.id.task_history_list);
        View visit = visits.getAdapter().getView(0, null, visits);
        // endsWith allows any label before the employee's name.
        assertTrue(text(visit, R.id.task_site_employee).endsWith("Martin, Alice"));
        visit.findViewById(R.id.historical_taskhours_image).performClick();
        HistoricalWorkHoursActivity hours = Robolectric.buildActivity(HistoricalWorkHoursActivity.class, TestSupport.nextStarted(history)).setup().get();
        ListView rows = hours.findViewById(R.id.historicalworkHoursList);
        assertEquals(1, rows.getAdapter().getCount());
        // A single 45-minute row, shown as hours and minutes with the localized unit strings, e.g.
        // 00h:45m.
        assertEquals("00" + hours.getString(R.string.h) + ":45" + hours.getString(R.string.m),
                text(rows.getAdapter().getView(0, null, rows), R.id.timesheetnameduration));
    }

    @Test
    public void anEarlierVisitsFileIsDownloadedAndOpened() throws Exception {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Boiler does not start");
        detail(tasks).findViewById(R.id.historical_attachments_listLayout).performClick();
        HistoricalAttchmentsActivity attachments = Robolectric.buildActivity(HistoricalAttchmentsActivity.class,
                TestSupport.nextStarted(tasks)).setup().get();
        GridView files = attachments.findViewById(R.id.formsGridView);
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        Intent view = openedView(attachments);
        // The viewer gets the file through the app's file provider ("files" is its files dir).
        File shared = new File(attachments.getFilesDir(), view.getData().getPath().substring("/files/".length()));
        assertEquals("Boiler room is behind the garage, key with the caretaker.\n",
                new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aTaskRejectedFromItsSwipedRowLeavesTheList() {
        MyTasksActivity tasks = openMyTasks();
        // Button 2 of the swiped row rejects the task.
        swipeRow(tasks, "Boiler does not start").findViewById(R.id.taskaction_button2).performClick();
        // No reasons were loaded, so rejection asks only for yes or no.
        answer(tasks.getString(R.string.yes));
        TestSupport.waitFor(() -> "RET".equals(serverStatus(5001)));
        TestSupport.waitFor(() -> rowTitles(tasks).equals(List.of("Annual maintenance")));
    }

    @Test
    public void rejectingWithoutReasonsAsksYesOrNo() {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Boiler does not start");
        detail(tasks).findViewById(R.id.taskProgressbutton1).performClick();
        assertEquals(tasks.getString(R.string.rejectTask_message), shownMessage());
        answer(tasks.getString(R.string.yes));
        TestSupport.waitFor(() -> "RET".equals(serverStatus(5001)));
    }

    @Test
    public void taskHoursStartingInTheFutureAreRefused() {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Annual maintenance");
        option(tasks, R.string.enter_task_hours);
        TaskCloseWorkHours hours = Robolectric.buildActivity(TaskCloseWorkHours.class, TestSupport.nextStarted(tasks)).setup().get();
        // 23:59 today is later than now except during the last minute of the day, so the start
        // lies in the future.
        pickTime(hours.findViewById(R.id.startTimeEditText), 23, 59);
        hours.findViewById(R.id.jobHoursSave).performClick();
        assertEquals(hours.getString(R.string.startdate_notfuture), shownMessage());
        settle();
        // The server must hold no hours at all, proving the refused entry was never sent.
        assertEquals(0, serverTask(5002).getAsJsonArray("taskHours").size());
    }

    @Test
    public void aSwipedRowsButtonProgressesTheTask() {
        MyTasksActivity tasks = openMyTasks();
        View row = swipeRow(tasks, "Annual maintenance");
        Button travel = row.findViewById(R.id.taskaction_button1);
        // The label is checked before and after, on the same button object, to show the row's
        // button follows the new status.
        assertEquals(tasks.getString(R.string.travel_task), travel.getText().toString());
        travel.performClick();
        answer(tasks.getString(R.string.later));
        TestSupport.waitFor(() -> "ONR".equals(serverStatus(5002)));
        assertEquals(tasks.getString(R.string.onsite_task), travel.getText().toString());
    }

    @Test
    public void taskHoursOnAPickedDateReachTheServer() {
        MyTasksActivity tasks = openMyTasks();
        tapRow(tasks, "Annual maintenance");
        option(tasks, R.string.enter_task_hours);
        TaskCloseWorkHours hours = Robolectric.buildActivity(TaskCloseWorkHours.class, TestSupport.nextStarted(tasks)).setup().get();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        for (int field : new int[]{R.id.startDateEditText, R.id.endDateEditText}) {
            // Start and end are both set to yesterday, so the entry lies wholly in the past.
            pickDate(hours.findViewById(field), yesterday);
        }
        pickTime(hours.findViewById(R.id.startTimeEditText), 10, 0);
        pickTime(hours.findViewById(R.id.endTimeEditText), 11, 30);
        hours.findViewById(R.id.jobHoursSave).performClick();
        TestSupport.waitFor(() -> serverTask(5002).getAsJsonArray("taskHours").size() == 1);
        JsonObject sent = serverTask(5002).getAsJsonArray("taskHours").get(0).getAsJsonObject();
        yesterday.set(Calendar.HOUR_OF_DAY, 10);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        // The server stores minutes since the epoch, that is milliseconds divided by 60000. The
        // end is 10:00 to 11:30, so 90 minutes after the start, in the field named endDTime.
        assertEquals(yesterday.getTimeInMillis() / 60000, sent.get("startTime").getAsLong());
        assertEquals(yesterday.getTimeInMillis() / 60000 + 90, sent.get("endDTime").getAsLong());
    }
}
