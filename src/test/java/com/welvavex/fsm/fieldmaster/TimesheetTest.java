package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TimesheetTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in, opens the main menu and taps its Timesheet tile; returns the menu screen with its rows. */
    private TimesheetMenuActivity openTimesheetMenu() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class,
                TestSupport.signIn("tech1", "tech1-pass")).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.timesheetTableRow) != null);
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.timesheetTableRow).performClick();
        Intent intent = TestSupport.nextStarted(main);
        assertEquals(TimesheetMenuActivity.class.getName(), intent.getComponent().getClassName());
        TimesheetMenuActivity menu = Robolectric.buildActivity(TimesheetMenuActivity.class, intent).setup().get();
        ListView list = menu.findViewById(R.id.genericlist);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return menu;
    }

    @Test
    public void menuListsTimesheetActivities() {
        TimesheetMenuActivity menu = openTimesheetMenu();
        ListView list = menu.findViewById(R.id.genericlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.timesheetname)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.work_start_end_button)).getText());
        }
    }
}
