/*
 * Drives the lone-worker screens under Robolectric against a stub server started fresh for each
 * test; its snapshot exposes the alarms and alerts it holds. Each test signs in and opens the
 * lone-worker activity from the main menu. It then works the duration picker and confirmation
 * dialogs through helpers that take the most recently shown dialog, so each helper must follow the
 * click that opens it. The main looper is advanced by hand to let countdowns run. The tests check
 * the timer text, the server's alarms, notifications and the alert settings kept in obscured
 * shared preferences.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerActivity;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerAlarmTriggeredActivity;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerSettingsActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.fragment.LoneWorkerFragment;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoneWorkerTest {

    /**
     * A new server for each test; alarms() reads its state through snapshot.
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

    /**
     * Reads the intent that the source activity started and checks its target class. It then
     * builds and sets up that activity from the same intent so that its extras carry over.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = TestSupport.nextStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static LoneWorkerActivity openLoneWorker() {
        // The menu is built from the sign-in intent so it starts as it would after a login.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("tech1", "tech1-pass")).setup().get();
        // The click only records an intent; started turns it into a running activity.
        menu.findViewById(R.id.loneWorkerRow).performClick();
        return started(menu, LoneWorkerActivity.class);
    }

    /** Picks the minutes in the open duration picker, confirms it and says Yes. */
    private static void pick(int minutes) {
        // The latest dialog is the picker that the preceding click opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker values = picker.findViewById(R.id.min_picker);
        // The picker's value is an index into its displayed values, so the minutes are looked up
        // by their text. If 5, 10 and 15 were shown, asking for 15 would set index 2.
        values.setValue(java.util.Arrays.asList(values.getDisplayedValues()).indexOf(String.valueOf(minutes)));
        picker.findViewById(R.id.number_picker_done_button).performClick();
        // A confirmation dialog follows the picker; yes accepts it.
        yes();
    }

    private static void yes() {
        // Presses the positive button of the alert dialog shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String timer(Activity screen) {
        TextView timer = screen.findViewById(R.id.lone_worker_timer);
        // A hidden timer reads as "", so the tests can expect "" once the alarm is off.
        return timer.getVisibility() == View.VISIBLE ? timer.getText().toString() : "";
    }

    private JsonArray alarms() {
        // The snapshot is taken again on each call, so it shows the server state at that moment.
        return server.snapshot().getAsJsonArray("alarms");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void activatingSetsTheServersDeferredAlarmAndDeactivatingDeletesIt() {
        LoneWorkerActivity screen = openLoneWorker();
        screen.findViewById(R.id.lone_worker_requestButton).performClick();
        pick(15);
        // The test waits instead of asserting at once. The timer shows hours, minutes and seconds,
        // so 15 minutes reads "00 : 15 : 00".
        TestSupport.waitFor(() -> timer(screen).equals("00 : 15 : 00"));
        JsonObject alarm = alarms().get(0).getAsJsonObject();
        assertEquals("Safety", alarm.get("alarmType").getAsString());
        assertEquals(15, alarm.get("triggerMins").getAsInt());
        // Once the alarm is active, the panel for dismissing or updating it is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dismissAndUpdateAlarmView).getVisibility());

        screen.findViewById(R.id.lone_worker_dismiss_button).performClick();
        yes();
        // The set-alarm view coming back marks the end of the deactivation, after which the server
        // must hold no alarm.
        TestSupport.waitFor(() -> screen.findViewById(R.id.setAlarmView).getVisibility() == View.VISIBLE);
        assertEquals(0, alarms().size());
        assertEquals("", timer(screen));
    }

    @Test
    public void extendingReplacesTheCountdownAndTheServersAlarm() {
        LoneWorkerActivity screen = openLoneWorker();
        // Tapping the default timer text opens the same picker flow as the request button.
        screen.findViewById(R.id.timerDefaultText).performClick();
        pick(15);
        TestSupport.waitFor(() -> timer(screen).equals("00 : 15 : 00"));

        screen.findViewById(R.id.lone_worker_update_button).performClick();
        pick(45);
        TestSupport.waitFor(() -> timer(screen).equals("00 : 45 : 00"));
        // Extending replaces the alarm rather than adding one: there is still one alarm, now with
        // 45 minutes.
        assertEquals(1, alarms().size());
        assertEquals(45, alarms().get(0).getAsJsonObject().get("triggerMins").getAsInt());
    }

    @Test
    public void triggerNowRaisesTheAlarmOnTheServerAndOpensTheTriggeredScreen() {
        LoneWorkerActivity screen = openLoneWorker();
        screen.findViewById(R.id.trigger_now_button).performClick();
        yes();
        LoneWorkerAlarmTriggeredActivity triggered = started(screen, LoneWorkerAlarmTriggeredActivity.class);
        JsonArray alerts = server.snapshot().getAsJsonArray("alerts");
        // The last alert in the list is the newest; its message names the signed-in user.
        assertEquals("Alice Martin raised a Safety alarm", alerts.get(alerts.size() - 1).getAsJsonObject().get("message").getAsString());
        // Triggering at once leaves no deferred alarm on the server.
        assertEquals(0, alarms().size());
        String shown = ((TextView) triggered.findViewById(R.id.lone_worker_alarm_triggered_text)).getText().toString();
        // The pattern accepts both 24-hour "14:05" and 12-hour "02:05 PM" times; the shown text is
        // the failure message.
        assertTrue(shown, shown.matches(triggered.getString(R.string.lone_worker_alarm_triggered_at) + " \\d\\d:\\d\\d( [AP]M)?"));
    }

    @Test
    public void aCountdownReachingZeroNotifiesAndOpensTheTriggeredScreenWhoseBackClearsTheNotice() {
        LoneWorkerActivity screen = openLoneWorker();
        screen.findViewById(R.id.lone_worker_requestButton).performClick();
        pick(5);
        TestSupport.waitFor(() -> timer(screen).equals("00 : 05 : 00"));
        // Four minutes of a five-minute countdown leave one minute, so the text starts "00 : 01 :
        // " with any seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(timer(screen), timer(screen).startsWith("00 : 01 : "));
        // Two more minutes bring the total to six, past the end of the five-minute countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        LoneWorkerAlarmTriggeredActivity triggered = started(screen, LoneWorkerAlarmTriggeredActivity.class);
        // The countdown's end posts notification 101.
        assertNotNull(shadowOf(notifications()).getNotification(101));
        // The lone-worker screen goes back to its set-alarm view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setAlarmView).getVisibility());
        // Home on the triggered screen must both finish it and cancel notification 101.
        shadowOf(triggered).clickMenuItem(android.R.id.home);
        assertTrue(triggered.isFinishing());
        assertNull(shadowOf(notifications()).getNotification(101));
    }

    @Test
    public void alertSettingsAreStoredForTheTimerService() throws Exception {
        LoneWorkerActivity screen = openLoneWorker();
        ((Toolbar) screen.findViewById(R.id.trimbletoolbar)).getMenu().performIdentifierAction(1, 0);
        // Menu action id 1 on the toolbar opens the settings screen.
        LoneWorkerSettingsActivity settings = started(screen, LoneWorkerSettingsActivity.class);
        ListView rows = settings.findViewById(R.id.settingsList);
        String vibration = settings.getString(R.string.lone_worker_setting_vibration);
        EditText minutes = null;
        // Only rows laid out as children are scanned. The vibration switch is clicked once, and
        // the row whose time layout is visible supplies the minutes field; if no such row is
        // found, minutes stays null and setText fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.settingItem)).getText().toString().equals(vibration)) {
                ((Switch) row.findViewById(R.id.switch_control)).performClick();
            }
            if (row.findViewById(R.id.timeLayout).getVisibility() == View.VISIBLE) {
                minutes = row.findViewById(R.id.timeEditText);
            }
        }
        // The settings are read back straight after this, so the entry must be saved as it is
        // typed.
        minutes.setText("10");

        // Values are stored encoded in the "LONE_WORKER_PREF_STRING" file; reading them through
        // the same wrapper decodes them.
        ObscuredSharedPreferences stored = new ObscuredSharedPreferences(settings,
                settings.getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));
        // The audible settings are one JSON object that maps each setting's label to a boolean.
        JSONObject audible = new JSONObject(stored.getString("ALARM_AUDIBLE_SETTINGS_KEY", null));
        // After one click the vibration entry reads false, while the untouched one-minute alert
        // stays true.
        assertEquals(false, audible.getBoolean(vibration));
        assertEquals(true, audible.getBoolean(settings.getString(R.string.lone_worker_setting_alert_one_min)));
        // The -1 default makes a missing key fail.
        assertEquals(10, stored.getInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY", -1));

        minutes.setText("150");   // over two hours: refused, back to 5
        // The entry is rewritten to 5 and 5 is also stored, replacing the earlier 10.
        assertEquals("5", minutes.getText().toString());
        assertEquals(5, stored.getInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY", -1));
    }

    /** Alert settings switched off stay off when the screen is opened again in a new process. */
    @Test
    public void alertSettingsSurviveANewProcess() throws Exception {
        // Clears the static cached settings so that an earlier test's values cannot leak into this
        // one.
        LoneWorkerFragment.audibleAlertAlarmSettingJson = null;
        LoneWorkerActivity screen = openLoneWorker();
        ((Toolbar) screen.findViewById(R.id.trimbletoolbar)).getMenu().performIdentifierAction(1, 0);
        LoneWorkerSettingsActivity settings = started(screen, LoneWorkerSettingsActivity.class);
        ListView rows = settings.findViewById(R.id.settingsList);
        String vibration = settings.getString(R.string.lone_worker_setting_vibration);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.settingItem)).getText().toString().equals(vibration)) {
                ((Switch) row.findViewById(R.id.switch_control)).performClick();
            }
        }

        LoneWorkerFragment.audibleAlertAlarmSettingJson = null; // as after a restart of the app
        // A fresh activity without a sign-in intent has to load the settings from preferences into
        // the cleared static.
        Robolectric.buildActivity(LoneWorkerActivity.class).setup();
        ObscuredSharedPreferences stored = new ObscuredSharedPreferences(settings,
                settings.getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));
        // After the reload, vibration must still read false.
        assertEquals(false, new JSONObject(stored.getString("ALARM_AUDIBLE_SETTINGS_KEY", null)).getBoolean(vibration));
        // Cleared again so later tests start without cached settings.
        LoneWorkerFragment.audibleAlertAlarmSettingJson = null;
    }
}
