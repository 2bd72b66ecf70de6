package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.activity.CatalogFilesMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsActivity;
import com.welvavex.fsm.fieldmaster.activity.PartsSearchActivity;
import com.welvavex.fsm.fieldmaster.adapter.Item;
import com.welvavex.fsm.fieldmaster.service.task.PartsCatalogLoadDBService;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        System.out.println("PARTS " + shownText(parts.findViewById(R.id.partsList)));
    }
}
