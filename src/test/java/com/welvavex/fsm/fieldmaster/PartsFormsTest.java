/*
 * Drives the app's screens end to end under Robolectric against a server that is started before
 * each test and stopped after it, then checks both what the screens show and what the server's
 * JSON snapshot received. Helpers sign in, open a task from My Tasks, pick options from its grid,
 * answer dialogs and forms, and close a task through its signature, photo and work-hours steps.
 * Tests chain these helpers in order because each next screen is built from the intent the
 * previous one started. Results are handed back with receiveResult. Screen text is compared as the
 * shown TextView texts, one per line. Server state is read from JSON arrays and objects keyed by
 * task id, label or field id.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.activity.BarcodeScanActivity;
import com.welvavex.fsm.fieldmaster.activity.CatalogFilesMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.CloneTaskActivity;
import com.welvavex.fsm.fieldmaster.activity.DriverIdActivity;
import com.welvavex.fsm.fieldmaster.activity.FileAttachmentActivity;
import com.welvavex.fsm.fieldmaster.activity.FormListActivity;
import com.welvavex.fsm.fieldmaster.activity.HistoricalAttchmentsActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsAddActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsPickupActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsSearchActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskClosePhotoActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseWorkHours;
import com.welvavex.fsm.fieldmaster.activity.TaskPhotoActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskSiteHistoryActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetGenericActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.VehicleDetailsActivity;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderMainActivity;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderSearchActivity;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderSignatureActivity;
import com.welvavex.fsm.fieldmaster.adapter.Item;
import com.welvavex.fsm.fieldmaster.service.BackgroundLocationService;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.task.PartsCatalogLoadDBService;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.formcontrols.FormGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;

import stubserver.StubServer;

/**
 * Robolectric's main looper only moves when the test idles it, so the helpers idle after clicks to
 * let posted work run before the next check.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsFormsTest {

    /**
     * Holds the running test's server; every server* helper reads its snapshot, so those helpers
     * are instance methods while the screen helpers are static.
     */
    private StubServer server;

    /**
     * Runs before each test; later assertions read entries at index 0 of formData and woApprovals,
     * which relies on this server holding none from earlier tests.
     */
    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        TestSupport.stop(server);
    }

    /** Signs in, opens My Tasks from the main menu and taps the task's row to show its details. */
    private MyTasksActivity openTask(String user, long taskId) {
        // Only the activity is kept here; tests that must pause and resume My Tasks call
        // openTaskScreen to keep the controller.
        return openTaskScreen(user, taskId).get();
    }

    private ActivityController<MyTasksActivity> openTaskScreen(String user, long taskId) {
        // The password is the user name with "-pass" appended, so tech1 signs in with tech1-pass.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class,
                TestSupport.signIn(user, user + "-pass")).setup().get();
        // Discards the activity the menu has already asked to start, so the intent read after the
        // tap is the one the tap started.
        shadowOf(menu).getNextStartedActivity();
        menu.findViewById(R.id.todaysTaskTableRow).performClick();
        // setup() takes the activity through create, start and resume, so the task list is bound
        // before showTask looks for the task.
        ActivityController<MyTasksActivity> tasksScreen = Robolectric.buildActivity(MyTasksActivity.class, TestSupport.nextStarted(menu)).setup();
        showTask(tasksScreen.get(), taskId);
        return tasksScreen;
    }

    /** Taps the task's row in My Tasks once the list holds it, and waits for its details. */
    private static void showTask(MyTasksActivity tasks, long taskId) {
        ListView list = tasks.findViewById(R.id.tasklist);
        TestSupport.waitFor(() -> { // the list is filled, and may be filled again, as the tasks come
            // The loop does nothing while a task sync runs or before the adapter exists, so a list
            // about to be refilled is not tapped; waitFor then just asks again.
            for (int i = 0; !ServiceUtils.isTaskSyncRunning && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (((Task) list.getAdapter().getItem(i)).getTaskId() == taskId) {
                    // setSelection scrolls the item into view; the child index is relative to the
                    // first visible row, so item 12 with row 9 first on screen is child 3.
                    list.setSelection(i);
                    shadowOf(Looper.getMainLooper()).idle();
                    View row = list.getChildAt(i - list.getFirstVisiblePosition());
                    // A row not yet laid out is null; it is skipped and tried again on the next
                    // poll.
                    if (row != null) {
                        // The tap goes through the window's touch dispatch, so the list's own item
                        // handling receives it as it would a finger.
                        tap(tasks, row);
                    }
                }
            }
            // Success means the details container is visible, not merely that a row was tapped.
            return tasks.findViewById(R.id.task_info_fragment_container).getVisibility() == View.VISIBLE;
        });
        // Drops any activity the tap started, so a later read of started activities does not
        // return it.
        shadowOf(tasks).getNextStartedActivity();
    }

    /** Waits until the parts catalogues and the master forms that came with the task list are on the device. */
    private static void waitForDownloads() throws Exception {
        // Each of the two file lists must hold exactly two entries, not at least two.
        TestSupport.waitFor(() -> DelegateFileUploadAPI.getInstance().getFileUploadListByType(500, "PARTS_CATALOG").size() == 2
                && DelegateFileUploadAPI.getInstance().getFileUploadListByType(500, "FORM").size() == 2);
        TestSupport.waitForCalls(); // a second download, from the task list reloading, ends too
    }

    /** Taps the middle of the view through the window, as a finger would. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims at the centre in window coordinates: a 200x60 view at (100, 40) is tapped at
        // (200.0, 70.0).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        // A click needs both a down and an up; they go to the decor view 10 ms apart at one point,
        // so hit testing picks the view.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the click posted, such as an item click, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the task's options grid and picks the option with this title; returns the screen it starts. */
    private static Intent option(MyTasksActivity tasks, int title) {
        // Opens the options dialog; the grid is read from the latest dialog, so no other dialog
        // may open in between.
        tasks.findViewById(R.id.task_Attachment).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.taskOptionsGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches the localised title string, so the choice does not depend on grid order.
            if (((Item) grid.getAdapter().getItem(i)).getTitle().equals(tasks.getString(title))) {
                // No row view is passed; position and id are both the index.
                grid.performItemClick(null, i, i);
                return TestSupport.nextStarted(tasks);
            }
        }
        // Fails with the missing title, so a test expecting an option stops here.
        throw new AssertionError("no option " + tasks.getString(title));
    }

    /**
     * Checks that the intent really targets the expected screen before building it; buildActivity
     * alone would build the class from any intent.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The latest dialog must be an AlertDialog; idling afterwards lets the button's handler and
     * anything it posts run.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes tech1's task shown (on site first if need be) as complete, with the customer's
     * signature and a closure photo as tech1's customer configuration asks, confirming an hour
     * from midnight.
     */
    private static void close(MyTasksActivity tasks) throws Exception {
        TaskCloseActivity close = openClose(tasks).get();
        // Signature before photo: the close screen reports a missing signature before a missing
        // photo, as the signature test below shows.
        TestSupport.signTask(close);
        TestSupport.takeClosePhoto(close, "Done");
        closeTask(close);
    }

    /** Opens the close screen of the task shown, on site first if need be. */
    private static ActivityController<TaskCloseActivity> openClose(MyTasksActivity tasks) {
        // The progress button's text tells the stage; when it already reads enter_closure_info,
        // the on-site step is skipped.
        Button next = tasks.findViewById(R.id.taskProgressbutton);
        if (!next.getText().toString().equals(tasks.getString(R.string.enter_closure_info))) {
            tasks.findViewById(R.id.taskProgressbutton1).performClick(); // on site
            // Going on site may raise the work-shift prompt; answerLater only answers it if it is
            // the one shown.
            answerLater();
            // Waits for the status change to move the button to the closure stage.
            TestSupport.waitFor(() -> next.getText().toString().equals(tasks.getString(R.string.enter_closure_info)));
        }
        // Advances the main looper clock three seconds so delayed main-thread work posted by the
        // screen runs before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next.performClick();
        // The close tap may raise the same shift prompt.
        answerLater();
        Intent intent = TestSupport.nextStarted(tasks);
        // Same check as start(): the close screen must be the one started before it is built.
        assertEquals(TaskCloseActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TaskCloseActivity.class, intent).setup();
    }

    /** Opens the custom part form from the parts screen's add button. */
    private static PartsAddActivity openCustomPartForm(PartsActivity parts) {
        parts.findViewById(R.id.addPartFloatingButton).performClick();
        // The add button opens a list dialog; the custom entry is picked by its string, not its
        // position.
        chooseItem(parts, R.string.add_custom_part);
        return start(PartsAddActivity.class, TestSupport.nextStarted(parts));
    }

    /** Takes a photo with the note from the close screen. */
    private static void addClosePhoto(ActivityController<TaskCloseActivity> closeScreen, String note) throws Exception {
        TestSupport.takeClosePhoto(closeScreen.get(), note);
        // Pauses and resumes the close screen so its resume-time work has run before callers read
        // the photo list.
        closeScreen.pause().resume();
    }

    /** Closes as complete, confirming an hour from midnight. */
    private static void closeTask(TaskCloseActivity close) {
        ((RadioButton) close.findViewById(R.id.task_close_complete)).setChecked(true);
        // The first submit only leads to confirming the hours; the screen is not closed yet.
        close.findViewById(R.id.task_close_submit).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // the hours are confirmed first
        // The positive answer opens the work-hours screen, built from that intent; it must be
        // saved before the second submit.
        TaskCloseWorkHours hours = start(TaskCloseWorkHours.class, TestSupport.nextStarted(close));
        // Only the start time is picked, at 00:00.
        pickTime(hours.findViewById(R.id.startTimeEditText), 0, 0);
        hours.findViewById(R.id.jobHoursSave).performClick();
        // The second submit, after the hours are saved, is the one that closes; the wait ends when
        // the close screen is finishing.
        close.findViewById(R.id.task_close_submit).performClick();
        TestSupport.waitFor(() -> close.isFinishing());
    }

    /** Taps the time field and sets the time in its picker. */
    private static void pickTime(View field, int hour, int minute) {
        // Clicking the field must leave a TimePickerDialog as the latest dialog for the cast to
        // hold.
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker without touch input; the positive button then hands the time
        // to the field.
        picker.updateTime(hour, minute);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers "later" when asked whether to start the work shift first. */
    private static void answerLater() {
        // Idles first so a prompt posted by the previous click is up before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Does nothing when no dialog is up, when it is closed, or when its positive button is not
        // labelled later, so callers may call it whether or not the prompt appears.
        if (dialog != null && dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null
                && dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals(dialog.getContext().getString(R.string.later))) {
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
    }

    /** The file of the task with this label on the server. */
    private JsonObject serverFile(long taskId, String label) {
        // Scans the snapshot's files array; entries lacking taskId or label are skipped, and the
        // first match wins.
        for (JsonElement f : server.snapshot().getAsJsonArray("files")) {
            JsonObject file = f.getAsJsonObject();
            if (file.has("taskId") && file.get("taskId").getAsLong() == taskId && file.has("label")
                    && label.equals(file.get("label").getAsString())) {
                return file;
            }
        }
        // Fails instead of returning null, so a missing upload is reported by label and task.
        throw new AssertionError("no file " + label + " of task " + taskId + " on the server");
    }

    /**
     * Returns the task's taskStatus, or null when the snapshot lacks the task; callers write
     * "COM".equals(...) so null just means keep waiting.
     */
    private String serverTaskStatus(long taskId) {
        for (JsonElement t : server.snapshot().getAsJsonArray("tasks")) {
            if (t.getAsJsonObject().get("taskId").getAsLong() == taskId) {
                return t.getAsJsonObject().get("taskStatus").getAsString();
            }
        }
        return null;
    }

    /**
     * taskParts maps task ids, as strings, to part arrays; an absent task gives an empty array, so
     * size checks inside waitFor keep polling instead of throwing.
     */
    private JsonArray serverParts(long taskId) {
        JsonObject parts = server.snapshot().getAsJsonObject("taskParts");
        return parts.has(String.valueOf(taskId)) ? parts.getAsJsonArray(String.valueOf(taskId)) : new JsonArray();
    }

    /** The message of the alert shown last. */
    private static String shownMessage() {
        // Idles so a dialog raised by the last click is the latest one; that dialog must be an
        // AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Picks the item with this text in the latest list dialog. */
    private static void chooseItem(Activity activity, int text) {
        // Compares each item's toString with the string resource, in the list of the latest
        // AlertDialog.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(text))) {
                // Clicks by position with no view, which runs the dialog's item listener.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + activity.getString(text));
    }

    /** Scrolls the list to the row that shows this text and taps it; returns the row. */
    private static View tapRow(Activity activity, ListView list, String text) {
        // Waits for an adapter and at least one laid-out row, as the rows load after the screen
        // opens.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only laid-out rows can be read, so each position is scrolled into view in turn and
            // its child index shifted by the first visible position.
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            // The text must end a shown line: "Vehicle check" matches the line "Vehicle check" but
            // not "Vehicle check list".
            if (shownText(row).contains(text + "\n")) {
                // Passes the row and its adapter id, so the listener gets the arguments a real tap
                // would give.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return row;
            }
        }
        // The failure lists all the text the list shows.
        throw new AssertionError("no row " + text + " in " + shownText(list));
    }

    /** The input shown under the form field's label (a check box: the box). */
    private static View field(Activity form, String label) {
        // Searches the whole window depth first; the first TextView whose text starts with the
        // label wins, so "Work done" also matches a label "Work done *".
        TextView found = findLabel(form.getWindow().getDecorView(), label);
        if (found instanceof CheckBox) {
            return found; // a check box is its own label
        }
        android.view.ViewGroup parent = (android.view.ViewGroup) found.getParent();
        // The input is the sibling right after the label in the same parent, so the form must
        // place each input directly after its label.
        return parent.getChildAt(parent.indexOfChild(found) + 1);
    }

    private static TextView findLabel(View root, String label) {
        // EditTexts are TextViews too; they are excluded so a typed value is never taken for a
        // label.
        if (root instanceof TextView && !(root instanceof EditText) && ((TextView) root).getText().toString().startsWith(label)) {
            return (TextView) root;
        }
        // The loop guard also checks for ViewGroup, so a leaf view that is not the label ends with
        // null.
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            TextView found = findLabel(((android.view.ViewGroup) root).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EditText findEditText(View root) {
        // Depth first, so with several EditTexts the first child at each level is searched first
        // and its first EditText returned.
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            EditText found = findEditText(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts the view shows, one a line, after the pending layout. */
    private static String shown(View root) {
        // Idles first so a pending layout or adapter refresh has run before the texts are
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        return shownText(root);
    }

    private static String shownText(View root) {
        StringBuilder text = new StringBuilder();
        // Only TextViews that are shown (visible with every ancestor visible and attached) count,
        // each followed by a newline; Buttons and CheckBoxes are TextViews too. A row showing
        // Gasket with quantity 3 gives "Gasket\n3\n".
        if (root instanceof TextView && root.isShown()) {
            text.append(((TextView) root).getText()).append('\n');
        }
        // Children are visited in index order, so texts come out in view-tree order rather than
        // screen position.
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                text.append(shownText(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Loads the first of two downloaded parts catalogues, adds 2 of a catalogue part as unplanned
     * after an empty and a .5 quantity are refused, and checks that closing the task sends that
     * part.
     */
    @Test
    public void partFromALoadedCatalogueIsSentWhenTheTaskCloses() throws Exception {
        MyTasksActivity tasks = openTask("tech1", 5002);
        // The catalogue files must all be on the device before the catalogue screen counts them.
        waitForDownloads();
        ActivityController<PartsActivity> partsScreen = Robolectric.buildActivity(PartsActivity.class,
                option(tasks, R.string.select_part)).setup();
        PartsActivity parts = partsScreen.get();
        parts.findViewById(R.id.addPartFloatingButton).performClick();
        chooseItem(parts, R.string.chose_existing_part);
        ActivityController<PartsSearchActivity> searchScreen = Robolectric.buildActivity(PartsSearchActivity.class,
                TestSupport.nextStarted(parts)).setup();
        PartsSearchActivity search = searchScreen.get();
        // No catalogue is loaded yet, so the search screen shows its no-catalogue layout.
        assertTrue(search.findViewById(R.id.noCatalogFileLayout).isShown());

        // Menu.FIRST + 1 opens the catalogue file list.
        shadowOf(search).clickMenuItem(android.view.Menu.FIRST + 1);
        CatalogFilesMenuActivity catalogs = start(CatalogFilesMenuActivity.class, TestSupport.nextStarted(search));
        ListView files = catalogs.findViewById(R.id.cataloglist);
        assertEquals(2, files.getAdapter().getCount());
        // Picks the first file and confirms loading it.
        files.performItemClick(files.getChildAt(0), 0, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Robolectric records a started service without running it, so the intent is taken and the
        // IntentService is run by hand; the catalogue screen then finishes.
        Intent load = shadowOf(catalogs).getNextStartedService();
        assertEquals(PartsCatalogLoadDBService.class.getName(), load.getComponent().getClassName());
        Robolectric.buildIntentService(PartsCatalogLoadDBService.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(catalogs.isFinishing());

        // Pauses and resumes the search screen so its resume-time work sees the loaded catalogue
        // before the list is read.
        searchScreen.pause().resume();
        ListView found = search.findViewById(R.id.searchPartsListView);
        View row = tapRow(search, found, "Expansion vessel 8L");
        // An empty quantity is refused with the supply error.
        row.findViewById(R.id.quantityAddButton).performClick();
        assertEquals(search.getString(R.string.parts_supply_errorstring), shownMessage());
        ((TextView) row.findViewById(R.id.quantityEditText)).setText(".5");
        // .5 is refused as an invalid value.
        row.findViewById(R.id.quantityAddButton).performClick();
        assertEquals(search.getString(R.string.please_enter_valid_value), shownMessage());
        ((TextView) row.findViewById(R.id.quantityEditText)).setText("2");
        // A quantity of 2 is accepted, and the search screen finishes.
        row.findViewById(R.id.quantityAddButton).performClick();
        assertTrue(search.isFinishing());
        partsScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The parts screen now lists one unplanned part, its description and quantity on the lines
        // after the group header.
        assertTrue(shown(parts.findViewById(R.id.partsList)).contains("Unplanned parts (1)\nExpansion vessel 8L\n2\n"));

        partsScreen.pause().stop().destroy();
        close(tasks);
        // The sent part carries the catalogue guid, the quantity as a number and the unplanned
        // flag.
        TestSupport.waitFor(() -> serverParts(5002).size() == 1);
        JsonObject sent = serverParts(5002).get(0).getAsJsonObject();
        assertEquals("P-101", sent.get("guid").getAsString());
        assertEquals(2.0, sent.get("quantityUsed").getAsDouble(), 0);
        assertTrue(sent.get("unplanned").getAsBoolean());
    }

    /**
     * The custom part form requires a cost, keeps at most two decimals in it, and refuses a second
     * part whose description differs only in case and a trailing space, so the parts list keeps
     * one Gasket.
     */
    @Test
    public void customPartNeedsItsFieldsAndADescriptionOfItsOwn() {
        MyTasksActivity tasks = openTask("tech1", 5002);
        ActivityController<PartsActivity> partsScreen = Robolectric.buildActivity(PartsActivity.class,
                option(tasks, R.string.select_part)).setup();
        PartsActivity parts = partsScreen.get();
        PartsAddActivity add = openCustomPartForm(parts);
        EditText description = add.findViewById(R.id.partDescription);
        EditText quantity = add.findViewById(R.id.partsQuantityEditText);
        EditText cost = add.findViewById(R.id.partsCostEditText);
        description.setText("Gasket");
        quantity.setText("3");
        // Menu.FIRST saves; with no cost the part is refused.
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(add.getString(R.string.mandatory_fields), shownMessage());
        // Appends one character at a time, as keystrokes would.
        for (char key : "1.255".toCharArray()) {
            cost.append(String.valueOf(key)); // the last 5 is one decimal too many
        }
        assertEquals("1.25", cost.getText().toString());
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        // Saved parts show in the form's own list as description, then quantity.
        assertEquals("Gasket\n3\n", shown(add.findViewById(R.id.partsAddList)));

        // Lower case with a trailing space: the form still treats this as the same part.
        description.setText("gasket ");
        quantity.setText("1");
        cost.setText("2");
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(add.getString(R.string.existing_part_err_msg), shownMessage());
        // Closing the form leaves the parts screen with only the first Gasket.
        add.finish();
        partsScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(parts.findViewById(R.id.partsList)).contains("Unplanned parts (1)\nGasket\n3\n"));
    }

    /**
     * Editing a listed custom part replaces its quantity instead of adding a row, and the edited
     * part still blocks a new one with the same description.
     */
    @Test
    public void customPartEditedThenAddedAgainIsStillADuplicate() {
        MyTasksActivity tasks = openTask("tech1", 5002);
        PartsActivity parts = Robolectric.buildActivity(PartsActivity.class,
                option(tasks, R.string.select_part)).setup().get();
        PartsAddActivity add = openCustomPartForm(parts);
        EditText description = add.findViewById(R.id.partDescription);
        EditText quantity = add.findViewById(R.id.partsQuantityEditText);
        EditText cost = add.findViewById(R.id.partsCostEditText);
        description.setText("Gasket");
        quantity.setText("3");
        cost.setText("1");
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        ListView list = add.findViewById(R.id.partsAddList);
        // Tapping the first row loads it into the form, so the next save updates that row.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        quantity.setText("4");
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        assertEquals("Gasket\n4\n", shown(list));

        description.setText("Gasket");
        quantity.setText("1");
        cost.setText("2");
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(add.getString(R.string.existing_part_err_msg), shownMessage());
        // The refused add leaves the list as it was.
        assertEquals("Gasket\n4\n", shown(list));
    }

    /**
     * On tech2's task 5003, a task photo needs a picture and a note, and the note "signature" is
     * refused. The one planned part's used quantity goes from 4 to 5, and closing sends both
     * photos and the new quantity.
     */
    @Test
    public void photoAndPlannedPartUsedReachTheServerWhenTheTaskCloses() throws Exception {
        MyTasksActivity tasks = openTask("tech2", 5003);
        TaskPhotoActivity photo = start(TaskPhotoActivity.class, option(tasks, R.string.attach_photos));
        photo.findViewById(R.id.task_close_photocapture).performClick();
        // Capturing before a picture is taken gives the description error.
        assertEquals(photo.getString(R.string.picture_description_not_selected), shownMessage());
        TestSupport.takePhoto(photo);
        EditText notes = photo.findViewById(R.id.task_close_photonotes);
        notes.setText("signature");
        photo.findViewById(R.id.task_close_photocapture).performClick();
        assertEquals(photo.getString(R.string.signature_word_not_selected), shownMessage());
        notes.setText("Meter before");
        photo.findViewById(R.id.task_close_photocapture).performClick();
        assertTrue(photo.isFinishing());

        ActivityController<PartsActivity> partsScreen = Robolectric.buildActivity(PartsActivity.class,
                option(tasks, R.string.select_part)).setup();
        PartsActivity parts = partsScreen.get();
        ExpandableListView list = parts.findViewById(R.id.partsList);
        TestSupport.waitFor(() -> { // the task's parts may still be on their way from the server
            // Each poll pauses and resumes the screen and expands the planned group, whose child
            // rows stay hidden until expanded.
            partsScreen.pause().resume();
            list.expandGroup(0);
            return shown(list).equals("Planned parts (1)\nCircuit breaker 16A\n4\n");
        });
        // Flat position 0 is the group header, so position 1 is the planned part itself.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.partQtyEditText)).setText("5");
        dialog.findViewById(R.id.partSave).performClick();
        // Saving the quantity dialog finishes the parts screen.
        assertTrue(parts.isFinishing());

        ActivityController<TaskCloseActivity> closeScreen = openClose(tasks);
        TaskCloseActivity close = closeScreen.get();
        addClosePhoto(closeScreen, "Meter after");
        assertEquals("Meter after\n", shown(close.findViewById(R.id.task_close_photo_list)));
        closeTask(close);
        // Polls until the first sent part reports 5 used; the two photos are then looked up by
        // their notes.
        TestSupport.waitFor(() -> serverParts(5003).get(0).getAsJsonObject().get("quantityUsed").getAsDouble() == 5);
        for (String label : new String[]{"Meter before", "Meter after"}) {
            JsonObject file = serverFile(5003, label);
            // Each photo's content must decode to at least one byte.
            assertTrue(Base64.getDecoder().decode(file.get("content").getAsString()).length > 0);
        }
    }

    /**
     * A custom part added while the planned part is left untouched is still sent, and the task
     * still closes, with both parts on the server.
     */
    @Test
    public void partAddedBesideAnUntouchedPlannedPartIsSentAndTheTaskCloses() {
        MyTasksActivity tasks = openTask("tech2", 5003);
        // The planned part comes from the server first, stored as sent.
        TestSupport.waitFor(() -> DelegatePartsCatalogAPI.getInstance().getTaskPartsListByTaskId(5003).size() == 1);
        ActivityController<PartsActivity> partsScreen = Robolectric.buildActivity(PartsActivity.class,
                option(tasks, R.string.select_part)).setup();
        PartsActivity parts = partsScreen.get();
        PartsAddActivity add = openCustomPartForm(parts);
        ((EditText) add.findViewById(R.id.partDescription)).setText("Gasket");
        ((EditText) add.findViewById(R.id.partsQuantityEditText)).setText("3");
        ((EditText) add.findViewById(R.id.partsCostEditText)).setText("2");
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        // Finishing the form keeps the part it saved.
        add.finish();
        // The parts screen is destroyed before the close screen opens.
        partsScreen.pause().stop().destroy();
        closeTask(openClose(tasks).get()); // no signature nor photo asked of tech2
        TestSupport.waitFor(() -> "COM".equals(serverTaskStatus(5003)));
        // Index 0 holds the planned part that came from the server, so the custom part is at index
        // 1.
        assertEquals("Gasket", serverParts(5003).get(1).getAsJsonObject().get("description").getAsString());
    }

    /**
     * Opening a closure photo for editing and leaving with Up keeps the photo and its note in the
     * close screen's list.
     */
    @Test
    public void aClosurePhotoLeftByUpWhileEditingStaysListed() throws Exception {
        ActivityController<TaskCloseActivity> closeScreen = openClose(openTask("tech1", 5002));
        TaskCloseActivity close = closeScreen.get();
        addClosePhoto(closeScreen, "Filter");
        LinearLayout photos = close.findViewById(R.id.task_close_photo_list);
        // Tapping the photo's row opens the photo editor.
        photos.getChildAt(0).performClick();
        TaskClosePhotoActivity edit = start(TaskClosePhotoActivity.class, TestSupport.nextStarted(close));
        // android.R.id.home is the Up action.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        closeScreen.pause().resume();
        // Exactly one row remains, still reading Filter.
        assertEquals(1, photos.getChildCount());
        assertEquals("Filter", ((TextView) photos.getChildAt(0)).getText().toString());
    }

    /**
     * Completing asks for the signature, then for one photo, and then sends both, with the
     * signature as a PNG that holds the drawn stroke.
     */
    @Test
    public void completingNeedsTheCustomersSignatureAndAClosurePhotoWhichAreSent() throws Exception {
        MyTasksActivity tasks = openTask("tech1", 5002); // signature and one photo, says the configuration
        TaskCloseActivity close = openClose(tasks).get();
        ((RadioButton) close.findViewById(R.id.task_close_complete)).setChecked(true);
        // Submitting as complete with nothing attached reports the missing signature first.
        close.findViewById(R.id.task_close_submit).performClick();
        assertEquals(close.getString(R.string.task_close_signature_required), shownMessage());
        TestSupport.signTask(close);
        close.findViewById(R.id.task_close_submit).performClick();
        // Once signed, the minimum photo count of 1 is reported.
        assertEquals(close.getString(R.string.task_close_min_photos, 1), shownMessage());
        TestSupport.takeClosePhoto(close, "Burner open");
        closeTask(close);
        TestSupport.waitFor(() -> "COM".equals(serverTaskStatus(5002)));
        JsonObject signature = serverFile(5002, "Signature");
        // The signature file is named from the task id: 5002_Signature.png.
        assertEquals("5002_Signature.png", signature.get("fileName").getAsString());
        byte[] png = Base64.getDecoder().decode(signature.get("content").getAsString());
        // In every PNG file, bytes 1 to 3 spell PNG, after the 0x89 first byte of the signature.
        assertEquals("PNG", new String(png, 1, 3));
        assertTrue(inked(BitmapFactory.decodeByteArray(png, 0, png.length))); // holds the stroke drawn
        assertTrue(Base64.getDecoder().decode(serverFile(5002, "Burner open").get("content").getAsString()).length > 0);
    }

    /**
     * A photo sent when task 5002 closes is found again from a cloned next visit: in its previous
     * attachments, downloaded on one tap and opened on the next; in the site history; and in the
     * closed task's own details.
     */
    @Test
    public void aPhotoSentWithACloseIsAPreviousAttachmentOfTheNextVisitDownloadsAndOpens() throws Exception {
        ActivityController<MyTasksActivity> screen = openTaskScreen("tech1", 5002);
        MyTasksActivity tasks = screen.get();
        ActivityController<TaskCloseActivity> closeScreen = openClose(tasks);
        TestSupport.signTask(closeScreen.get());
        addClosePhoto(closeScreen, "Boiler after");
        closeTask(closeScreen.get());
        TestSupport.waitFor(() -> "COM".equals(serverTaskStatus(5002)));

        // The next visit at the site: the closed task cloned to me.
        CloneTaskActivity clone = start(CloneTaskActivity.class, option(tasks, R.string.clone_task));
        ((EditText) clone.findViewById(R.id.taskCustomerEditText)).setText("Mme Roux");
        // Creating the clone raises a choice dialog, answered with its first item.
        clone.findViewById(R.id.createCloneTaskButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // to me
        // The clone is task 5006 on the server, polled until its status is FDS.
        TestSupport.waitFor(() -> "FDS".equals(serverTaskStatus(5006)));
        // Dismisses the dialog shown once the clone is made.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Resuming My Tasks lets the clone appear in the list before it is selected.
        screen.pause().resume();
        showTask(tasks, 5006);
        tasks.findViewById(R.id.historical_attachments_listLayout).performClick();
        HistoricalAttchmentsActivity attachments = start(HistoricalAttchmentsActivity.class, TestSupport.nextStarted(tasks));
        GridView photos = attachments.findViewById(R.id.photosGridView);
        // The grid names the photo by its file name: the note plus .jpg.
        assertEquals("Boiler after.jpg\n", shown(photos));
        photos.performItemClick(photos.getChildAt(0), 0, 0); // downloads it
        // The download shows a dialog; the wait ends when it closes.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Reads the record downloaded with type history for the clone, then compares the file on
        // disk byte for byte with the server's content.
        FileUpload photo = DelegateFileUploadAPI.getInstance().getDownloadedFileForSiteHistoryAndHistorical(5006, "Boiler after.jpg", "history").get(0);
        assertArrayEquals(Base64.getDecoder().decode(serverFile(5002, "Boiler after").get("content").getAsString()),
                Files.readAllBytes(Paths.get(photo.getFileLocation(), photo.getFileName())));
        // A fresh view built for position 0 now has a thumbnail drawable.
        assertNotNull(((ImageView) photos.getAdapter().getView(0, null, photos).findViewById(R.id.grid_image)).getDrawable());
        photos.performItemClick(photos.getChildAt(0), 0, 0); // opens it
        assertPhotoShown();

        // The same photo from the site history of the next visit: downloaded on a tap, then opened.
        TaskSiteHistoryActivity history = start(TaskSiteHistoryActivity.class, option(tasks, R.string.site_history));
        ListView visits = history.findViewById(R.id.siteHistoryTasklist);
        TestSupport.waitFor(() -> visits.getAdapter() != null);
        visits.performItemClick(visits.getChildAt(0), 0, 0); // 5002, the one closed visit there
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) history.findViewById(R.id.innerphotolayout)).getChildAt(0).findViewById(R.id.thumbnailImage).performClick();
        // The tap downloads before it opens, so the wait is for the latest dialog to hold the
        // photo view.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.photo_image) != null);
        assertPhotoShown();

        // And from the closed task's own detail: back to the list, the Closed tab, the task.
        tasks.onBackPressed();
        // Tab 1 of My Tasks lists closed tasks.
        tasks.myTasksViewHandler.tabLayout.getTabAt(1).select();
        showTask(tasks, 5002);
        ((ViewGroup) tasks.findViewById(R.id.innerphotolayout)).getChildAt(0).findViewById(R.id.thumbnailImage).performClick();
        assertPhotoShown();
    }

    /** Whether the image has a pixel of the pad's black ink. */
    private static boolean inked(Bitmap image) {
        // Scans column by column and stops at the first opaque pixel with red below 128:
        // 0xFF202020 counts, but half-transparent black (alpha 0x80) does not.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (Color.alpha(image.getPixel(x, y)) == 255 && Color.red(image.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        // A blank or fully transparent pad gives false.
        return false;
    }

    /** The photo dialog shown last holds the close photo, cropped square from the camera's 40x30. */
    private static void assertPhotoShown() {
        // Idles so the tap's dialog is up before its drawable is read.
        shadowOf(Looper.getMainLooper()).idle();
        Drawable image = ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.photo_image)).getDrawable();
        // The intrinsic size is the bitmap's, so 30 on both sides shows the crop.
        assertEquals(30, image.getIntrinsicWidth());
        assertEquals(30, image.getIntrinsicHeight());
    }

    /**
     * Task 5001's one closure form, template T-100, opens directly. It refuses to save until its
     * required field is filled and shows a field only for one outcome. It is sent with values
     * keyed by field id rather than label.
     */
    @Test
    public void closureFormFromTheServerChecksItsRulesAndIsSent() {
        MyTasksActivity tasks = openTask("tech1", 5001);
        tasks.findViewById(R.id.taskProgressbutton).performClick(); // accept
        // The template must be stored before the option can open it.
        TestSupport.waitFor(() -> DelegateTemplateAPI.getInstance().getTemplate("T-100") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With one form the option starts FormGenerator directly, while task 5002's two forms go
        // through FormListActivity.
        Intent formIntent = option(tasks, R.string.closureattributes);
        FormGenerator form = start(FormGenerator.class, formIntent);
        assertTrue(shown(form.getWindow().getDecorView()).startsWith("Boiler service report\nEXT-5001\n"));
        shadowOf(form).clickMenuItem(android.view.Menu.FIRST + 2); // save
        // A missing required field shows its message as a toast, and the form stays open.
        assertEquals("Describe the work done", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // Parts needed stays hidden until the outcome at spinner position 3 is selected.
        assertFalse(shown(form.getWindow().getDecorView()).contains("Parts needed"));
        ((Spinner) field(form, "Outcome")).setSelection(3); // Needs parts
        assertTrue(shown(form.getWindow().getDecorView()).contains("Parts needed"));
        ((EditText) field(form, "Parts needed")).setText("Ignition electrode");
        ((EditText) field(form, "Work done")).setText("Burner cleaned");
        shadowOf(form).clickMenuItem(android.view.Menu.FIRST + 2);
        assertTrue(form.isFinishing());
        assertEquals(2, shadowOf(form).getResultCode());

        // Robolectric does not hand the form's result to My Tasks, so it is delivered by hand; My
        // Tasks then sends the form.
        shadowOf(tasks).receiveResult(formIntent, 2, shadowOf(form).getResultIntent());
        TestSupport.waitFor(() -> server.snapshot().has("formData"));
        JsonObject sent = server.snapshot().getAsJsonArray("formData").get(0).getAsJsonObject();
        assertEquals(5001, sent.get("taskId").getAsLong());
        // The result's uuid extra is the id the server stores for the submission.
        assertEquals(shadowOf(form).getResultIntent().getStringExtra("uuid"), sent.getAsJsonObject("formData").get("id").getAsString());
        JsonObject values = sent.getAsJsonObject("formData").getAsJsonObject("values");
        assertEquals("Burner cleaned", values.getAsJsonObject("workDone").get("value").getAsString());
        assertEquals("Ignition electrode", values.getAsJsonObject("partsNeeded").get("value").getAsString());
    }

    /**
     * Task 5002 has two forms, so the option opens a list; the one picked is sent with its
     * template id, and its check box value is sent as the string true.
     */
    @Test
    public void taskWithTwoFormsListsThemAndTheOnePickedIsSent() {
        MyTasksActivity tasks = openTask("tech1", 5002);
        // The second template, T-200, must be stored before the list opens.
        TestSupport.waitFor(() -> DelegateTemplateAPI.getInstance().getTemplate("T-200") != null);
        FormListActivity forms = start(FormListActivity.class, option(tasks, R.string.closureattributes));
        ListView list = forms.findViewById(R.id.form_list_view);
        assertEquals("Boiler service report\nVehicle check\n", shown(list));
        tapRow(forms, list, "Vehicle check");
        Intent formIntent = TestSupport.nextStarted(forms);
        FormGenerator form = start(FormGenerator.class, formIntent);
        ((EditText) field(form, "Mileage")).setText("48210");
        ((CheckBox) field(form, "Tyres checked")).setChecked(true);
        shadowOf(form).clickMenuItem(android.view.Menu.FIRST + 2); // save
        assertEquals(2, shadowOf(form).getResultCode());
        // The result goes to the form list, which sends the data.
        shadowOf(forms).receiveResult(formIntent, 2, shadowOf(form).getResultIntent());
        TestSupport.waitFor(() -> server.snapshot().has("formData"));
        JsonObject sent = server.snapshot().getAsJsonArray("formData").get(0).getAsJsonObject();
        assertEquals(5002, sent.get("taskId").getAsLong());
        assertEquals("T-200", sent.get("templateId").getAsString());
        JsonObject values = sent.getAsJsonObject("formData").getAsJsonObject("values");
        assertEquals("48210", values.getAsJsonObject("mileage").get("value").getAsString());
        assertEquals("true", values.getAsJsonObject("tyres").get("value").getAsString());
    }

    /**
     * Logs work hours on task 5002 and finds work order WO-77. Approval is refused without the
     * signatory's name and then without a signature. Once both are given it is sent.
     */
    @Test
    public void workOrderApprovalWithTheCustomersSignatureIsSent() {
        MyTasksActivity tasks = openTask("tech1", 5002);
        TaskCloseWorkHours hours = start(TaskCloseWorkHours.class, option(tasks, R.string.enter_task_hours));
        TestSupport.waitFor(() -> ((Spinner) hours.findViewById(R.id.tasktimesubtypespinner)).getSelectedItem() != null); // "Work"
        pickTime(hours.findViewById(R.id.startTimeEditText), 0, 0);
        hours.findViewById(R.id.jobHoursSave).performClick();
        // Polls until task 5002 has at least one taskHours entry on the server.
        TestSupport.waitFor(() -> {
            for (JsonElement t : server.snapshot().getAsJsonArray("tasks")) {
                if (t.getAsJsonObject().get("taskId").getAsLong() == 5002) {
                    return t.getAsJsonObject().has("taskHours") && t.getAsJsonObject().getAsJsonArray("taskHours").size() > 0;
                }
            }
            return false;
        });
        tasks.onBackPressed(); // back from the task to the list
        tasks.findViewById(R.id.workOrderButton).performClick();
        WorkOrderSearchActivity search = start(WorkOrderSearchActivity.class, TestSupport.nextStarted(tasks));
        ((EditText) search.findViewById(R.id.workorder_search_edittext)).setText("WO-77");
        search.findViewById(R.id.workorder_search_button).performClick();
        WorkOrderMainActivity main = start(WorkOrderMainActivity.class, TestSupport.nextStarted(search));
        // The work order list loads from the server and is read until the order's name and the
        // Work line appear.
        TestSupport.waitFor(() -> shown(main.findViewById(R.id.workOrderRecyclier)).contains("Annual maintenance\n\nWork\n"));

        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1); // Approval
        View send = main.findViewById(R.id.workorder_sendbutton);
        send.performClick();
        // Sending with no signatory name is refused first.
        assertEquals(main.getString(R.string.approvar_name_required), shownMessage());
        ((EditText) main.findViewById(R.id.customerSignatoryEditText)).setText("M. Bernard");
        send.performClick();
        assertEquals(main.getString(R.string.approvar_signature_required), shownMessage());

        main.findViewById(R.id.customerSignatureEditText).performClick();
        // The signature field starts the signing screen; its result is passed back by hand, after
        // which the signature image shows.
        Intent signing = TestSupport.nextStarted(main);
        WorkOrderSignatureActivity signature = start(WorkOrderSignatureActivity.class, signing);
        TestSupport.sign(signature);
        shadowOf(main).receiveResult(signing, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertTrue(main.findViewById(R.id.customer_signature_image).isShown());

        send.performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // confirm
        // The send replaces the confirm dialog with another, and the test waits for that before
        // reading the server.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        JsonObject sent = server.snapshot().getAsJsonArray("woApprovals").get(0).getAsJsonObject();
        assertEquals("WO-77", sent.get("woReference").getAsString());
        assertEquals("M. Bernard", sent.get("approvarName").getAsString());
        assertTrue(sent.has("approvarSignatureFileId"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // sent
        assertTrue(main.isFinishing());
    }

    /**
     * The downloaded Safety checklist form, attached to task 5002, is listed in the task details
     * under its file name and uploaded with its text when the task closes.
     */
    @Test
    public void attachedFormIsCopiedToTheTaskAndUploadedWhenItCloses() throws Exception {
        ActivityController<MyTasksActivity> tasksScreen = openTaskScreen("tech1", 5002);
        MyTasksActivity tasks = tasksScreen.get();
        waitForDownloads();
        FileAttachmentActivity attach = start(FileAttachmentActivity.class, option(tasks, R.string.attach_files));
        ListView forms = attach.findViewById(R.id.formattachmentList);
        View row = tapRow(attach, forms, "Safety checklist");
        // Ticking the row's check box selects the form; Menu.FIRST then saves.
        row.findViewById(R.id.checkBox1).performClick();
        shadowOf(attach).clickMenuItem(android.view.Menu.FIRST); // save
        assertTrue(attach.isFinishing());
        // Resuming My Tasks refreshes the details to show the attached file.
        tasksScreen.pause().resume();
        assertTrue(shown(tasks.findViewById(R.id.task_info_fragment_container)).contains("Attach forms\nsafety-checklist.txt\n"));

        close(tasks);
        TestSupport.waitFor(() -> "COM".equals(serverTaskStatus(5002)));
        JsonObject file = serverFile(5002, "Safety checklist");
        assertEquals("safety-checklist.txt", file.get("fileName").getAsString());
        // The uploaded content is the form's text, starting with its title line.
        assertTrue(new String(Base64.getDecoder().decode(file.get("content").getAsString())).startsWith("Safety checklist\n1. Isolate"));
    }

    /**
     * Work is started from the time sheet menu; then, in the R.string.TS_2014 event, picked-up
     * parts are named and a blank name is refused. The names reach the server trimmed and
     * comma-joined in the event with definition id 2014.
     */
    @Test
    public void partsPickedUpAreNamedAndSentWithTheTimeInEvent() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class,
                TestSupport.signIn("tech1", "tech1-pass")).setup().get();
        // The two time sheet details must be stored before the time sheet menu opens.
        TestSupport.waitFor(() -> DelegateTimeSheetAPI.getInstance().getAllTimeSheetDetails().size() == 2);
        // Discards the activity the menu already started, so the next started intent is the tap's.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.timesheetTableRow).performClick();
        ActivityController<TimesheetMenuActivity> menuScreen = Robolectric.buildActivity(TimesheetMenuActivity.class,
                TestSupport.nextStarted(main)).setup();
        TimesheetMenuActivity menu = menuScreen.get();
        ListView rows = menu.findViewById(R.id.genericlist);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        tapRow(menu, rows, menu.getString(R.string.start_work));
        TimeSheetGenericActivity work = start(TimeSheetGenericActivity.class, TestSupport.nextStarted(menu));
        Calendar now = Calendar.getInstance();
        // The start time is the current hour and minute.
        pickTime(work.findViewById(R.id.timesheetStartTimeText), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        shadowOf(work).clickMenuItem(R.id.action_timesheet_save); // work started
        menuScreen.pause().resume();

        tapRow(menu, (ListView) menu.findViewById(R.id.genericlist), menu.getString(R.string.TS_2014));
        ActivityController<TimeSheetGenericActivity> timeInScreen = Robolectric.buildActivity(TimeSheetGenericActivity.class,
                TestSupport.nextStarted(menu)).setup();
        TimeSheetGenericActivity timeIn = timeInScreen.get();
        timeIn.findViewById(R.id.partspickupcollection).performClick();
        Intent pickingUp = TestSupport.nextStarted(timeIn);
        ActivityController<PartsPickupActivity> pickupScreen = Robolectric.buildActivity(PartsPickupActivity.class, pickingUp).setup();
        PartsPickupActivity pickup = pickupScreen.get();
        // A blank name, a plain one and one with a trailing space.
        for (String name : new String[]{" ", "Fuse 10A", "Cable ties "}) {
            shadowOf(pickup).clickMenuItem(R.id.action_add_part);
            // The name goes into the first EditText found in the add dialog.
            EditText input = findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            input.setText(name);
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            // Only the blank name raises a message.
            if (name.trim().isEmpty()) {
                assertEquals(pickup.getString(R.string.partname_cannotbe_empty), shownMessage());
            }
        }
        // Back ends the pickup screen; its result code and intent are then passed to the time-in
        // screen by hand.
        pickup.onBackPressed();
        pickupScreen.pause().stop();
        shadowOf(timeIn).receiveResult(pickingUp, shadowOf(pickup).getResultCode(), shadowOf(pickup).getResultIntent());
        timeInScreen.pause().resume();
        // On screen, the names are joined by a comma and a space, the trailing space is trimmed
        // and the blank name is absent.
        assertEquals("Fuse 10A, Cable ties", ((TextView) timeIn.findViewById(R.id.partspickupcollection)).getText().toString());
        pickTime(timeIn.findViewById(R.id.timesheetStartTimeText), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        shadowOf(timeIn).clickMenuItem(R.id.action_timesheet_save);
        TestSupport.waitFor(() -> {
            for (JsonElement e : server.snapshot().getAsJsonArray("timesheetEvents")) {
                JsonObject event = e.getAsJsonObject();
                if (event.get("eventDefinitionId").getAsInt() == 2014) {
                    // The server gets the same names joined by a bare comma under start attribute
                    // 3006; a failed assertion here ends the wait at the first 2014 event.
                    assertEquals("Fuse 10A,Cable ties", event.getAsJsonObject("startAttributes").get("3006").getAsString());
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Tech3, at a simulated location, scans a vehicle barcode from the driver id screen; the scan
     * shows TRUCK-03 and opens its details with the matching device.
     */
    @Test
    public void scannedVehicleBarcodeShowsTheVehicleAndOpensItsDetails() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions, the background location service and a simulated network fix are
        // set up before sign-in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(BackgroundLocationService.class).create().startCommand(0, 1);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.7300);
        here.setLongitude(4.8600);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Declares camera and autofocus present on the simulated device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("tech3", "tech3-pass")).setup().get();
        // The vehicle view and its click listener come after sign-in work, so the test waits for
        // both.
        TestSupport.waitFor(() -> menu.findViewById(R.id.vehicle_view) != null && menu.findViewById(R.id.vehicle_view).hasOnClickListeners());
        menu.findViewById(R.id.vehicle_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Yes, drive a vehicle
        DriverIdActivity driverId = start(DriverIdActivity.class, TestSupport.nextStarted(menu));

        android.view.Menu actions = ((Toolbar) driverId.findViewById(R.id.trimbletoolbar)).getMenu();
        MenuItem scanItem = null;
        // Finds the toolbar action titled Scan; if several share the title, the last is kept.
        for (int i = 0; i < actions.size(); i++) {
            if ("Scan".equals(String.valueOf(actions.getItem(i).getTitle()))) {
                scanItem = actions.getItem(i);
            }
        }
        actions.performIdentifierAction(scanItem.getItemId(), 0);
        BarcodeScanActivity scan = start(BarcodeScanActivity.class, TestSupport.nextStarted(driverId));
        // The scan screen starts an outside scanner by intent action; its result is supplied by
        // hand with result and format extras.
        Intent scanner = shadowOf(scan).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4006381333955").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        View vehicleInfo = scan.findViewById(R.id.vehicle_info_button);
        // The vehicle lookup finishes asynchronously, and the info button turns visible when it
        // does.
        TestSupport.waitFor(() -> vehicleInfo.getVisibility() == View.VISIBLE);
        assertEquals("TRUCK-03\n", shown(scan.findViewById(R.id.progresslayout)));
        vehicleInfo.performClick();
        Intent details = TestSupport.nextStarted(scan);
        assertEquals(VehicleDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The Device travels as a parcelable extra keyed by a string resource.
        Device device = details.getParcelableExtra(scan.getString(R.string.driver_id_intent_device_object));
        assertEquals("TRUCK-03", device.getDeviceLabel());
        assertEquals(2003, device.getDeviceId());
    }
}
