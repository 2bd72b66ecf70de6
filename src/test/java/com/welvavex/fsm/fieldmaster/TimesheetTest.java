/*
 * Robolectric tests that drive the timesheet, report and address-search screens of the app against
 * a stub server that is started before each test and stopped after it. Each test signs a
 * technician in through the main menu and waits until the synced timesheet events reach the seeded
 * count. It then taps a menu row, fills time and date pickers, spinners and text fields, and saves
 * through a menu item. Results are checked in alert messages, in the local store through
 * storedEvents, or in the stub server's snapshot through serverEvents and serverTask. Dialogs and
 * the location shadow post work to the main looper, so helpers idle it after each click before a
 * test reads the outcome.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvavex.fsm.fieldmaster.activity.AddressSearchActivity;
import com.welvavex.fsm.fieldmaster.activity.CalendarViewActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.ReportMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.ReportTimeLineActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetCustomActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetGenericActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetLocationUpdateActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetOnleaveActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetOnleaveFormActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetRefuelingActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetTravelActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetSummaryActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetTaskHourActivity;
import com.welvavex.fsm.fieldmaster.service.BackgroundLocationService;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

/**
 * Robolectric supplies the Android framework and its shadows, so activities are built with
 * buildActivity, and the intents they start are captured by the shadow instead of being launched.
 */
@RunWith(RobolectricTestRunner.class)
public class TimesheetTest {

    /**
     * Holds the stub server started for the current test; serverEvents and serverTask read its
     * snapshot, and the assertions rely on its seed data, such as tech1's two events and task
     * 5001.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each test has its own server.
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        // Stops the server this test started, even when the test failed.
        TestSupport.stop(server);
    }

    /** Signs in and opens the main menu, which fetches the definitions and the week's events. */
    private static MainMenuActivity mainMenu(String user, String password, int seededEvents) {
        // setup() takes the activity through create, start and resume, so the main menu begins
        // fetching as soon as it is built from the sign-in intent.
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class,
                TestSupport.signIn(user, password)).setup().get();
        // Blocks until the local store holds exactly seededEvents entries: two for tech1
        // (yesterday's shift and the leave) and none for tech2; a test that opens screens earlier
        // could see a partly filled store.
        TestSupport.waitFor(() -> DelegateTimeSheetAPI.getInstance().getAllTimeSheetDetails().size() == seededEvents);
        return main;
    }

    /** Taps the main menu's Timesheet tile; returns the timesheet menu with its rows. */
    private static TimesheetMenuActivity openTimesheetMenu(String user, String password, int seededEvents) {
        MainMenuActivity main = mainMenu(user, password, seededEvents);
        // The tile only starts an activity, so the started intent must be taken from the shadow
        // and built by hand.
        main.findViewById(R.id.timesheetTableRow).performClick();
        Intent intent = TestSupport.nextStarted(main);
        assertEquals(TimesheetMenuActivity.class.getName(), intent.getComponent().getClassName());
        TimesheetMenuActivity menu = Robolectric.buildActivity(TimesheetMenuActivity.class, intent).setup().get();
        ListView list = menu.findViewById(R.id.genericlist);
        // The list gets its adapter only once its rows are loaded; row and tapRow would fail on a
        // null adapter if they ran before this wait.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return menu;
    }

    /** tech1 has a shift yesterday and a leave in ten days on the server. */
    private static TimesheetMenuActivity openTimesheetMenu() {
        // Seeded counts must match the server's seed, or mainMenu waits for a count that never
        // comes.
        return openTimesheetMenu("tech1", "tech1-pass", 2);
    }

    /** The row of the menu for the event definition, as the list shows it. */
    private static View row(TimesheetMenuActivity menu, int eventDefinitionId) {
        // Searches the adapter linearly by event definition id and has it inflate a fresh row
        // view, which is not attached to the list but whose button listeners still fire.
        ListView list = menu.findViewById(R.id.genericlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TimeSheet) list.getAdapter().getItem(i)).getEventDefinitionId() == eventDefinitionId) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Reached when the user lacks the definition, such as a row hidden by a missing
        // capability.
        throw new AssertionError("no row " + eventDefinitionId);
    }

    /** Taps the time field and sets hour:minute in the picker it opens. */
    private static void pickTime(View field, int hour, int minute) {
        // The cast below assumes the click opens a TimePickerDialog; a field opening another
        // dialog would raise a ClassCastException here.
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; the screen sees the value only when the positive
        // button runs its listener.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work the listener posted run before the caller reads the field or saves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Filters the snapshot's timesheetEvents array by definition id and keeps the server's order,
     * which the tests use when they take index 1 as the event just posted after a seeded one.
     */
    private List<JsonObject> serverEvents(int eventDefinitionId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.snapshot().getAsJsonArray("timesheetEvents")) {
            if (e.getAsJsonObject().get("eventDefinitionId").getAsInt() == eventDefinitionId) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    /** The location service reports a position by 40 avenue jean jaures, Lyon (a seed address). */
    private static void reportPositionNearTheDepot() {
        // The permission must be granted before the service starts, and the service before the
        // location is simulated; the shadow only delivers the position to listeners that are
        // already registered.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(BackgroundLocationService.class).create().startCommand(0, 1);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.7301);
        here.setLongitude(4.8601);
        // Stamping the fix with the current time makes it a recent position rather than a stale
        // one.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void startWorkIsPostedWithTheAddressWhereItStarted() {
        // The position has to be known before the work screen opens, since the start address is
        // taken from it.
        reportPositionNearTheDepot();
        TimesheetMenuActivity menu = openTimesheetMenu();
        View workRow = row(menu, 2015);
        // tech1 has no shift running today, so the row's button offers to start work rather than
        // end it.
        assertEquals(menu.getString(R.string.start_work), ((Button) workRow.findViewById(R.id.work_start_end_button)).getText());
        workRow.findViewById(R.id.work_start_end_button).performClick();
        Intent intent = TestSupport.nextStarted(menu);
        assertEquals(TimeSheetGenericActivity.class.getName(), intent.getComponent().getClassName());
        TimeSheetGenericActivity work = Robolectric.buildActivity(TimeSheetGenericActivity.class, intent).setup().get();
        // Midnight: a start within the seed's task hours (06:00-07:00) would be an overlap to confirm.
        pickTime(work.findViewById(R.id.timesheetStartTimeText), 0, 0);
        ((TextView) work.findViewById(R.id.timesheetnotes)).setText("van loaded");
        shadowOf(work).clickMenuItem(R.id.action_timesheet_save);
        // A finishing screen means the save passed every check and showed no alert.
        assertTrue(work.isFinishing());
        // Two events: the seeded shift from yesterday plus the one just started.
        TestSupport.waitFor(() -> serverEvents(2015).size() == 2);
        JsonObject posted = serverEvents(2015).get(1);
        assertEquals(1001, posted.get("personId").getAsLong());
        assertEquals("van loaded", posted.getAsJsonObject("startAttributes").get("3001").getAsString());
        // Only a start was entered, so the end date is posted as JSON null.
        assertTrue(posted.get("eventOccuredEndDt").isJsonNull());
        // The address is matched in lower case because the geocoded text may be capitalised
        // differently.
        assertTrue(posted.toString(), posted.get("startAddress").getAsString().toLowerCase().contains("40 avenue jean jaures"));
    }

    /** Taps the menu row of the event definition. */
    private static void tapRow(TimesheetMenuActivity menu, int eventDefinitionId) {
        // Same linear search as row, but it clicks through the list with position and id both set
        // to i, so the list's item-click listener handles it.
        ListView list = menu.findViewById(R.id.genericlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TimeSheet) list.getAdapter().getItem(i)).getEventDefinitionId() == eventDefinitionId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + eventDefinitionId);
    }

    /** Taps the menu row of the event definition and builds the screen it starts. */
    private static <T extends Activity> T openRow(TimesheetMenuActivity menu, int eventDefinitionId, Class<T> screen) {
        // Taps the row, checks that the started intent targets the expected screen class, and
        // builds that screen with setup() so its lifecycle has run.
        tapRow(menu, eventDefinitionId);
        Intent intent = TestSupport.nextStarted(menu);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Presses the positive button of the alert on screen. */
    private static void confirm() {
        // Clicks the positive button of the most recent alert, then idles the looper so its
        // listener's posted work completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started, leaving aside the main menu's permission request; null if none. */
    private static Intent startedScreen(Activity activity) {
        // Intents without a component, such as the permission request from the main menu, are
        // drained and skipped; the loop ends on the first explicit intent or on null when the
        // queue is empty.
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    private static String alertMessage() {
        // String.valueOf turns the message, a CharSequence, into text that compares with getString
        // results.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void breakIsRefusedBeforeWorkHasStarted() {
        TimesheetMenuActivity menu = openTimesheetMenu();
        // tech1's only shift was yesterday, so tapping the break row (1012) shows an alert instead
        // of opening a screen.
        tapRow(menu, 1012);
        assertEquals(menu.getString(R.string.work_notyet_started), alertMessage());
        // startedScreen returning null shows that no screen was started.
        assertNull(startedScreen(menu));
    }

    @Test
    public void workEndingBeforeItsStartIsRefused() {
        TimeSheetGenericActivity work = openRow(openTimesheetMenu(), 2015, TimeSheetGenericActivity.class);
        // Start 10:00 and end 09:00 on the same day, so the end falls one hour before the start.
        pickTime(work.findViewById(R.id.timesheetStartTimeText), 10, 0);
        pickTime(work.findViewById(R.id.timesheetEndTimeText), 9, 0);
        shadowOf(work).clickMenuItem(R.id.action_timesheet_save);
        assertEquals(work.getString(R.string.endtime_shouldnotbebefore_starttime), alertMessage());
        assertFalse(work.isFinishing());
        // Only the seeded shift stays stored; the refused save wrote nothing locally.
        assertEquals(1, storedEvents(2015));
    }

    @Test
    public void breakOutsideTheWorkingDayIsRefused() {
        TimesheetMenuActivity menu = openTimesheetMenu();
        TimeSheetGenericActivity work = openRow(menu, 2015, TimeSheetGenericActivity.class);
        pickTime(work.findViewById(R.id.timesheetStartTimeText), 8, 0);
        // A shift of 08:00 to 12:00 today.
        pickTime(work.findViewById(R.id.timesheetEndTimeText), 12, 0);
        shadowOf(work).clickMenuItem(R.id.action_timesheet_save);
        // One seeded shift plus today's shift, counted locally.
        assertEquals(2, storedEvents(2015));

        // A fresh menu is built with no intent so it reloads its rows and sees today's shift.
        menu = Robolectric.buildActivity(TimesheetMenuActivity.class).setup().get();
        TimeSheetGenericActivity lunchBreak = openRow(menu, 1012, TimeSheetGenericActivity.class);
        // The break at 12:30-13:00 starts after the shift ended at 12:00, so it lies outside the
        // working day.
        pickTime(lunchBreak.findViewById(R.id.timesheetStartTimeText), 12, 30);
        pickTime(lunchBreak.findViewById(R.id.timesheetEndTimeText), 13, 0);
        shadowOf(lunchBreak).clickMenuItem(R.id.action_timesheet_save);
        assertEquals(lunchBreak.getString(R.string.breakevents_shouldfall_within_workday_timing), alertMessage());
        // The break was refused, so nothing is stored under 1012.
        assertEquals(0, storedEvents(1012));
    }

    /** Without the summary and historical-start capabilities: no summary row, and no start in the past. */
    @Test
    public void technicianWithoutHistoricalStartCannotStartWorkInThePast() {
        // tech2 has no seeded events, hence the count of 0.
        TimesheetMenuActivity menu = openTimesheetMenu("tech2", "tech2-pass", 0);
        ListView list = menu.findViewById(R.id.genericlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Definition 1009 is the summary row, which tech2's capabilities leave out of the
            // list.
            assertTrue(((TimeSheet) list.getAdapter().getItem(i)).getEventDefinitionId() != 1009);
        }
        TimeSheetGenericActivity work = openRow(menu, 2015, TimeSheetGenericActivity.class);
        // Midnight today already lies in the past, which tech2 may not enter.
        pickTime(work.findViewById(R.id.timesheetStartTimeText), 0, 0);
        shadowOf(work).clickMenuItem(R.id.action_timesheet_save);
        assertEquals(work.getString(R.string.starttime_shouldnotbe_past), alertMessage());
        // No work event is stored after the refusal.
        assertEquals(0, storedEvents(2015));
    }

    private static int storedEvents(int eventDefinitionId) {
        // Counts the entries stored on the device for one definition, not those on the server.
        return DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByEventDefinition(new int[]{eventDefinitionId}).size();
    }

    @Test
    public void overtimeIsPostedAsItsOwnEvent() {
        TimeSheetGenericActivity work = openRow(openTimesheetMenu(), 2015, TimeSheetGenericActivity.class);
        pickTime(work.findViewById(R.id.timesheetStartTimeText), 8, 0);
        pickTime(work.findViewById(R.id.timesheetEndTimeText), 12, 0);
        // The overtime begins when the regular shift ends, at 12:00, and runs to 13:30.
        pickTime(work.findViewById(R.id.ottimesheetStartTimeText), 12, 0);
        pickTime(work.findViewById(R.id.ottimesheetEndTimeText), 13, 30);
        ((TextView) work.findViewById(R.id.ottimesheetnotes)).setText("storm call-out");
        shadowOf(work).clickMenuItem(R.id.action_timesheet_save);
        // One save posts two things: the regular shift under 2015 (beside the seeded one) and the
        // overtime under 2012.
        TestSupport.waitFor(() -> serverEvents(2015).size() == 2 && serverEvents(2012).size() == 1);
        JsonObject overtime = serverEvents(2012).get(0);
        // 13:30 minus 12:00 is 5,400,000 ms; divided by 60000 that gives 90 minutes, and rounding
        // absorbs any seconds in the stored times.
        assertEquals(90, Math.round((overtime.get("eventOccuredEndDt").getAsLong() - overtime.get("eventOccuredStartDt").getAsLong()) / 60000.0));
        // The overtime notes travel in the start attribute keyed 3001, the same key the work event
        // uses for its notes.
        assertEquals("storm call-out", overtime.getAsJsonObject("startAttributes").get("3001").getAsString());
    }

    @Test
    public void customActivityIsPostedWithTheReasonChosen() {
        TimesheetMenuActivity menu = openTimesheetMenu();
        TimeSheetCustomActivity custom = openRow(menu, 2016, TimeSheetCustomActivity.class);
        Spinner reasons = custom.findViewById(R.id.timesheetCustomReasons);
        // The reasons are loaded asynchronously; the seed holds three.
        TestSupport.waitFor(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 3);
        // The first reason is selected by default.
        assertEquals("Vehicle check", reasons.getSelectedItem());
        // Index 2 is the third reason, which is posted as Training under attribute 3007 below.
        reasons.setSelection(2);
        // Idling lets the spinner's selection listener run before the times are picked.
        shadowOf(Looper.getMainLooper()).idle();
        pickTime(custom.findViewById(R.id.customtimesheetStartTimeText), 7, 0);
        pickTime(custom.findViewById(R.id.customtimesheetEndTimeText), 7, 45);
        shadowOf(custom).clickMenuItem(R.id.action_timesheet_save);
        TestSupport.waitFor(() -> serverEvents(2016).size() == 1);
        assertEquals("Training", serverEvents(2016).get(0).getAsJsonObject("startAttributes").get("3007").getAsString());
    }

    @Test
    public void travelIsPostedWithPlacesAndOdometerDistance() {
        TimeSheetTravelActivity travel = openRow(openTimesheetMenu(), 2018, TimeSheetTravelActivity.class);
        ((Spinner) travel.findViewById(R.id.fromLocationSpinner)).setSelection(2);
        ((Spinner) travel.findViewById(R.id.toLocationSpinner)).setSelection(4);
        // Runs the selection listeners of both spinners before the other-place text is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) travel.findViewById(R.id.toOtherText)).setText("Depot Vaise");
        pickTime(travel.findViewById(R.id.travelstarttimeedittext), 7, 10);
        pickTime(travel.findViewById(R.id.travelendtimeedittext), 7, 50);
        ((TextView) travel.findViewById(R.id.startodometeredittext)).setText("12500");
        ((TextView) travel.findViewById(R.id.endodometeredittext)).setText("12540");
        // The screen computes the distance itself as 12540 minus 12500, which is 40.
        assertEquals("40", ((TextView) travel.findViewById(R.id.totalOdomoteredittext)).getText().toString());
        shadowOf(travel).clickMenuItem(R.id.action_timesheet_save);
        TestSupport.waitFor(() -> serverEvents(2018).size() == 1);
        JsonObject posted = serverEvents(2018).get(0);
        // The start attribute 3011 holds the from-spinner's chosen index, 2.
        assertEquals("2", posted.getAsJsonObject("startAttributes").get("3011").getAsString());
        // The text typed for the destination becomes end attribute 3012.
        assertEquals("Depot Vaise", posted.getAsJsonObject("endAttributes").get("3012").getAsString());
        // The distance is parsed as a double and compared within 0.5, so both 40 and 40.0 pass.
        assertEquals(40.0, Double.parseDouble(posted.getAsJsonObject("endAttributes").get("3015").getAsString()), 0.5);
    }

    /** Fills in and saves a refuelling on the screen. */
    private static void refuel(TimeSheetRefuelingActivity refuel, String price, String litres) {
        ((TextView) refuel.findViewById(R.id.fueltypepriceunitedittext)).setText(price);
        ((TextView) refuel.findViewById(R.id.fuelunitesfillededittext)).setText(litres);
        // Saving a valid refuelling closes the screen, which the assertion below checks.
        shadowOf(refuel).clickMenuItem(R.id.action_timesheet_save);
        assertTrue(refuel.isFinishing());
    }

    @Test
    public void refuellingIsPostedAndEditedFromTheHistory() {
        TimesheetMenuActivity menu = openTimesheetMenu();
        refuel(openRow(menu, 2013, TimeSheetRefuelingActivity.class), "1.5", "40");
        // Waiting also for the unsynced queue to empty makes sure the first post is acknowledged
        // before the same record is edited.
        TestSupport.waitFor(() -> serverEvents(2013).size() == 1
                && DelegateTimeSheetAPI.getInstance().getUnSyncedDataAsList().isEmpty());
        JsonObject attributes = serverEvents(2013).get(0).getAsJsonObject("startAttributes");
        // 1.5 per unit times 40 units gives 60.00, stored with two decimals under attribute 3005.
        assertEquals("60.00", attributes.get("3005").getAsString());
        // Attribute 3002 holds the fuel type, which stays at Petrol because the test never changes
        // it.
        assertEquals("Petrol", attributes.get("3002").getAsString());
        String uuid = serverEvents(2013).get(0).get("eventUUID").getAsString();

        // Reopening the refuelling row shows a history of earlier entries; tapping an entry opens
        // it for editing.
        TimeSheetRefuelingActivity again = openRow(menu, 2013, TimeSheetRefuelingActivity.class);
        ListView history = again.findViewById(R.id.timesheet_event_refueling_list);
        assertEquals(1, history.getAdapter().getCount());
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        TimeSheetRefuelingActivity edit = Robolectric.buildActivity(TimeSheetRefuelingActivity.class,
                TestSupport.nextStarted(again)).setup().get();
        // The edit screen is filled from the stored entry, so the old price reads 1.5.
        assertEquals("1.5", text(edit.getWindow().getDecorView(), R.id.fueltypepriceunitedittext));
        refuel(edit, "1.6", "40");
        // 1.6 times 40 gives 64.00.
        TestSupport.waitFor(() -> "64.00".equals(serverEvents(2013).get(0).getAsJsonObject("startAttributes").get("3005").getAsString()));
        // Still one event with the same UUID: the edit updated the posted event instead of adding
        // another.
        assertEquals(1, serverEvents(2013).size());
        assertEquals(uuid, serverEvents(2013).get(0).get("eventUUID").getAsString());
    }

    @Test
    public void locationUpdateShowsTheAddressOfThePositionAndPostsIt() {
        reportPositionNearTheDepot();
        // The position reported above is what the screen turns into an address.
        TimeSheetLocationUpdateActivity update = openRow(openTimesheetMenu(), 2011, TimeSheetLocationUpdateActivity.class);
        TextView address = update.findViewById(R.id.locationUpdateText);
        // The address arrives asynchronously after the screen opens.
        TestSupport.waitFor(() -> address.getText().length() > 0);
        assertTrue(address.getText().toString(), address.getText().toString().toLowerCase().contains("40 avenue jean jaures"));
        ((TextView) update.findViewById(R.id.locationUpdateNotesText)).setText("arrived at depot");
        shadowOf(update).clickMenuItem(R.id.action_timesheet_sent);
        TestSupport.waitFor(() -> serverEvents(2011).size() == 1);
        // The address shown on screen is posted unchanged as start attribute 3008.
        assertEquals(address.getText().toString(), serverEvents(2011).get(0).getAsJsonObject("startAttributes").get("3008").getAsString());
    }

    @Test
    public void leaveTakenTodayIsPostedAndBlocksStartingWork() {
        TimeSheetOnleaveActivity leaves = openRow(openTimesheetMenu(), 1014, TimeSheetOnleaveActivity.class);
        ListView list = leaves.findViewById(R.id.leave_list_view);
        // The only leave listed is the seeded one, ten days ahead.
        assertEquals(1, list.getAdapter().getCount());
        leaves.findViewById(R.id.leave_list_apply).performClick();
        TimeSheetOnleaveFormActivity form = Robolectric.buildActivity(TimeSheetOnleaveFormActivity.class,
                TestSupport.nextStarted(leaves)).setup().get();
        // Tapping the end field raises an alert, which confirm accepts before the notes are typed.
        form.findViewById(R.id.onLeavetimesheetEndTimeText).performClick();
        confirm();
        ((TextView) form.findViewById(R.id.onLeavetimesheetnotes)).setText("dentist");
        shadowOf(form).clickMenuItem(R.id.action_timesheet_save);
        assertTrue(form.isFinishing());
        // Two leave events on the server: the seeded one plus today's.
        TestSupport.waitFor(() -> serverEvents(1014).size() == 2);

        // A fresh menu is built so it sees the new leave.
        TimesheetMenuActivity menu = Robolectric.buildActivity(TimesheetMenuActivity.class).setup().get();
        row(menu, 2015).findViewById(R.id.work_start_end_button).performClick();
        // With a leave today, starting work is refused until the leave is cancelled.
        assertEquals(menu.getString(R.string.canceltoday_leave_tocontinue), alertMessage());
        assertNull(startedScreen(menu));
    }

    @Test
    public void cancellingALeaveRemovesItFromTheServer() {
        TimeSheetOnleaveActivity leaves = openRow(openTimesheetMenu(), 1014, TimeSheetOnleaveActivity.class);
        ListView list = leaves.findViewById(R.id.leave_list_view);
        // Opens the seeded leave, the only list entry.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TimeSheetOnleaveFormActivity form = Robolectric.buildActivity(TimeSheetOnleaveFormActivity.class,
                TestSupport.nextStarted(leaves)).setup().get();
        form.findViewById(R.id.leaveCancel).performClick();
        confirm();
        // Cancelling removes the seeded leave from the server, leaving no 1014 events.
        TestSupport.waitFor(() -> serverEvents(1014).isEmpty());
    }

    @Test
    public void endingWorkWithAGapOffersTheSummaryThatShowsIt() {
        TimeSheetGenericActivity work = openRow(openTimesheetMenu(), 2015, TimeSheetGenericActivity.class);
        pickTime(work.findViewById(R.id.timesheetStartTimeText), 8, 0);
        pickTime(work.findViewById(R.id.timesheetEndTimeText), 12, 0);
        // Saving 08:00-12:00 does not finish the screen; it shows the end-work alert checked
        // below.
        shadowOf(work).clickMenuItem(R.id.action_timesheet_save);
        assertEquals(work.getString(R.string.timesheet_endwork_overlapalert_msg), alertMessage());
        // Accepting the alert starts the summary screen.
        confirm();
        Intent intent = TestSupport.nextStarted(work);
        assertEquals(TimesheetSummaryActivity.class.getName(), intent.getComponent().getClassName());
        TimesheetSummaryActivity summary = Robolectric.buildActivity(TimesheetSummaryActivity.class, intent).setup().get();
        RecyclerView rows = summary.findViewById(R.id.timesheet_details_recycle);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        // The summary holds three rows here.
        assertEquals(3, rows.getAdapter().getItemCount());
        // Row 1 is the start of the shift, and its overlap text reports a gap; row 2 is the end of
        // the shift.
        View start = bind(rows, 1);
        assertEquals(summary.getString(R.string.start_work_shift), text(start, R.id.title));
        assertEquals(summary.getString(R.string.gap_between_entries), text(start, R.id.timesheetoverlaptext1));
        assertEquals(summary.getString(R.string.end_work_shift), text(bind(rows, 2), R.id.title));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        // Throws if the view has no child with that id or it is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens Reports from the main menu, then its daily logs, and steps back to yesterday. */
    private static ReportTimeLineActivity openYesterdaysLog() {
        // The same tech1 sign-in as the timesheet tests, so yesterday's seeded shift is present.
        MainMenuActivity main = mainMenu("tech1", "tech1-pass", 2);
        main.findViewById(R.id.reportTableRow).performClick();
        Intent intent = TestSupport.nextStarted(main);
        assertEquals(ReportMenuActivity.class.getName(), intent.getComponent().getClassName());
        ReportMenuActivity reports = Robolectric.buildActivity(ReportMenuActivity.class, intent).setup().get();
        reports.findViewById(R.id.dailylogTableRow).performClick();
        intent = TestSupport.nextStarted(reports);
        assertEquals(ReportTimeLineActivity.class.getName(), intent.getComponent().getClassName());
        ReportTimeLineActivity timeline = Robolectric.buildActivity(ReportTimeLineActivity.class, intent).setup().get();
        // The log opens on today.
        assertEquals(timeline.getString(R.string.today), text(timeline.getWindow().getDecorView(), R.id.showDate));
        // Taps the view with id 201, then idles so the date shown moves to yesterday.
        timeline.findViewById(201).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return timeline;
    }

    private static String yesterday() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Uses the default locale and the same pattern the screen shows, since the tests compare
        // the two strings exactly.
        return new SimpleDateFormat("dd MMM yyyy").format(yesterday.getTime());
    }

    @Test
    public void dailyLogShowsYesterdaysShiftAndSwitchesToTheCalendar() {
        ReportTimeLineActivity timeline = openYesterdaysLog();
        assertEquals(yesterday(), text(timeline.getWindow().getDecorView(), R.id.showDate));
        List<String> shown = new ArrayList<>();
        // The pager may hold several day lists, so every list in the tree is searched.
        collectRows(timeline.findViewById(R.id.viewPager), shown);
        assertTrue(shown.toString(), shown.contains(timeline.getString(R.string.start_work)));
        // Yesterday's seeded shift shows both a start and a stop.
        assertTrue(shown.toString(), shown.contains(timeline.getString(R.string.stop_work)));

        // The toggle leaves the timeline for the calendar view.
        shadowOf(timeline).clickMenuItem(R.id.report_view_toggle);
        Intent intent = TestSupport.nextStarted(timeline);
        assertEquals(CalendarViewActivity.class.getName(), intent.getComponent().getClassName());
        CalendarViewActivity calendar = Robolectric.buildActivity(CalendarViewActivity.class, intent).setup().get();
        // The calendar opens on the day the timeline was showing, not on today.
        assertEquals(yesterday(), text(calendar.getWindow().getDecorView(), R.id.showDate));
    }

    @Test
    public void dailyLogOfTheDayShownIsMailedAsCsv() throws Exception {
        // The storage state must read as mounted before the export, or the CSV attachment cannot
        // be written to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReportTimeLineActivity timeline = openYesterdaysLog();
        shadowOf(timeline).clickMenuItem(R.id.report_mail_upload);
        // The send intent is wrapped in a chooser, so the real mail intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(timeline).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first recipient is the signed-in user's mail address from the seed.
        assertEquals("alice.martin@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI points to a file on the local disk, which is read back whole.
        String csv = new String(Files.readAllBytes(Paths.get(attachment.getPath())));
        // One CSV line pairs the start-work label with yesterday's date and 08:00, the seeded
        // shift's start.
        assertTrue(csv, csv.contains(timeline.getString(R.string.start_work) + "," + yesterday() + " 08:00"));
        // The timeline closes itself after handing the mail over.
        assertTrue(timeline.isFinishing());
    }

    /** The task names of the rows of every day list the pager holds. */
    private static void collectRows(View view, List<String> names) {
        // Descends through view groups until it reaches a ListView, then reads its rows without
        // descending into them.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is inflated by the adapter, so rows that are not on screen are read as
                // well.
                names.add(text(list.getAdapter().getView(i, null, list), R.id.taskName));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectRows(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    @Test
    public void taskHoursAddedFromTheSummaryReachTheServer() {
        TimesheetMenuActivity menu = openTimesheetMenu();
        // Task 5001 must already be synced with its one seeded task hour before the summary is
        // opened.
        TestSupport.waitFor(() -> DelegateTaskAPI.getInstance().getTask(5001) != null
                && DelegateTaskAPI.getInstance().getTask(5001).getTaskHours().length == 1);
        TimesheetSummaryActivity summary = openRow(menu, 1009, TimesheetSummaryActivity.class);
        RecyclerView rows = summary.findViewById(R.id.timesheet_details_recycle);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        View taskRow = bind(rows, 0);
        // Row 0 of this summary is the task, shown by its external reference.
        assertEquals("EXT-5001", text(taskRow, R.id.title));
        taskRow.performClick();
        Intent intent = TestSupport.nextStarted(summary);
        assertEquals(TimesheetTaskHourActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is kept so the screen can be recreated at the end.
        ActivityController<TimesheetTaskHourActivity> screen = Robolectric.buildActivity(TimesheetTaskHourActivity.class, intent).setup();
        TimesheetTaskHourActivity hours = screen.get();
        TestSupport.waitFor(() -> hours.findViewById(R.id.workHoursList) != null);
        // The single seeded task hour is listed.
        assertEquals(1, ((ListView) hours.findViewById(R.id.workHoursList)).getAdapter().getCount());
        pickTime(hours.findViewById(R.id.startTimeEditText), 0, 0);
        // One minute from 00:00 to 00:01, short and in the past.
        pickTime(hours.findViewById(R.id.endTimeEditText), 0, 1);
        hours.findViewById(R.id.jobHoursSave).performClick();
        // The server's task now holds two task hours: the seeded one plus this one.
        TestSupport.waitFor(() -> serverTask(5001).getAsJsonArray("taskHours").size() == 2);
        hours.findViewById(R.id.startDateEditText).performClick();
        // The test has no assertion after this; it passes as long as recreating the screen while
        // the date picker is open does not throw.
        screen.recreate(); // the phone turns while the date picker shows
    }

    private JsonObject serverTask(long taskId) {
        // Scans the snapshot's tasks for the id; an AssertionError follows if none matches.
        for (JsonElement task : server.snapshot().getAsJsonArray("tasks")) {
            if (task.getAsJsonObject().get("taskId").getAsLong() == taskId) {
                return task.getAsJsonObject();
            }
        }
        throw new AssertionError("no task " + taskId);
    }

    /** A breakdown reported for earlier today takes its address from the search, not from the position. */
    @Test
    public void breakdownInThePastTakesTheAddressSearchedFor() {
        reportPositionNearTheDepot();
        TimeSheetLocationUpdateActivity breakdown = openRow(openTimesheetMenu(), 1011, TimeSheetLocationUpdateActivity.class);
        TextView address = breakdown.findViewById(R.id.locationUpdateText);
        // The current position is turned into an address first.
        TestSupport.waitFor(() -> address.getText().length() > 0);
        pickTime(breakdown.findViewById(R.id.breakdowntimeedittext), 0, 0);
        // Picking midnight moves the breakdown into the past, which clears the address taken from
        // the position.
        assertEquals("", address.getText().toString());
        address.performClick();
        Intent intent = TestSupport.nextStarted(breakdown);
        assertEquals(AddressSearchActivity.class.getName(), intent.getComponent().getClassName());
        AddressSearchActivity search = Robolectric.buildActivity(AddressSearchActivity.class, intent).setup().get();
        ListView found = search.findViewById(R.id.address_search_results);
        ((EditText) search.findViewById(R.id.address_search_text)).setText("nowhere street");
        search.findViewById(R.id.address_search_button).performClick();
        // An empty search shows the empty view and leaves the list without rows.
        TestSupport.waitFor(() -> search.findViewById(R.id.address_search_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, found.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.address_search_text)).setText("bellecour lyon");
        search.findViewById(R.id.address_search_button).performClick();
        // The second query returns exactly one match.
        TestSupport.waitFor(() -> found.getAdapter().getCount() == 1);
        String picked = found.getAdapter().getItem(0).toString();
        assertTrue(picked, picked.toLowerCase().contains("1 place bellecour"));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // Choosing a result finishes the search screen with that result.
        assertTrue(search.isFinishing());
        // Robolectric does not deliver results between built activities, so the search's result
        // code and intent are passed back by hand with the original request intent.
        shadowOf(breakdown).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(picked, address.getText().toString());
        shadowOf(breakdown).clickMenuItem(R.id.action_timesheet_sent);
        TestSupport.waitFor(() -> serverEvents(1011).size() == 1);
        // The searched address, not the position's, is posted as attribute 3008.
        assertEquals(picked, serverEvents(1011).get(0).getAsJsonObject("startAttributes").get("3008").getAsString());
    }

    /** Taps the date field and sets the date in the picker it opens. */
    private static void pickDate(View field, Calendar day) {
        field.performClick();
        // Unlike pickTime, it idles before reading the dialog, so a picker shown through posted
        // work already exists.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and updateDate both count months from zero, so the value passes through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** tech2 works over midnight: travel takes a date within the shift, which begins at noon the day the shift starts. */
    @Test
    public void nightShiftTravelIsPostedOnTheDatePicked() {
        TimesheetMenuActivity menu = openTimesheetMenu("tech2", "tech2-pass", 0);
        // The working hours are read through the same ObscuredSharedPreferences wrapper over the
        // default preferences that the app uses.
        SharedPreferences prefs = new ObscuredSharedPreferences(menu, PreferenceManager.getDefaultSharedPreferences(menu));
        // Only once the over-midnight flag is stored does the travel screen apply the night-shift
        // rules.
        TestSupport.waitFor(() -> prefs.getBoolean("workingOverMidnight", false)); // the working hours came with the main menu
        TimeSheetTravelActivity travel = openRow(menu, 2018, TimeSheetTravelActivity.class);
        Calendar shiftDay = Calendar.getInstance();
        // Before 13:00 a 12:10-12:40 travel today would not yet be over, so yesterday is used; at
        // 09:00 the date becomes yesterday, while at 15:00 it stays today.
        if (shiftDay.get(Calendar.HOUR_OF_DAY) < 13) { // a travel 12:10-12:40 already over
            shiftDay.add(Calendar.DAY_OF_YEAR, -1);
        }
        ((Spinner) travel.findViewById(R.id.fromLocationSpinner)).setSelection(2);
        ((Spinner) travel.findViewById(R.id.toLocationSpinner)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) travel.findViewById(R.id.toOtherText)).setText("Depot Vaise");
        // Both dates are set before the times so the times apply to the shift day.
        pickDate(travel.findViewById(R.id.travelstartdateedittext), shiftDay);
        pickDate(travel.findViewById(R.id.travelenddateedittext), shiftDay);
        pickTime(travel.findViewById(R.id.travelstarttimeedittext), 12, 10);
        pickTime(travel.findViewById(R.id.travelendtimeedittext), 12, 40);
        ((TextView) travel.findViewById(R.id.startodometeredittext)).setText("12500");
        ((TextView) travel.findViewById(R.id.endodometeredittext)).setText("12540");
        shadowOf(travel).clickMenuItem(R.id.action_timesheet_save);
        TestSupport.waitFor(() -> serverEvents(2018).size() == 1);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(serverEvents(2018).get(0).get("eventOccuredStartDt").getAsLong());
        // The posted start falls on the picked day at 12 o'clock, not on the next calendar day.
        assertEquals(shiftDay.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(12, start.get(Calendar.HOUR_OF_DAY));
    }
}
