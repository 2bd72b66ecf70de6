package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.activity.ContactActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PeopleVehiclesTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainMenuActivity menu(String user) {
        Intent intent = TestSupport.signIn(user, user + "-pass");
        return Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
    }

    /** Clicks the view and builds the activity it starts. */
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        Intent next = TestSupport.nextStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('|');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(text(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append(text(adapter.getView(i, null, list))).append('\n');
        }
        return out.toString();
    }

    @Test
    public void contactsListTheServersEmployees() {
        ContactActivity contacts = open(menu("tech1"), R.id.contactsTableView, ContactActivity.class);
        ListView list = contacts.findViewById(R.id.nearbylist);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("ROWS\n" + rows(list));
    }
}
