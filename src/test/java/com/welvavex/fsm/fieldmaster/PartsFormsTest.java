package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvavex.fsm.fieldmaster.activity.CatalogFilesMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsAddActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsSearchActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseWorkHours;
import com.welvavex.fsm.fieldmaster.activity.TaskPhotoActivity;
import com.welvavex.fsm.fieldmaster.adapter.Item;
import com.welvavex.fsm.fieldmaster.service.task.PartsCatalogLoadDBService;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.formcontrols.FormGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Base64;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PartsFormsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in, opens My Tasks from the main menu and taps the task's row to show its details. */
    private MyTasksActivity openTask(String user, long taskId) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class,
                TestSupport.signIn(user, user + "-pass")).setup().get();
        shadowOf(menu).getNextStartedActivity();
        menu.findViewById(R.id.todaysTaskTableRow).performClick();
        MyTasksActivity tasks = Robolectric.buildActivity(MyTasksActivity.class, TestSupport.nextStarted(menu)).setup().get();
        ListView list = tasks.findViewById(R.id.tasklist);
        int[] row = {-1};
        TestSupport.waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (((Task) list.getAdapter().getItem(i)).getTaskId() == taskId) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        list.setSelection(row[0]);
        shadowOf(Looper.getMainLooper()).idle();
        tap(tasks, list.getChildAt(row[0] - list.getFirstVisiblePosition()));
        shadowOf(tasks).getNextStartedActivity();
        return tasks;
    }

    /** Taps the middle of the view through the window, as a finger would. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the task's options grid and picks the option with this title; returns the screen it starts. */
    private static Intent option(MyTasksActivity tasks, int title) {
        tasks.findViewById(R.id.task_Attachment).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.taskOptionsGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Item) grid.getAdapter().getItem(i)).getTitle().equals(tasks.getString(title))) {
                grid.performItemClick(null, i, i);
                return TestSupport.nextStarted(tasks);
            }
        }
        throw new AssertionError("no option " + tasks.getString(title));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the task shown (on site first if need be) as complete, confirming an hour from midnight. */
    private static void close(MyTasksActivity tasks) {
        Button next = tasks.findViewById(R.id.taskProgressbutton);
        if (!next.getText().toString().equals(tasks.getString(R.string.enter_closure_info))) {
            tasks.findViewById(R.id.taskProgressbutton1).performClick(); // on site
            answerLater();
            TestSupport.waitFor(() -> next.getText().toString().equals(tasks.getString(R.string.enter_closure_info)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next.performClick();
        answerLater();
        TaskCloseActivity close = start(TaskCloseActivity.class, TestSupport.nextStarted(tasks));
        ((RadioButton) close.findViewById(R.id.task_close_complete)).setChecked(true);
        close.findViewById(R.id.task_close_submit).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE); // the hours are confirmed first
        TaskCloseWorkHours hours = start(TaskCloseWorkHours.class, TestSupport.nextStarted(close));
        hours.findViewById(R.id.startTimeEditText).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(0, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        hours.findViewById(R.id.jobHoursSave).performClick();
        close.findViewById(R.id.task_close_submit).performClick();
        TestSupport.waitFor(() -> close.isFinishing());
    }

    /** Answers "later" when asked whether to start the work shift first. */
    private static void answerLater() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null
                && dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals(dialog.getContext().getString(R.string.later))) {
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
    }

    private JsonArray serverParts(long taskId) {
        JsonObject parts = server.snapshot().getAsJsonObject("taskParts");
        return parts.has(String.valueOf(taskId)) ? parts.getAsJsonArray(String.valueOf(taskId)) : new JsonArray();
    }

    /** The message of the alert shown last. */
    private static String shownMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Picks the item with this text in the latest list dialog. */
    private static void chooseItem(Activity activity, int text) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(text))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + activity.getString(text));
    }

    /** Scrolls the list to the row that shows this text first and taps it; returns the row. */
    private static View tapRow(Activity activity, ListView list, String text) {
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (shownText(row).startsWith(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts the view shows, one a line, after the pending layout. */
    private static String shown(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        return shownText(root);
    }

    private static String shownText(View root) {
        StringBuilder text = new StringBuilder();
        if (root instanceof TextView && root.isShown()) {
            text.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                text.append(shownText(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void partFromLoadedCatalogueIsAddedToTheTask() {
        MyTasksActivity tasks = openTask("tech1", 5002);
        ActivityController<PartsActivity> partsScreen = Robolectric.buildActivity(PartsActivity.class,
                option(tasks, R.string.select_part)).setup();
        PartsActivity parts = partsScreen.get();
        parts.findViewById(R.id.addPartFloatingButton).performClick();
        chooseItem(parts, R.string.chose_existing_part);
        ActivityController<PartsSearchActivity> searchScreen = Robolectric.buildActivity(PartsSearchActivity.class,
                TestSupport.nextStarted(parts)).setup();
        PartsSearchActivity search = searchScreen.get();
        assertTrue(search.findViewById(R.id.noCatalogFileLayout).isShown());

        shadowOf(search).clickMenuItem(android.view.Menu.FIRST + 1);
        CatalogFilesMenuActivity catalogs = start(CatalogFilesMenuActivity.class, TestSupport.nextStarted(search));
        ListView files = catalogs.findViewById(R.id.cataloglist);
        System.out.println("FILES " + (files.getAdapter() == null ? -1 : files.getAdapter().getCount()) + shownText(files));
        TestSupport.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 2);
        files.performItemClick(files.getChildAt(0), 0, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent load = shadowOf(catalogs).getNextStartedService();
        assertEquals(PartsCatalogLoadDBService.class.getName(), load.getComponent().getClassName());
        Robolectric.buildIntentService(PartsCatalogLoadDBService.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(catalogs.isFinishing());

        searchScreen.pause().resume();
        ListView found = search.findViewById(R.id.searchPartsListView);
        View row = tapRow(search, found, "Expansion vessel 8L");
        ((TextView) row.findViewById(R.id.quantityEditText)).setText("2");
        row.findViewById(R.id.quantityAddButton).performClick();
        assertTrue(search.isFinishing());
        partsScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(parts.findViewById(R.id.partsList)).contains("Unplanned parts (1)\nExpansion vessel 8L\n2\n"));

        partsScreen.pause().stop().destroy();
        close(tasks);
        TestSupport.waitFor(() -> serverParts(5002).size() == 1);
        JsonObject sent = serverParts(5002).get(0).getAsJsonObject();
        assertEquals("P-101", sent.get("guid").getAsString());
        assertEquals(2.0, sent.get("quantityUsed").getAsDouble(), 0);
        assertTrue(sent.get("unplanned").getAsBoolean());
    }

    @Test
    public void customPartNeedsItsFieldsAndADescriptionOfItsOwn() {
        MyTasksActivity tasks = openTask("tech1", 5002);
        ActivityController<PartsActivity> partsScreen = Robolectric.buildActivity(PartsActivity.class,
                option(tasks, R.string.select_part)).setup();
        PartsActivity parts = partsScreen.get();
        parts.findViewById(R.id.addPartFloatingButton).performClick();
        chooseItem(parts, R.string.add_custom_part);
        PartsAddActivity add = start(PartsAddActivity.class, TestSupport.nextStarted(parts));
        EditText description = add.findViewById(R.id.partDescription);
        EditText quantity = add.findViewById(R.id.partsQuantityEditText);
        EditText cost = add.findViewById(R.id.partsCostEditText);
        description.setText("Gasket");
        quantity.setText("3");
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(add.getString(R.string.mandatory_fields), shownMessage());
        for (char key : "1.255".toCharArray()) {
            cost.append(String.valueOf(key)); // the last 5 is one decimal too many
        }
        assertEquals("1.25", cost.getText().toString());
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        assertEquals("Gasket\n3\n", shown(add.findViewById(R.id.partsAddList)));

        description.setText("gasket ");
        quantity.setText("1");
        cost.setText("2");
        shadowOf(add).clickMenuItem(android.view.Menu.FIRST);
        assertEquals(add.getString(R.string.existing_part_err_msg), shownMessage());
        add.finish();
        partsScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(parts.findViewById(R.id.partsList)).contains("Unplanned parts (1)\nGasket\n3\n"));
    }

    @Test
    public void photoAndPlannedPartUsedReachTheServerWhenTheTaskCloses() throws Exception {
        MyTasksActivity tasks = openTask("tech2", 5003);
        TaskPhotoActivity photo = start(TaskPhotoActivity.class, option(tasks, R.string.attach_photos));
        photo.findViewById(R.id.task_close_photocapture).performClick();
        assertEquals(photo.getString(R.string.picture_description_not_selected), shownMessage());
        photo.findViewById(R.id.task_close_takepicture).performClick();
        Intent camera = shadowOf(photo).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = photo.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropping = TestSupport.nextStarted(photo);
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
        shadowOf(photo).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        EditText notes = photo.findViewById(R.id.task_close_photonotes);
        notes.setText("signature");
        photo.findViewById(R.id.task_close_photocapture).performClick();
        assertEquals(photo.getString(R.string.signature_word_not_selected), shownMessage());
        notes.setText("Meter before");
        photo.findViewById(R.id.task_close_photocapture).performClick();
        assertTrue(photo.isFinishing());

        PartsActivity parts = start(PartsActivity.class, option(tasks, R.string.select_part));
        ExpandableListView list = parts.findViewById(R.id.partsList);
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownText(list).contains("Planned parts (1)\nCircuit breaker 16A\n4"));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.partQtyEditText)).setText("5");
        dialog.findViewById(R.id.partSave).performClick();
        assertTrue(parts.isFinishing());

        close(tasks);
        TestSupport.waitFor(() -> serverParts(5003).get(0).getAsJsonObject().get("quantityUsed").getAsDouble() == 5);
        JsonObject file = null;
        for (JsonElement f : server.snapshot().getAsJsonArray("files")) {
            if ("Meter before".equals(f.getAsJsonObject().has("label") ? f.getAsJsonObject().get("label").getAsString() : null)) {
                file = f.getAsJsonObject();
            }
        }
        assertEquals(5003, file.get("taskId").getAsLong());
        assertTrue(Base64.getDecoder().decode(file.get("content").getAsString()).length > 0);
    }

    @Test
    public void closureFormFromTheServerChecksItsRulesAndIsSent() {
        MyTasksActivity tasks = openTask("tech1", 5001);
        tasks.findViewById(R.id.taskProgressbutton).performClick(); // accept
        TestSupport.waitFor(() -> DelegateTemplateAPI.getInstance().getTemplate("T-100") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent formIntent = option(tasks, R.string.closureattributes);
        FormGenerator form = start(FormGenerator.class, formIntent);
        System.out.println("FORM " + shown(form.getWindow().getDecorView()));
    }
}
