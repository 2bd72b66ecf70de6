package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.adapter.Item;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    /** Signs in, opens My Tasks from the main menu, taps the task's row and picks the option with this title. */
    private Intent openTaskOption(String user, long taskId, int option) {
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
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View rowView = list.getChildAt(row[0] - list.getFirstVisiblePosition());
        float x = rowView.getWidth() / 2f, y = rowView.getTop() + rowView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(tasks).getNextStartedActivity();
        tasks.findViewById(R.id.task_Attachment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.taskOptionsGridView);
        String title = tasks.getString(option);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("OPTION " + ((Item) grid.getAdapter().getItem(i)).getTitle());
            if (((Item) grid.getAdapter().getItem(i)).getTitle().equals(title)) {
                grid.performItemClick(null, i, i);
                return TestSupport.nextStarted(tasks);
            }
        }
        throw new AssertionError("no option " + title);
    }

    @Test
    public void explore() {
        Intent intent = openTaskOption("tech1", 5002, R.string.select_part);
        System.out.println("STARTED " + intent);
    }
}
