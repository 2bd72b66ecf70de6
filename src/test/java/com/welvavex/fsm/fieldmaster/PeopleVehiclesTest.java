/*
 * Drives the app's people and vehicle screens end to end under Robolectric, against a server
 * started before each test and stopped after it. Each test signs in through TestSupport, builds
 * the main menu, clicks into a screen and builds the activity from the Intent that click started,
 * so it follows the same path a user takes. Helpers read what the user would see: visible text
 * joined with '|', the first text of each list row, and marker titles taken from the map.
 * Background answers are awaited with TestSupport.waitFor or settle, which idle the main looper
 * between checks. Several tests first report a device location, because nearby lists, distances
 * and the user's own marker are worked out from it.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.welvavex.fsm.android.indus.locus.service.WatchDogService;
import com.welvavex.fsm.fieldmaster.activity.AssetMapActivity;
import com.welvavex.fsm.fieldmaster.activity.ContactActivity;
import com.welvavex.fsm.fieldmaster.activity.DriverIdActivity;
import com.welvavex.fsm.fieldmaster.activity.DriverSafetyActivity;
import com.welvavex.fsm.fieldmaster.activity.LandmarkTypeChooseActivity;
import com.welvavex.fsm.fieldmaster.activity.LocateActivity;
import com.welvavex.fsm.fieldmaster.activity.LocateNearbyChooseActivity;
import com.welvavex.fsm.fieldmaster.activity.MainMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.ReportMenuActivity;
import com.welvavex.fsm.fieldmaster.activity.VehicleDetailsActivity;
import com.welvavex.fsm.fieldmaster.service.BackgroundLocationService;
import com.welvavex.fsm.fieldmaster.service.device.DeviceContentProvider;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.supervisor.employee.GsonEmployee;
import com.welvavex.supervisor.employee.ServerEmployeeAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/**
 * Robolectric runs activities, services and the main looper inside the JVM, so each screen can be
 * built, driven and read without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleVehiclesTest {

    /**
     * The server the app talks to in each test; assertDrives and the time zone test read its state
     * through snapshot(), and one test stops it partway through.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // A new instance is assigned before every test, so each test starts with its own server.
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        // Runs after every test, including ones whose assertions failed, so no server outlives its
        // test.
        TestSupport.stop(server);
    }

    // ---- helpers

    private static MainMenuActivity menu(String user) {
        // The password is the user name plus "-pass", so "tech1" signs in with "tech1-pass";
        // setup() takes the menu through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainMenuActivity.class, TestSupport.signIn(user, user + "-pass")).setup().get();
    }

    /** Clicks the view and builds the activity it starts. */
    private static <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> type) {
        // The click only records the Intent the app started; no activity exists until started()
        // builds one from it.
        from.findViewById(viewId).performClick();
        // Delegates to started(), which checks the target screen before building it.
        return started(from, type);
    }

    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Takes the Intent that from launched most recently.
        Intent next = TestSupport.nextStarted(from);
        // Fails at once if the click opened a different screen than expected, before anything is
        // built from the wrong Intent.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building from the Intent the app sent keeps its extras, so the new screen receives the
        // same data the app passed along.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Taps the toolbar action with the id, as the user does. */
    private static void action(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.trimbletoolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Taps the toolbar action with the title (the list/map toggles have no id). */
    private static void action(Activity activity, String title) {
        // Casting to MenuBuilder gives access to performItemAction, which runs an item's click
        // handling the same way a tap does.
        MenuBuilder menu = (MenuBuilder) ((Toolbar) activity.findViewById(R.id.trimbletoolbar)).getMenu();
        // Linear search by title; the first match wins, so of two items with the same title only
        // the first could be tapped.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        // Failing here names the missing action, which is clearer than a silent no-op when the
        // toolbar lacks it.
        throw new AssertionError("no action " + title);
    }

    private static void yes() {
        // Presses the positive button of the most recently shown dialog, so the caller must have
        // just opened the dialog it means to confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Grants location, runs the app's location service and has the device report a fix there. */
    private static void fix(double latitude, double longitude) {
        // The grant comes before the service starts, so the service already holds both location
        // permissions when it creates.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // startCommand(0, 1) delivers one start with flags 0 and start id 1, just as the system
        // would after startService.
        Robolectric.buildService(BackgroundLocationService.class).create().startCommand(0, 1);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current wall-clock time so the reported location carries a real time.
        location.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this network location to the listeners registered with
        // it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs whatever the new location queued on the main looper before the caller opens any
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts under the view, each followed by '|'. */
    private static String text(View view) {
        // Depth-first walk in child order; a view that is not VISIBLE drops out together with all
        // its children, so hidden panels add nothing. For example, a visible layout holding
        // TextViews "A" and "B" gives "A|B|".
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                // Empty text still adds a '|', which is why expected strings contain "||" where a
                // visible field is blank.
                out.append(((TextView) view).getText()).append('|');
            }
            // Checked separately from the TextView branch, so a view that is both would contribute
            // its own text and then its children's.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(text(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    private static String text(Activity activity) {
        // Starting at the decor view also takes in the toolbar and anything else in the window.
        return text(activity.getWindow().getDecorView());
    }

    /** The first text of every row of the list. */
    private static List<String> rows(ListView list) {
        // Reads rows from the adapter rather than the laid-out children, so rows that are off
        // screen are included too.
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list instead of throwing, which lets waitFor conditions
        // poll before the data has arrived.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position; only the
            // text before the first '|' is kept, so a row reading "Bruno Keller|VAN-02|" gives
            // "Bruno Keller".
            out.add(text(adapter.getView(i, null, list)).split("\\|")[0]);
        }
        return out;
    }

    /** Taps the shown row with the text with a finger's down and up. */
    private static void tap(ListView list, String rowText) {
        // Only laid-out children are searched, so the row has to be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Adding '|' to the prefix requires the whole first text to match, so "Bruno" would
            // not match a row starting "Bruno Keller|".
            if (text(row).startsWith(rowText + "|")) {
                // Aims at the centre of the row, taken from its bounds inside the list.
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                // Sending a real down and up pair sends the touch through the list's own touch
                // handling; the 50 ms between them keeps the gesture a short tap.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Lets the item click that the list posts on release run before the caller reads
                // the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message lists the rows that do exist, which shows at once whether the list was empty
        // or only ordered differently.
        throw new AssertionError("no row " + rowText + " in " + rows(list));
    }

    /** The titles of the markers drawn on the activity's map. */
    private static List<String> markers(Activity activity, int mapId) {
        // One-element array so the callback lambda can store the map it receives.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(mapId)).getMapAsync(m -> map[0] = m);
        // Runs the getMapAsync callback; only after this idle is map[0] set.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        try {
            // Reads the map's private "markers" list by reflection; any reflective failure turns
            // into an AssertionError so the test fails instead of erroring.
            Field field = GoogleMap.class.getDeclaredField("markers");
            field.setAccessible(true);
            for (Object marker : (List<?>) field.get(map[0])) {
                // Titles keep the order of that list, which the exact-list assertions in the map
                // tests depend on.
                titles.add(((Marker) marker).getTitle());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return titles;
    }

    /** Lets background answers still on their way arrive. */
    private static void settle() {
        // Ten rounds of idling with 50 ms sleeps give background threads about half a second to
        // post their results; the last idle delivers anything that arrived during the final sleep.
        // Used where a wait condition can already hold while further results are still on their
        // way.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure rather than letting the wait end
                // silently.
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device location used in most tests; the server's distances, such as the 1.86 road
     * distance in the supervisor test, are checked for this point.
     */
    private static final double BELLECOUR_LAT = 45.7640, BELLECOUR_LON = 4.8357;

    // ---- contacts

    @Test
    public void contactsListTheTeamAndATapShowsTheContactsDetails() {
        ContactActivity contacts = open(menu("tech1"), R.id.contactsTableView, ContactActivity.class).get();
        ListView list = contacts.findViewById(R.id.nearbylist);
        // The team loads in the background, and the adapter only appears once it has arrived.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Bruno Keller", "Chloe Dubois", "David Novak"), rows(list));

        tap(list, "Bruno Keller");
        String detail = text(contacts.findViewById(R.id.employee_info_fragment_container));
        // The detail shows the name, vehicle label, address and phone in that order, with the
        // e-mail elsewhere in the panel.
        assertTrue(detail, detail.contains("Bruno Keller|VAN-02|20 Rue De Marseille, Lyon|+33 6 00 00 10 02|")
                && detail.contains("bruno.keller@example.com"));
        // Tapping the address starts the asset map with the chosen employee passed as a parcelable
        // extra.
        contacts.findViewById(R.id.map_info_address_view).performClick();
        Intent map = TestSupport.nextStarted(contacts);
        assertEquals(AssetMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Bruno Keller", ((Employee) map.getParcelableExtra("employee")).getDisplayName());

        // Back closes the detail first, then the screen.
        contacts.onBackPressed();
        // The first back only hides the detail container; the activity stays open.
        assertEquals(View.GONE, contacts.findViewById(R.id.employee_info_fragment_container).getVisibility());
        assertFalse(contacts.isFinishing());

        tap(list, "Chloe Dubois"); // no address known
        detail = text(contacts.findViewById(R.id.employee_info_fragment_container));
        // The empty field between the name and the message is a visible but blank TextView, and
        // the address slot shows the location-not-available string.
        assertTrue(detail, detail.contains("Chloe Dubois||" + contacts.getString(R.string.location_not_available) + "|"));
        // Empties the queue of started activities, so the check below only sees what the address
        // click starts.
        while (shadowOf(contacts).getNextStartedActivity() != null) { } // the permission requests
        contacts.findViewById(R.id.map_info_address_view).performClick(); // opens no map
        // Null means the click started nothing, because there is no address to show.
        assertNull(shadowOf(contacts).getNextStartedActivity());
    }

    @Test
    public void contactSearchMatchesNameOrPhoneAndOnlyTheNearbyTabMatchesAddresses() {
        // The location is reported before the screen opens, so the nearby tab has a position to
        // send to the server.
        fix(BELLECOUR_LAT, BELLECOUR_LON);
        ContactActivity contacts = open(menu("tech1"), R.id.contactsTableView, ContactActivity.class).get();
        ListView list = contacts.findViewById(R.id.nearbylist);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // Item id 2 of this toolbar holds the search view.
        SearchView search = (SearchView) ((Toolbar) contacts.findViewById(R.id.trimbletoolbar)).getMenu().findItem(2).getActionView();

        // Matching ignores case: "KELLER" finds Bruno Keller.
        search.setQuery("KELLER", false);
        assertEquals(List.of("Bruno Keller"), rows(list));
        // A phone fragment with a space inside still matches, so the phone number is compared as
        // it is shown.
        search.setQuery("10 03", false);
        assertEquals(List.of("Chloe Dubois"), rows(list));
        search.setQuery("servient", false);
        // With no match on the team tab the list is hidden instead of being shown empty.
        assertEquals(View.GONE, list.getVisibility());

        // The nearby tab lists the closest ones from the server, and matches addresses too.
        search.setQuery("", false);
        // Tab 1 is the nearby tab; the wait checks that the first row is no longer Bruno Keller,
        // so the server's order has replaced the team list's order.
        contacts.contactActivityViewHandler.tabLayout.getTabAt(1).select();
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list).size() == 3 && !rows(list).get(0).equals("Bruno Keller"));
        search.setQuery("servient", false);
        // Only on this tab does an address fragment find a contact.
        assertEquals(List.of("David Novak"), rows(list));
        search.setQuery("", false);   // the query is kept for the next visit otherwise
    }

    @Test
    public void theContactsMapShowsTheTeamAsMarkers() {
        ContactActivity list = open(menu("tech1"), R.id.contactsTableView, ContactActivity.class).get();
        ListView rows = list.findViewById(R.id.nearbylist);
        TestSupport.waitFor(() -> rows.getAdapter() != null);
        // The map toggle finishes this activity and starts another ContactActivity that shows the
        // map.
        action(list, "map");
        assertTrue(list.isFinishing());
        ContactActivity map = started(list, ContactActivity.class).get();
        // Waits for at least three markers, because the user's own marker may be drawn as well;
        // map titles read "First, Last".
        TestSupport.waitFor(() -> markers(map, R.id.contactmap).size() >= 3);
        // The team and, when there is a fix, the user's own position.
        assertTrue(markers(map, R.id.contactmap).toString(), markers(map, R.id.contactmap)
                .containsAll(List.of("Bruno, Keller", "Chloe, Dubois", "David, Novak")));
    }

    @Test
    public void theSupervisorLibrarysNearestEmployeesCarryTheServersDetailsAndRoadDistances() {
        // Signing in sets up the session the library's API uses; no activity is involved here.
        TestSupport.signIn("tech1", "tech1-pass");
        List<GsonEmployee> nearest = new ServerEmployeeAPI().getClosestEmployeeList(BELLECOUR_LAT, BELLECOUR_LON, 2, true, null, null);
        // Three nearest employees come back, in the server's order.
        assertEquals(3, nearest.size());
        GsonEmployee alice = nearest.get(0);
        assertEquals("Alice Martin|North Team|VAN-01|alice.martin@example.com|1 place bellecour, lyon",
                String.join("|", alice.getDisplayName(), alice.getOrgUnitName(), alice.getDeviceLabel(), alice.getEmail(), alice.getLocationAddress()));
        assertEquals("David Novak", nearest.get(1).getDisplayName());
        // Road distances are doubles, so they are compared within a tolerance.
        assertEquals(1.86, nearest.get(1).getRoadDistance(), 1e-9);
    }

    // ---- find nearby, key location types, asset map

    /** Opens find nearby, chooses only the key location types given, and turns team mates on. */
    private ActivityController<LocateNearbyChooseActivity> chooseTypesAndTeam(String... chosen) {
        // The location comes first so find nearby has a position to search around.
        fix(BELLECOUR_LAT, BELLECOUR_LON);
        ActivityController<LocateNearbyChooseActivity> choose = open(menu("tech1"), R.id.nearbyTableRow, LocateNearbyChooseActivity.class);
        LandmarkTypeChooseActivity types = open(choose.get(), R.id.toggleLandmarkTypes, LandmarkTypeChooseActivity.class).get();
        ListView typeList = types.findViewById(R.id.list);
        TestSupport.waitFor(() -> typeList.getAdapter() != null);
        // These two are all the key location types the server offers.
        assertEquals(List.of("Customer site", "Depot"), rows(typeList));
        // Every visible toggle is set on only if its label is among the chosen ones, so any type
        // not named is switched off whatever its default.
        for (int i = 0; i < typeList.getChildCount(); i++) {
            ToggleButton type = typeList.getChildAt(i).findViewById(R.id.landmarkTypeToggle);
            type.setChecked(List.of(chosen).contains(type.getText().toString()));
        }
        // Done closes the type chooser and hands the selection back.
        action(types, R.id.action_landmark_type_done);
        assertTrue(types.isFinishing());
        // Pausing and resuming makes the chooser read the selection again and show it in its
        // summary.
        choose.pause().resume();
        // Turns team mates on; callers that want them off click the toggle once more.
        choose.get().findViewById(R.id.toggleTeamMates).performClick();
        return choose;
    }

    @Test
    public void findNearbyListsTeamMatesAndKeyLocationsOfTheChosenTypesByDistance() {
        LocateNearbyChooseActivity choose = chooseTypesAndTeam("Customer site").get();
        // "(1)" counts the chosen types, and each chosen name ends with a line break.
        assertTrue(text(choose), text(choose).contains("Key location types (1)|Customer site\n|"));

        action(choose, R.id.action_locate);
        LocateActivity locate = started(choose, LocateActivity.class).get();
        ListView list = locate.findViewById(R.id.locatelist);
        // Four rows: the one customer site in range plus the three team mates.
        TestSupport.waitFor(() -> rows(list).size() == 4);
        // Waiting a little longer lets any late results come in before the order is checked.
        settle();
        // Of the key locations in range only the customer site, merged with the team by distance.
        assertEquals(List.of("Hospital Nord", "David Novak", "Bruno Keller", "Chloe Dubois"), rows(list));

        // Tab 2 lists key locations only.
        locate.locateNearbyViewHandler.tabLayout.getTabAt(2).select();
        TestSupport.waitFor(() -> rows(list).size() == 1);
        assertEquals(List.of("Hospital Nord"), rows(list));
    }

    @Test
    public void backFromTheTypeChoiceDropsItAndLocateThenAsksForTeamOrTypes() {
        ActivityController<LocateNearbyChooseActivity> choose = chooseTypesAndTeam("Customer site");
        choose.get().findViewById(R.id.toggleTeamMates).performClick();   // team mates off again
        LandmarkTypeChooseActivity types = open(choose.get(), R.id.toggleLandmarkTypes, LandmarkTypeChooseActivity.class).get();
        // Going back from the type chooser discards the choice, so afterwards no type is selected.
        types.onBackPressed();
        choose.pause().resume();
        assertFalse(text(choose.get()).contains("Customer site"));

        // With neither team mates nor types chosen, locate shows a dialog instead of starting
        // LocateActivity.
        action(choose.get(), R.id.action_locate);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(choose.get().getString(R.string.please_select_locateoptions), shadowOf(alert).getMessage().toString());
        assertTrue(alert.isShowing());
    }

    @Test
    public void aKeyLocationsAddressOpensItOnTheMapBesideTheUsersPosition() {
        LocateNearbyChooseActivity choose = chooseTypesAndTeam("Customer site", "Depot").get();
        action(choose, R.id.action_locate);
        LocateActivity locate = started(choose, LocateActivity.class).get();
        ListView list = locate.findViewById(R.id.locatelist);
        // With both types chosen, the depot entries appear next to the customer site.
        TestSupport.waitFor(() -> rows(list).containsAll(List.of("Hospital Nord", "Yard Gerland", "Warehouse East")));

        tap(list, "Hospital Nord");
        String detail = text(locate.findViewById(R.id.locate_info_fragment_container));
        assertTrue(detail, detail.contains("Hospital Nord|"));
        locate.findViewById(R.id.landmark_address_text).performClick();
        AssetMapActivity map = started(locate, AssetMapActivity.class).get();
        // Two markers: the chosen key location and the user's own position, which is titled with
        // the user's name.
        TestSupport.waitFor(() -> markers(map, R.id.assetMap).size() == 2);
        assertEquals(List.of("Hospital Nord", "Alice Martin"), markers(map, R.id.assetMap));

        // Back closes the detail panel; settle lets the list redraw before the next tap.
        locate.onBackPressed();
        settle();
        tap(list, "Yard Gerland"); // no address known
        detail = text(locate.findViewById(R.id.locate_info_fragment_container));
        // Without an address the detail shows the fetching-address error in the address slot.
        assertTrue(detail, detail.contains("Yard Gerland|" + locate.getString(R.string.error_fetching_address) + "|"));
        // Empties the started-activity queue so the next check only sees what the click starts.
        while (shadowOf(locate).getNextStartedActivity() != null) { }
        locate.findViewById(R.id.landmark_address_text).performClick(); // opens no map
        assertNull(shadowOf(locate).getNextStartedActivity());

        locate.onBackPressed();
        settle();
        tap(list, "Warehouse East");
        locate.findViewById(R.id.landmark_address_text).performClick();
        AssetMapActivity east = started(locate, AssetMapActivity.class).get();
        TestSupport.waitFor(() -> markers(east, R.id.assetMap).size() == 2);
        assertEquals(List.of("Warehouse East", "Alice Martin"), markers(east, R.id.assetMap));
    }

    @Test
    public void theMapToggleShowsTheResultsAsMarkers() {
        LocateNearbyChooseActivity choose = chooseTypesAndTeam("Customer site").get();
        action(choose, R.id.action_locate);
        LocateActivity list = started(choose, LocateActivity.class).get();
        ListView rows = list.findViewById(R.id.locatelist);
        TestSupport.waitFor(() -> rows(rows).size() == 4);

        // The map toggle finishes the list and starts a LocateActivity that shows the map.
        action(list, "map");
        assertTrue(list.isFinishing());
        LocateActivity map = started(list, LocateActivity.class).get();
        // Waits until both a key location and a team mate are drawn, so both kinds of result have
        // arrived.
        TestSupport.waitFor(() -> markers(map, R.id.locatemap).contains("Hospital Nord")
                && markers(map, R.id.locatemap).contains("Chloe, Dubois"));
        // Lets late results arrive, so any repeated drawing would show in the count below.
        settle();
        List<String> shown = markers(map, R.id.locatemap);
        assertTrue(shown.toString(), shown.containsAll(List.of("David, Novak", "Bruno, Keller", "Chloe, Dubois", "Alice Martin")));
        // Exactly one marker for the customer site, even after every result has arrived.
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Hospital Nord"));
    }

    // ---- driver id, vehicle details, driver safety

    /** Signs the user (driver id, no vehicle yet) in where the device is, and says "Yes" to driving. */
    private ActivityController<DriverIdActivity> openDriverId(String user, double latitude, double longitude) {
        // The location is reported before sign-in so that the driver id list can measure distances
        // from it.
        fix(latitude, longitude);
        MainMenuActivity menu = menu(user);
        // The vehicle view only takes clicks once the menu has finished loading, so clicking
        // earlier would do nothing.
        TestSupport.waitFor(() -> menu.findViewById(R.id.vehicle_view) != null && menu.findViewById(R.id.vehicle_view).hasOnClickListeners());
        menu.findViewById(R.id.vehicle_view).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The first item of the driving question is "Yes", and clicking it starts driver id.
        assertEquals("Yes", dialog.getItems()[0].toString());
        dialog.clickOnItem(0);
        return started(menu, DriverIdActivity.class);
    }

    private static String vehicles(DriverIdActivity driverId) {
        // Reads the whole expandable list, group headers and vehicles alike.
        return text(driverId.findViewById(R.id.expandablelistview));
    }

    @Test
    public void driverIdListsTheVehiclesNearbyAndSearchAddsTheServersMatchesUntilClosed() {
        DriverIdActivity driverId = openDriverId("tech3", BELLECOUR_LAT, BELLECOUR_LON).get();
        TestSupport.waitFor(() -> vehicles(driverId).contains("VAN-02"));
        // Group headers count their vehicles: Available(0) is empty and Assigned(2) holds two; the
        // nearest vehicle reads "Nearby" instead of a distance.
        String nearby = "Available(0)|Assigned(2)|VAN-01|Nearby|1 place bellecour, lyon|VAN-02|1.92 kilometres|20 rue de marseille, lyon|";
        assertEquals(nearby, vehicles(driverId));

        SearchView search = (SearchView) ((Toolbar) driverId.findViewById(R.id.trimbletoolbar)).getMenu().findItem(2).getActionView();
        search.setQuery("truck", false);
        // Moves the main looper's clock on by a second, so work the query posted with a delay gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> vehicles(driverId).contains("TRUCK-03"));
        // The server's matches for "truck" replace the nearby list, and the match falls under
        // Available.
        assertEquals("Available(1)|TRUCK-03|4.23 kilometres|Central Depot|Assigned(0)|", vehicles(driverId));

        search.setQuery("", false);
        // Closing the search brings the nearby list back exactly as it was before.
        search.findViewById(R.id.search_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(nearby, vehicles(driverId));
    }

    private static void tapVehicle(DriverIdActivity driverId, String label) {
        ExpandableListView list = driverId.findViewById(R.id.expandablelistview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are searched, and the vehicle's label must be the whole first
            // text.
            if (text(list.getChildAt(i)).startsWith(label + "|")) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no vehicle " + label + " in " + vehicles(driverId));
    }

    /** Checks that the server and the device's association history give the vehicle to the driver. */
    private void assertDrives(int employee, String employeeId, long resourceId, int deviceId, String label) {
        // Employees are picked by their position in the server's state, and their id and device
        // are checked there.
        JsonObject driver = server.snapshot().getAsJsonArray("employees").get(employee).getAsJsonObject();
        assertEquals(employeeId, driver.get("employeeId").getAsString());
        assertEquals(deviceId, driver.get("deviceId").getAsInt());
        // Reads the device's association history through its content provider.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceContentProvider.CONTENT_URI,
                new String[]{"Driver_Resource_id", "vehicle_label", "Association_end_date"}, null, null, null)) {
            // Exactly one row; a null end date means that association is still open.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals(resourceId, row.getLong(0));
            assertEquals(label, row.getString(1));
            assertTrue(row.isNull(2));
        }
    }

    @Test
    public void drivingAVehicleFromItsDetailsAssociatesItOnTheServerAndInTheLocalHistory() {
        // A position other than the usual one, from which TRUCK-03 appears in the list.
        ActivityController<DriverIdActivity> screen = openDriverId("tech3", 45.7300, 4.8600);
        DriverIdActivity driverId = screen.get();
        TestSupport.waitFor(() -> vehicles(driverId).contains("TRUCK-03"));
        tapVehicle(driverId, "TRUCK-03");
        VehicleDetailsActivity details = started(driverId, VehicleDetailsActivity.class).get();
        // The details show the label, that no driver is set yet, and where the vehicle is.
        assertEquals("TRUCK-03|No driver associated|Central Depot|", text(details.findViewById(R.id.list_vehicleinfo)));

        // Action id 3 of this toolbar is the associate action, which asks for confirmation first.
        action(details, 3);
        assertEquals("Associate with TRUCK-03", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        yes();
        // The association runs in the background, and the details screen finishes once it has been
        // made.
        TestSupport.waitFor(details::isFinishing);
        // tech3 sits at index 2 on the server as E1003 and now holds device 2003, and the local
        // history records resource 1003 with TRUCK-03.
        assertDrives(2, "E1003", 1003, 2003, "TRUCK-03");
        screen.pause().stop().destroy();   // leaving driver id ends this association round
    }

    @Test
    public void withoutVehicleDetailsAccessATapAsksAndAssociatesRightAway() {
        ActivityController<DriverIdActivity> screen = openDriverId("tech4", 45.7300, 4.8600);
        DriverIdActivity driverId = screen.get();
        TestSupport.waitFor(() -> vehicles(driverId).contains("TRUCK-03"));
        // No vehicle locations are shown to this driver.
        assertEquals("Available(1)|TRUCK-03|Nearby|Assigned(1)|VAN-02|2.3 kilometres|", vehicles(driverId));
        // For this driver the tap asks right away on driver id instead of opening the details
        // screen.
        tapVehicle(driverId, "TRUCK-03");
        assertEquals("Associate with TRUCK-03", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        yes();
        TestSupport.waitFor(driverId::isFinishing);
        // tech4 sits at index 3 as E1004 and receives the same device 2003.
        assertDrives(3, "E1004", 1004, 2003, "TRUCK-03");
        screen.pause().stop().destroy();
    }

    @Test
    public void theVehicleTakesThePhonesTimeZoneWhenTrackingStarts() {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into other tests.
        TimeZone phone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            fix(BELLECOUR_LAT, BELLECOUR_LON);
            menu("tech1");
            Application app = RuntimeEnvironment.getApplication();
            Intent[] watchdog = new Intent[1];
            // Each call to getNextStartedService takes one Intent off the queue; services other
            // than the watchdog are skipped until its Intent is found.
            TestSupport.waitFor(() -> {
                Intent next = shadowOf(app).getNextStartedService();
                if (next != null && next.getComponent().getClassName().equals(WatchDogService.class.getName())) {
                    watchdog[0] = next;
                }
                return watchdog[0] != null;
            });
            // A sticky battery broadcast at level 80 of 100, so a receiver registered later still
            // gets a battery state.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            // Built from the captured Intent so the service gets the extras the app gave it.
            ServiceController<WatchDogService> service = Robolectric.buildService(WatchDogService.class, watchdog[0]).create().startCommand(0, 1);
            // Passes once the first vehicle on the server carries the phone's zone.
            TestSupport.waitFor(() -> "Europe/London".equals(server.snapshot().getAsJsonArray("vehicles")
                    .get(0).getAsJsonObject().get("timezone").getAsString()));
            service.destroy();
        } finally {
            TimeZone.setDefault(phone);
        }
    }

    private static ReportMenuActivity reports() {
        // The reports menu, reached from the main menu as tech1.
        return open(menu("tech1"), R.id.reportTableRow, ReportMenuActivity.class).get();
    }

    private static DriverSafetyActivity openSafetyScorecard(ReportMenuActivity reports) {
        DriverSafetyActivity card = open(reports, R.id.safetyscoreTableRow, DriverSafetyActivity.class).get();
        // A value in this week's score shows the scores have loaded.
        TestSupport.waitFor(() -> ((TextView) card.findViewById(R.id.safetyScoreThisWeekValue)).length() > 0);
        return card;
    }

    @Test
    public void safetyScorecardShowsThisAndLastWeeksScoresWithATipOnTheWeakestSkill() {
        DriverSafetyActivity card = openSafetyScorecard(reports());
        String shown = text(card);
        // This week: the mean of the last three days' scores; braking is the weakest category.
        assertTrue(shown, shown.contains("|Score|Current|72.4|Last week|82.6|"));
        // Team position is a rank out of the team's size, and the team's own score follows it.
        assertTrue(shown, shown.contains("|Team position|Current|2/3|Last week|2/3|Team|71.4|"));
        // The tip names braking, the weakest skill.
        assertTrue(shown, shown.contains(card.getString(R.string.deceleartion_message)));

        card.findViewById(R.id.toolTipLayout).performClick();
        // Tapping the tip hides it.
        assertEquals(View.GONE, card.findViewById(R.id.toolTipLayout).getVisibility());
    }

    @Test
    public void safetyScoresFetchedOnceAreShownFromTheDeviceWhileFresh() {
        ReportMenuActivity reports = reports();
        openSafetyScorecard(reports);
        // With the server stopped, the second scorecard can only show the scores the device kept
        // from the first visit.
        server.stop();
        DriverSafetyActivity again = openSafetyScorecard(reports);
        // Both weeks match what the first visit fetched.
        assertEquals("72.4", ((TextView) again.findViewById(R.id.safetyScoreThisWeekValue)).getText().toString());
        assertEquals("82.6", ((TextView) again.findViewById(R.id.safetyScoreLastWeekValue)).getText().toString());
    }
}
