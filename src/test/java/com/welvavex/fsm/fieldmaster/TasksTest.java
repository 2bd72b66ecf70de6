package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MyTasksActivity openMyTasks() {
        Intent menuIntent = TestSupport.signIn("tech1", "tech1-pass");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.todaysTaskTableRow).performClick();
        Intent next = TestSupport.nextStarted(menu);
        assertEquals(MyTasksActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MyTasksActivity.class, next).setup().get();
    }

    @Test
    public void myTasksListsTheServersTasks() {
        MyTasksActivity tasks = openMyTasks();
        ListView list = tasks.findViewById(R.id.tasklist);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("COUNT " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("ROW " + list.getAdapter().getItem(i));
        }
    }
}
