/*
 * Robolectric tests drive the app's background parts through Android shadows: the shared GPS
 * tracker and its location service as the main menu is entered and left, the obscured preferences
 * and account password written at sign-in, and the lone-worker alarm that reschedules itself every
 * minute. Before each test a stub server is started, both location permissions are granted and the
 * tracker singleton is reset; after each test the server is stopped. Robolectric only records
 * service starts, so the tests look up the recorded start intent and build and run the service
 * themselves. The alarm test chains the delivered alarm, the receiver and the timer service by
 * hand in the same way.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.activity.LocateNearbyChooseActivity;
import com.welvavex.fsm.fieldmaster.activity.LoneWorkerActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.receiver.LoneWorkerAlarmHelper;
import com.welvavex.fsm.fieldmaster.service.BackgroundLocationService;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.LoneWorkerTimerService;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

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

import java.time.Duration;
import java.util.Map;

import stubserver.StubServer;

/** Background services: the device position (GPSTracker), encrypted preferences, the lone-worker alarm chain. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Stub server for the current test, started in setUp and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Both permissions are granted before any screen opens, so the location code finds them
        // already held.
        shadowOf(app()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        // The tracker is a process-wide singleton; each test starts as a fresh process would.
        GPSTracker.getInstance().stopTracking();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(server);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Waits for the app to start the given service and returns the start intent. */
    private static Intent startedService(Class<?> type) {
        // A one-element array carries the match out of the lambda, because a lambda can only
        // capture effectively final locals.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next;
            // Drains the application's queue of started services until a match is found. Intents
            // for other classes, or with no component, are consumed and cannot be seen by a later
            // call.
            while (found[0] == null && (next = shadowOf(app()).getNextStartedService()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            // Returning false makes waitFor poll again, so a service started later by posted work
            // is still caught.
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Drains the whole stopped-service queue, so each call also clears it, and reports whether any
     * drained stop was for the given class.
     */
    private static boolean stopped(Class<?> type) {
        Intent next;
        boolean found = false;
        while ((next = shadowOf(app()).getNextStoppedService()) != null) {
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        }
        return found;
    }

    /**
     * Returns the banner text only while the connection banner is visible, and null otherwise, so
     * an equality check fails when no error is shown.
     */
    private static String errorShown(MainMenuActivity menu) {
        View error = menu.findViewById(R.id.layout_connection);
        return error.getVisibility() == View.VISIBLE
                ? ((TextView) menu.findViewById(R.id.textView_errorinformation)).getText().toString() : null;
    }

    // ---- tests

    @Test
    public void mainMenuTracksThePositionForFindNearbyAndStopsTenSecondsAfterItIsLeft() {
        ActivityController<MainMenuActivity> controller =
                Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("tech1", "tech1-pass")).setup();
        MainMenuActivity menu = controller.get();
        // The menu only records the service start; running the service here with that intent lets
        // it take effect as the system would.
        Robolectric.buildService(BackgroundLocationService.class, startedService(BackgroundLocationService.class)).create().startCommand(0, 1);

        // No fix yet: Find Nearby says the position is still awaited.
        menu.findViewById(R.id.nearbyTableRow).performClick();
        // With the service running but no fix delivered, Find Nearby must report the wait instead
        // of opening the chooser.
        assertEquals(app().getString(R.string.WAITING_FOR_LOCATION_RETRY), errorShown(menu));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.7640);
        fix.setLongitude(4.8357);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow location manager; idling the main looper delivers the
        // queued callback before the next click.
        shadowOf(locationManager()).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.nearbyTableRow).performClick();
        assertEquals(LocateNearbyChooseActivity.class.getName(), TestSupport.nextStarted(menu).getComponent().getClassName());

        // Leaving the menu stops the location service ten seconds later, unless a screen resumes before.
        stopped(BackgroundLocationService.class);
        controller.pause();
        // Pausing, then resuming after 5 seconds, must cancel the pending stop; the further 10
        // seconds of idling prove no stop is still queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(stopped(BackgroundLocationService.class));
        controller.pause();
        // After a second pause, no stop is seen at 9 seconds but one is seen at 11 seconds, which
        // pins the delay between those two bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(stopped(BackgroundLocationService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(stopped(BackgroundLocationService.class));
        // Once the service has stopped, the tracker reports no location instead of keeping the old
        // fix.
        assertEquals(GPSTracker.LOCATION_NOT_AVAILABLE, GPSTracker.getInstance().getLocationStatus());

        // Back on the menu with location switched off on the device.
        shadowOf(locationManager()).setLocationEnabled(false);
        controller.resume();
        menu.findViewById(R.id.nearbyTableRow).performClick();
        assertEquals(app().getString(R.string.LOCATION_SERVICE_NOT_ENABLED), errorShown(menu));
    }

    @Test
    public void signInValuesReadBackThroughTheEncryptedPreferencesButAreNotStoredInPlainText() {
        TestSupport.signIn("tech1", "tech1-pass");
        // Reading through the obscured wrapper decodes the values that the raw map below shows
        // only in encoded form.
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(app(), PreferenceManager.getDefaultSharedPreferences(app()));
        assertEquals("tech1", prefs.getString("userName", null));
        assertEquals("tech1-pass", prefs.getString("password", null));
        assertEquals(1001L, prefs.getLong("resourceId", -1));
        assertEquals(48210.5f, prefs.getFloat("DEVICE_MILEAGE", 0), 0.01f);
        assertTrue(prefs.getBoolean("IS_LOGGED_IN", false));

        // Scans every raw stored value. None may contain the plain user name (the password
        // contains it too), the resource id or the mileage, or be the literal true, so the boolean
        // flag is encoded as well.
        for (Map.Entry<String, ?> stored : PreferenceManager.getDefaultSharedPreferences(app()).getAll().entrySet()) {
            String raw = String.valueOf(stored.getValue());
            assertFalse(stored.getKey() + "=" + raw, raw.contains("tech1") || raw.contains("1001") || raw.contains("48210") || raw.equals("true"));
        }

        // The account type must match the one the app registers, or getPassword finds no account.
        Account account = new Account("tech1", "com.welvavex.mrm.gm.android");
        String stored = AccountManager.get(app()).getPassword(account);
        assertNotNull(stored);
        assertFalse(stored.contains("tech1-pass"));
        // The static decrypt opens the stored account password, so it uses the same encoding as
        // the preferences.
        assertEquals("tech1-pass", ObscuredSharedPreferences.decrypt(stored));
    }

    @Test
    public void loneWorkerAlarmFiresEveryMinuteAndShowsTheCountdown() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("tech1", "tech1-pass")).setup().get();
        menu.findViewById(R.id.loneWorkerRow).performClick();
        LoneWorkerActivity screen = Robolectric.buildActivity(LoneWorkerActivity.class, TestSupport.nextStarted(menu)).setup().get();
        screen.findViewById(R.id.timerDefaultText).performClick();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.min_picker)).setValue(5);   // 30 minutes
        ShadowDialog.getLatestDialog().findViewById(R.id.number_picker_done_button).performClick();
        // The positive button of the confirmation dialog starts the timer that schedules the
        // alarm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm is set as an alarm clock, which is why getNextAlarmClock can see it.
        TestSupport.waitFor(() -> alarms.getNextAlarmClock() != null);
        long start = System.currentTimeMillis();
        // The first firing is due within 5 seconds of now, not after the chosen 30 minutes.
        assertTrue(Math.abs(alarms.getNextAlarmClock().getTriggerTime() - start) < 5000);
        Thread.sleep(10);

        // Each firing shows the time left and sets the next firing one minute further on.
        fire(alarms, true);
        // The countdown is posted under notification id 100.
        Notification countdown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals(app().getString(R.string.alaram_willbe_raisedin) + " 29 " + app().getString(R.string.minutes),
                String.valueOf(countdown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(LoneWorkerActivity.class.getName(), shadowOf(countdown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Trigger times are measured from start and rounded to whole minutes, so the few
        // milliseconds between start and scheduling do not matter. For example, a trigger 60004 ms
        // after start rounds to 1.
        assertEquals(1, Math.round((alarms.getNextAlarmClock().getTriggerTime() - start) / 60000.0));
        fire(alarms, false);
        assertEquals(2, Math.round((alarms.getNextAlarmClock().getTriggerTime() - start) / 60000.0));
    }

    /** Delivers the scheduled alarm, then runs the timer service it starts. */
    private static void fire(AlarmManager alarms, boolean first) throws Exception {
        // The alarm's show intent is the pending intent the test delivers as the firing.
        PendingIntent alarm = alarms.getNextAlarmClock().getShowIntent();
        if (first) {
            // On the first firing, sending the pending intent lets Robolectric route the broadcast
            // to the registered receiver.
            alarm.send();
        } else {
            // The system hands each broadcast to a new instance of a manifest receiver; Robolectric keeps one.
            new LoneWorkerAlarmHelper().onReceive(app(), shadowOf(alarm).getSavedIntent());
        }
        // Idling runs the receiver's main-thread work, which records the timer-service start
        // looked up next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tick = startedService(LoneWorkerTimerService.class);
        // handleIntent runs the intent service's work synchronously on the test thread, which
        // posts the countdown and the next alarm.
        Robolectric.buildIntentService(LoneWorkerTimerService.class, tick).create().handleIntent();
    }
}
