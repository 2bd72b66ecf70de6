/*
 * Robolectric tests that drive the app's location tracking from sign-in to upload against a
 * StubServer started fresh for each test. Robolectric only records the services and screens the
 * app starts, so the helpers collect those start intents (started, systemStops) and run or end the
 * services themselves; signing in starts WatchDogService, and running it starts ServiceCore with a
 * tracker id. Location fixes, battery, connectivity and GPS state are fed in through Robolectric
 * shadows and broadcasts. Each test then checks up to three places: rows of LocationDataProvider,
 * the events the stub server received, and the tracking status notification. The services list
 * carries the running service controllers from run to systemStops and tearDown.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProvider;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationSyncAdapter;
import com.welvavex.fsm.android.indus.locus.service.Locator;
import com.welvavex.fsm.android.indus.locus.service.ServiceCore;
import com.welvavex.fsm.android.indus.locus.service.WatchDogService;
import com.welvavex.fsm.android.indus.locus.ui.GPS_Prompt_Activity;
import com.welvavex.fsm.android.indus.locus.ui.PostponeDialogActivity;
import com.welvavex.fsm.android.indus.locus.ui.StartDialog;
import com.welvavex.fsm.android.indus.locus.utils.SharedPreferenceHelper;
import com.welvavex.fsm.fieldmaster.activity.LogoutScreenActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Location tracking: the watchdog and tracking services, the location store and its upload, the locus dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Notification id that trackingNotice looks up.
     */
    private static final int TRACKING_NOTIFICATION = 4532680;
    /**
     * Invoke codes, compared with the INVOKE_CODE column of the location store and with the
     * invokeCode attribute of posted events.
     */
    private static final int APP_START = 50;
    private static final int APP_STOP = 51;
    private static final int GPS_OFF_STOP = 52;
    private static final int GPS_FIX = 53;

    /**
     * The account and authority under which the periodic location sync is read back, and which are
     * passed to onPerformSync.
     */
    private static final Account ACCOUNT = new Account("tech1", "com.welvavex.mrm.gm.android");
    private static final String AUTHORITY = "com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProvider";
    /**
     * Milliseconds in a day (86,400,000), used to backdate stored rows; 8 * DAY falls outside a
     * one-week window and DAY falls inside it.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Created in setUp and stopped in tearDown, so no test sees another test's posted events.
     */
    private StubServer server;
    private MainMenuActivity menu;
    /**
     * Controllers of the services a test ran, in start order; systemStops removes the ones it
     * ends, and tearDown destroys the rest.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The locus preference helpers are cached per process; each test has a fresh application.
        SharedPreferenceHelper.clear();
        // The server is started before any app code runs, so sign-in already reaches it.
        server = TestSupport.startServer();
        Application app = app();
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_PHONE_STATE", "android.permission.POST_NOTIFICATIONS");
        // What the device reports: location on in high-accuracy mode, battery at 80 %.
        shadowOf(locationManager()).setLocationEnabled(true);
        // GPS and network providers both start enabled; one test later turns GPS alone off and on
        // again.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED with a null receiver returns
        // this intent; the low-battery test replaces it with a 10 % one.
        app.sendStickyBroadcast(battery(80, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Newest first, so a service is destroyed before the one that started it, e.g. ServiceCore
        // before WatchDogService.
        for (int i = services.size() - 1; i >= 0; i--) {
            try {
                services.get(i).destroy();
            } catch (RuntimeException ignored) {
                // already stopped by the app
            }
        }
        TestSupport.stop(server);
    }

    // ---- helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static ObscuredSharedPreferences prefs() {
        // A new wrapper over the default preferences on each call; the tests read
        // IS_MTRACK_ENABLED through it.
        return new ObscuredSharedPreferences(app(), PreferenceManager.getDefaultSharedPreferences(app()));
    }

    /** Waits for the app to start the given service or screen and returns the last such start intent. */
    private static Intent started(Class<?> type) {
        // Services and activities are recorded in separate queues; the class decides which one is
        // drained.
        boolean service = Service.class.isAssignableFrom(type);
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            Intent next;
            // Drains the whole queue on every check, so intents for other classes are consumed and
            // no later call sees them; if the same class was started twice, the second intent is
            // the one kept.
            while ((next = service ? shadowOf(app()).getNextStartedService() : shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            // True as soon as any matching start has been seen.
            return found[0] != null;
        });
        return found[0];
    }

    /** The battery state the device reports: level in percent, plugged as BatteryManager.BATTERY_PLUGGED_*. */
    private static Intent battery(int level, int plugged) {
        // A scale of 100 makes the level a plain percentage: battery(10, 0) reports 10 % and
        // discharging, while any nonzero plugged value reports charging.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING);
    }

    /** Runs the service the way the system would for the start intent the app sent. */
    private void run(Class<? extends Service> type, Intent start) {
        // create() then startCommand with flags 0 and start id 1, as for the first start; the
        // controller is kept so the service can be destroyed later.
        services.add(Robolectric.buildService(type, start).create().startCommand(0, 1));
    }

    /**
     * A fix 10 m accurate, well inside the 50 m limit the first test checks, stamped with the
     * current wall clock and elapsed-realtime clocks.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private JsonArray postedEvents() {
        JsonObject store = server.snapshot();
        // Before anything is posted the key is absent; an empty array keeps sizes and loops at
        // zero.
        return store.has("locationEvents") ? store.getAsJsonArray("locationEvents") : new JsonArray();
    }

    /** One column of the location store, row by row. */
    private static List<Integer> stored(String column) {
        List<Integer> values = new ArrayList<>();
        // Ordered by _id so rows come in insert order; storedRows pairs two queries by position
        // and relies on this order.
        try (Cursor c = app().getContentResolver().query(LocationDataProvider.CONTENT_URI, null, null, null, "_id ASC")) {
            while (c.moveToNext()) {
                // Throws IllegalArgumentException when the store has no such column.
                values.add(c.getInt(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /** Rows of the location store as "INVOKE_CODE:SYNC_STATUS". */
    private static List<String> storedRows() {
        // Two separate queries zipped by index, e.g. codes [50] and statuses [0] give "50:0"; the
        // pairing holds only if the rows do not change between the two queries.
        List<Integer> codes = stored("INVOKE_CODE");
        List<Integer> status = stored("SYNC_STATUS");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            rows.add(codes.get(i) + ":" + status.get(i));
        }
        return rows;
    }

    /** A row of the location store as the tracking service writes it. */
    private static void store(String tracker, int syncStatus, long time) {
        ContentValues row = new ContentValues();
        row.put("TRACKER_ID", tracker);
        row.put("LATITUDE", 45.75);
        row.put("LONGITUDE", 4.85);
        row.put("TIME", time);
        row.put("GMTTIMETEXT", "2026-01-01T08:00:00");
        // Invoke code 0 sets these rows apart from the ones the service writes, so they show as
        // "0:<status>" in storedRows.
        row.put("INVOKE_CODE", 0);
        row.put("AUX_STRING", "[]");
        // 0 for a row not sent yet and 1 for a sent one, as the sync test uses them.
        row.put("SYNC_STATUS", syncStatus);
        row.put("RETRY_STATUS", 0);
        app().getContentResolver().insert(LocationDataProvider.CONTENT_URI, row);
    }

    /** Clicks the view showing the given text in the latest dialog. */
    private static void clickText(String text) {
        // Searches the whole view tree of the newest dialog; the assertion message is the text
        // that was not found.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        // Runs the work the click posted to the main looper before the next step, e.g. the second
        // clickText in a dialog sequence.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first in child order, returning the first match; contentEquals compares the shown
     * CharSequence, so styled text matches too.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the app stops the given service, then ends it as the system would. */
    private void systemStops(Class<?> type) {
        // An array so the lambda can set it.
        boolean[] stopped = {false};
        TestSupport.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStoppedService()) != null) {
                // |= keeps the match once seen while the loop drains the rest of the queue.
                stopped[0] |= next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
            }
            return stopped[0];
        });
        // Backwards, so removing an entry does not shift the ones still to visit; the removed
        // controller is destroyed here and not again in tearDown.
        for (int i = services.size() - 1; i >= 0; i--) {
            if (type.isInstance(services.get(i).get())) {
                services.remove(i).destroy();
            }
        }
    }

    /** Invoke codes of the events the server received, in order. */
    private List<Integer> postedCodes() {
        List<Integer> codes = new ArrayList<>();
        for (JsonElement event : postedEvents()) {
            // Each event's custAtbts array is searched for the attribute named invokeCode; an
            // event without one adds nothing, so indexOf on this list matches postedEvents only
            // while every event has exactly one such attribute, as the tests assume.
            for (JsonElement attribute : event.getAsJsonObject().getAsJsonArray("custAtbts")) {
                if ("invokeCode".equals(attribute.getAsJsonObject().get("name").getAsString())) {
                    codes.add(attribute.getAsJsonObject().get("value").getAsInt());
                }
            }
        }
        return codes;
    }

    /** The text of the tracking status notification, or null when none is shown. */
    private static String trackingNotice() {
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(TRACKING_NOTIFICATION);
        // Null when nothing was posted under the id or it was cancelled; a notification without
        // text gives the string "null".
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Signs tech1 in, opens the main menu, and runs the watchdog the menu starts once tracking is granted. */
    private void signInWithTracking() {
        // setup() takes the menu through create, start and resume with the signed-in intent.
        menu = Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("tech1", "tech1-pass")).setup().get();
        // The watchdog start is collected only after the tracking flag is stored as true.
        TestSupport.waitFor(() -> prefs().getBoolean("IS_MTRACK_ENABLED", false));
        run(WatchDogService.class, started(WatchDogService.class));
    }

    /** As signInWithTracking, then runs the tracking service the watchdog starts once it has the tracker. */
    private Intent startTracking() {
        // The order is needed: ServiceCore's start intent appears only after the watchdog has run.
        signInWithTracking();
        Intent coreStart = started(ServiceCore.class);
        run(ServiceCore.class, coreStart);
        return coreStart;
    }

    // ---- tests

    @Test
    public void signedInTechniciansLocationIsStoredAndPosted() {
        Intent coreStart = startTracking();
        assertEquals("veh-2001", coreStart.getStringExtra("TRACKER_ID"));
        // Rows left unsent are picked up by the location sync every two minutes.
        assertEquals(120, ContentResolver.getPeriodicSyncs(ACCOUNT, AUTHORITY).get(0).period);

        // A fix less accurate than 50 m is dropped; only the app start is stored so far.
        Location rough = fix(45.7, 4.8);
        // 80 m is over the 50 m limit, so this fix is dropped.
        rough.setAccuracy(80);
        shadowOf(locationManager()).simulateLocation(rough);
        shadowOf(Looper.getMainLooper()).idle();
        // Status 0: the app-start row is stored but not yet marked sent.
        assertEquals(List.of(APP_START + ":0"), storedRows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));   // the next update is due after 8 s

        // An accurate fix after the interval has passed is the one recorded.
        shadowOf(locationManager()).simulateLocation(fix(45.7601, 4.8402));

        // Waits for both sides: the server got the GPS fix event and the row is marked sent (1).
        TestSupport.waitFor(() -> postedCodes().contains(GPS_FIX) && storedRows().contains(GPS_FIX + ":1"));
        assertEquals(APP_START, (int) postedCodes().get(0));
        // The event is found at the same index its code has in postedCodes.
        JsonObject event = postedEvents().get(postedCodes().indexOf(GPS_FIX)).getAsJsonObject();
        assertEquals("veh-2001", event.getAsJsonObject("objectId").get("tId").getAsString());
        assertEquals(45.7601, event.getAsJsonObject("loc").get("lat").getAsDouble(), 1e-6);
        // The distance goes on from the vehicle's mileage that the server reported at sign-in (km).
        assertTrue(event.toString(), event.getAsJsonArray("custAtbts").toString().contains("{\"name\":\"mileage\",\"value\":\"48210.5\"}"));
        // The server's vehicle record also takes the new position.
        assertEquals(4.8402, server.snapshot().getAsJsonArray("vehicles").get(0).getAsJsonObject().get("longitude").getAsDouble(), 1e-6);
        assertEquals(app().getString(R.string.SendingUpdatesNotification), trackingNotice());
    }

    @Test
    public void suspendedConnectionRestartsTrackingFiveSecondsLaterWithoutBlocking() throws Exception {
        // Play services suspends the connection: the call returns at once and tracking resumes 5 s later.
        startTracking();
        // coreLocator is private; reflection gives the Locator of the running ServiceCore
        // instance.
        Field field = ServiceCore.class.getDeclaredField("coreLocator");
        field.setAccessible(true);
        long start = System.nanoTime();
        ((Locator) field.get(ServiceCore.getInstanceCreated())).onConnectionSuspended(1);
        // Measured in real time: the call must return within a second, not wait out the 5 s delay.
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() < 1000);
        // Advances the paused main looper's clock, so the restart delayed by 5 s runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // past the restart due after 5 s

        shadowOf(locationManager()).simulateLocation(fix(45.7601, 4.8402));
        TestSupport.waitFor(() -> postedCodes().contains(GPS_FIX) && storedRows().contains(GPS_FIX + ":1"));
    }

    @Test
    public void logoutRecordsTheAppStopSendsItAndStopsTracking() {
        startTracking();
        // Logout asks for confirmation; the positive button confirms it.
        menu.findViewById(R.id.logoutRow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent logout = TestSupport.nextStarted(menu);
        assertEquals(LogoutScreenActivity.class.getName(), logout.getComponent().getClassName());
        LogoutScreenActivity screen = Robolectric.buildActivity(LogoutScreenActivity.class, logout).setup().get();
        // The logout screen finishes once its work is done; only then is ServiceCore expected to
        // stop.
        TestSupport.waitFor(screen::isFinishing);

        systemStops(ServiceCore.class);
        TestSupport.waitFor(() -> postedCodes().contains(APP_STOP));
        assertEquals("veh-2001", postedEvents().get(postedCodes().indexOf(APP_STOP)).getAsJsonObject()
                .getAsJsonObject("objectId").get("tId").getAsString());
        // Stopping tracking also removes the status notification.
        assertNull(trackingNotice());
    }

    @Test
    public void syncSendsStoredRowsOnlineRetriesRefusedOnesThenGivesUpAndPrunesOldSentRows() {
        signInWithTracking();
        long now = System.currentTimeMillis();
        // Four rows: two not sent (one for an unknown tracker), one sent outside a week and one
        // sent inside it.
        store("veh-2001", 0, now);               // recorded, not sent yet
        store("veh-9999", 0, now);               // a tracker the server does not know
        store("veh-2001", 1, now - 8 * DAY);     // sent over a week ago
        store("veh-2001", 1, now - DAY);         // sent yesterday

        // Offline, as the system reports it: nothing is sent; only the old sent row is pruned.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter is built and called directly, on the test thread, with no provider client.
        new LocationSyncAdapter(app(), true).onPerformSync(ACCOUNT, new Bundle(), AUTHORITY, null, new SyncResult());
        assertEquals(0, postedEvents().size());
        // Offline the week-old sent row is deleted and nothing is sent: four rows become three, in
        // insert order.
        assertEquals(List.of("0:0", "0:0", "0:1"), storedRows());

        // Online again.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        new LocationSyncAdapter(app(), true).onPerformSync(ACCOUNT, new Bundle(), AUTHORITY, null, new SyncResult());
        assertEquals(1, postedEvents().size());
        // Online the known tracker's row is sent (1), and the unknown tracker's is marked -1 with
        // a retry count of 4 after this one sync; the server keeps only one event.
        assertEquals(List.of("0:1", "0:-1", "0:1"), storedRows());
        // Rows in order: sent veh-2001, given-up veh-9999, the row sent yesterday.
        assertEquals(List.of(0, 4, 0), stored("RETRY_STATUS"));

        // Neither the sent row nor the given-up one goes again.
        new LocationSyncAdapter(app(), true).onPerformSync(ACCOUNT, new Bundle(), AUTHORITY, null, new SyncResult());
        // A third sync posts nothing new: rows at 1 or -1 are not sent again.
        assertEquals(1, postedEvents().size());
    }

    @Test
    public void gpsTurnedOffStopsTrackingWithAnInvalidStopAndTurnedOnRestartsIt() {
        startTracking();
        shadowOf(locationManager()).simulateLocation(fix(45.7601, 4.8402));
        // A first fix is stored and sent before GPS is turned off.
        TestSupport.waitFor(() -> storedRows().contains(GPS_FIX + ":1"));

        // Only the GPS provider is turned off; network location stays on.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        systemStops(ServiceCore.class);
        // The stop row is stored with status 0, not sent yet.
        assertTrue(storedRows().toString(), storedRows().contains(GPS_OFF_STOP + ":0"));
        assertEquals(app().getString(R.string.GPSNotEnabledMessage), trackingNotice());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS back on makes the app start ServiceCore again, with the same tracker id,
        // without the test starting it.
        assertEquals("veh-2001", started(ServiceCore.class).getStringExtra("TRACKER_ID"));
    }

    @Test
    public void locusDialogsPostponeStopAndStartTrackingAndTheGpsPromptReportsItsCancel() {
        startTracking();

        Robolectric.buildActivity(PostponeDialogActivity.class).setup();
        // Picking "30 min" then "Postpone" puts the delay into the notification text.
        clickText("30 min");
        clickText("Postpone");
        assertEquals(app().getString(R.string.SendingUpdatesNotificationDelayed) + " 30 min", trackingNotice());

        Robolectric.buildActivity(PostponeDialogActivity.class).setup();
        // "Now" then "Stop Now" stops tracking at once.
        clickText("Now");
        clickText("Stop Now");
        systemStops(ServiceCore.class);

        // GPS is off before the start dialog, so the ServiceCore it starts asks for GPS and stops
        // itself.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(StartDialog.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(ServiceCore.class, started(ServiceCore.class));
        Intent prompt = started(GPS_Prompt_Activity.class);
        systemStops(ServiceCore.class);

        Robolectric.buildActivity(GPS_Prompt_Activity.class, prompt).setup();
        // Cancelling the GPS prompt leaves a notice that high accuracy is not on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.HighAccuracyNotEnabled), trackingNotice());
    }

    @Test
    public void taskGoingOnRouteRestartsStoppedTracking() {
        startTracking();
        Robolectric.buildActivity(PostponeDialogActivity.class).setup();
        clickText("Now");
        clickText("Stop Now");
        // Tracking is stopped first, so the restart below comes from the task action alone.
        systemStops(ServiceCore.class);

        menu.findViewById(R.id.todaysTaskTableRow).performClick();
        MyTasksActivity tasks = Robolectric.buildActivity(MyTasksActivity.class, TestSupport.nextStarted(menu)).setup().get();
        ListView list = tasks.findViewById(R.id.tasklist);
        // The list loads its tasks from the server; more than one row must be there before
        // searching for task 5002.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Task) list.getAdapter().getItem(i)).getTaskId() == 5002) {   // dispatched: its first action is "on route"
                // getView builds a fresh row for that position, and clicking its first action
                // button is what the user would tap.
                list.getAdapter().getView(i, null, list).findViewById(R.id.taskaction_button1).performClick();
            }
        }
        // Work has not been started today: "Later" goes on route all the same.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("veh-2001", started(ServiceCore.class).getStringExtra("TRACKER_ID"));
    }

    @Test
    public void lowBatteryStopsTrackingAndPluggingInTheChargerRestartsIt() {
        // Sent before sign-in, so ServiceCore stops itself as soon as it runs at 10 %.
        app().sendStickyBroadcast(battery(10, 0));
        startTracking();
        systemStops(ServiceCore.class);
        assertEquals(app().getString(R.string.LowBatteryNotification), trackingNotice());

        // The sticky intent is changed to plugged in before POWER_CONNECTED is sent, so whatever
        // reads the battery state on that broadcast finds the charger connected.
        app().sendStickyBroadcast(battery(10, BatteryManager.BATTERY_PLUGGED_AC));
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The app starts ServiceCore again on its own; the test only runs it.
        run(ServiceCore.class, started(ServiceCore.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.StartingLocationUpdates), trackingNotice());
    }

    @Test
    public void technicianWithoutTheTrackingCapabilityIsNotTracked() {
        Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn("tech2", "tech2-pass")).setup();
        // contains, not the value: waits until the app has stored the flag at all, here as false.
        TestSupport.waitFor(() -> prefs().contains("IS_MTRACK_ENABLED"));
        Intent next;
        // Drains every recorded service start; none may be the watchdog.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            assertNotEquals(WatchDogService.class.getName(), next.getComponent().getClassName());
        }
    }
}
