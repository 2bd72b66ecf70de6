/*
 * Shows the technician's nearby locations either as a list or as a map, chosen by a "toggle" value
 * kept in obscured shared preferences. onCreate reads that value and picks the matching layout and
 * view handler. The options menu adds a toggle item, a search field and a refresh item. Choosing
 * the toggle item saves the new mode and restarts this activity. A broadcast receiver, registered
 * between onStart and onStop, caches server results as JSON and tells the handler to reload.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.fragment.LocateListFragment;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.listener.LocateMapListener;
import com.welvavex.fsm.fieldmaster.listener.LocateTabsListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.landmark.DelegateLandmarkAPI;

import java.util.ArrayList;

public class LocateActivity extends AppCompatActivity implements MenuItem.OnMenuItemClickListener {


    /**
     * Menu item id for the search item; onCreateOptionsMenu and searchMenucollapse use it to find
     * that item again.
     */
    protected static final int SEARCH = 2;
    /**
     * Menu item id that onOptionsItemSelected matches to start a refresh.
     */
    protected static final int REFRESH = 1;
    protected static final String RETURN_ACTION = "com.welvavex.locatenearby.ActionResult";
    /**
     * Only broadcasts with this action reach mBroadcastReceiver; the same filter is reused each
     * time onStart registers it.
     */
    protected static final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    private static boolean isToastShownInThisLaunch = false;
    GPSTracker gpsTracker = null;
    public SharedPreferences prefs = null;
    public LocateActivityViewHandler locateNearbyViewHandler = null;
    boolean isListShown = false;
    MenuItem toggleMenu;
    /**
     * Static, so the value read from preferences in initialize stays shared by every instance,
     * including one started by onMenuItemClick.
     */
    static boolean isToggleClicked;
    /**
     * Either "list" or "map"; it selects both the content layout and the view handler class in
     * onCreate.
     */
    static String toggle;

    /**
     * Each result is written into prefs before loadData runs, so the handler reloads from the
     * freshly cached lists.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();
            // The METHOD_EXTRA value says which server call finished: 2 carries landmarks, 21
            // carries team members, and any other value saves nothing.
            int method = bundle.getInt("METHOD_EXTRA");
            Editor edit = prefs.edit();
            Gson gson = new GsonBuilder().create();

            switch (method) {
                case 2:
                    // The landmark list is read from the API singleton, not from the intent, and
                    // is cached as JSON under "landmarkList".
                    edit.putString("landmarkList", gson.toJson(DelegateLandmarkAPI.getInstance().getLandmarksList()));
                    LocateNearbyStaleHelper.setKeyLocationServerCallTime();
                    // The load counter only moves while tab position 0 is selected; other tabs
                    // leave it unchanged.
                    if (LocateTabsListener.getSelectedTabPosition() == 0)
                        locateNearbyViewHandler.allTabDataLoaded++;
                    break;
                case 21:
                    ArrayList list = (ArrayList) bundle.get("EMPLOYEE_LIST");
                    edit.putString("teamList", gson.toJson(list));
                    LocateNearbyStaleHelper.setTeamServerCallTime();
                    if (LocateTabsListener.getSelectedTabPosition() == 0)
                        locateNearbyViewHandler.allTabDataLoaded++;
                    break;
                default:
                    break;
            }

            // Commits even when no case matched, then reloads the handler with no search filter.
            edit.commit();
            locateNearbyViewHandler.loadData(null);
        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so broadcasts are only handled while the
        // activity is visible. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        registerReceiver(mBroadcastReceiver, mFilter, RECEIVER_NOT_EXPORTED);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Tracking restarts on each resume; onPause only schedules a stop, so a quick pause and
        // resume can keep GPS running.
        GPSTracker.getInstance().startTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GPSTracker.getInstance().scheduleStopGPSTracking();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.printLog(this, "LocateActivity - OnCreate");
        super.onCreate(savedInstanceState);
        gpsTracker = GPSTracker.getInstance();
        // Must run before prefs is used on the next line, because initialize creates prefs and
        // loads the toggle and click flags.
        initialize();
        Editor edit = prefs.edit();

        // Without Google Play services the map cannot be used, so list mode is forced whatever
        // preference was saved.
        if (!TechAppContextProvider.isGooglePlayServicesAvailable()) {
            isToggleClicked = true;
            toggle = "list";
            isToastShownInThisLaunch = true;
        }
        // Both orientation branches map "map" to the map layout with the landscape handler and
        // "list" to the list layout with the portrait handler. Orientation only changes the order
        // of the checks. The chosen mode is written back so onBackLoadView can read it.
        if (this.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (toggle.equals("map")) {
                edit.putString("toggle", "map");
                edit.commit();
                System.out.println("FSMTechnicianApp: MAP");
                setContentView(R.layout.activity_locate_map);
                isListShown = false;
                locateNearbyViewHandler = new LocateActivityLandscapeViewHandler(this);
            } else if (toggle.equals("list")) {
                edit.putString("toggle", "list");
                edit.commit();
                setContentView(R.layout.activity_locate_list);
                System.out.println("FSMTechnicianApp: LISt");
                isListShown = true;
                locateNearbyViewHandler = new LocateActivityPortraitViewHandler(this);
            }

        } else {
            if (!isToastShownInThisLaunch) {
                isToastShownInThisLaunch = true;
            }

            if (toggle.equals("list")) {
                edit.putString("toggle", "list");
                edit.commit();
                setContentView(R.layout.activity_locate_list);
                System.out.println("FSMTechnicianApp:else LISt");
                isListShown = true;
                locateNearbyViewHandler = new LocateActivityPortraitViewHandler(this);
            } else if (toggle.equals("map")) {
                edit.putString("toggle", "map");
                edit.commit();
                setContentView(R.layout.activity_locate_map);
                System.out.println("FSMTechnicianApp:else MAP");
                isListShown = false;
                locateNearbyViewHandler = new LocateActivityLandscapeViewHandler(this);
            }
        }

        setTitle(getResources().getString(R.string.locate_results));
        // initUI runs only after setContentView, so the handler can find views in the layout it
        // was created for.
        locateNearbyViewHandler.initUI();
        // The toggle-click flag set by onMenuItemClick is cleared once the restarted screen is
        // built, so it only applies to one launch.
        Editor edit1 = prefs.edit();
        edit1.putBoolean("isToggleClicked", false);
        edit1.commit();

    }

    public void initialize() {
        // Wraps the default preferences so values are stored in obscured form; every later read
        // and write in this class goes through this wrapper.
        prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        toggle = prefs.getString("toggle", "list");
        isToggleClicked = prefs.getBoolean("isToggleClicked", false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Log.printLog(this, "LocateActivity - onCreateOptionsMenu");
        // While a detail view is showing, only the back arrow is set and no items are added. The
        // search text is cleared so it is not restored when the menu is rebuilt.
        if (locateNearbyViewHandler.locateDetailContainer != null && locateNearbyViewHandler.locateDetailContainer.getVisibility() != View.GONE) {
            LocateActivityViewHandler.searchValue = "";
            locateNearbyViewHandler.actionBar.setHomeAsUpIndicator(R.drawable.back);
        } else {
            locateNearbyViewHandler.actionBar.setHomeAsUpIndicator(R.drawable.menu);
            if (TechAppContextProvider.isGooglePlayServicesAvailable()) {
                if (TechAuthorizationUtil.hasCapability("findNearbyViewContactLocationAccess")) {
                    // The toggle item is titled with the mode the user can switch to: "map" while
                    // the list is shown, "list" while the map is shown. onMenuItemClick relies on
                    // these exact titles.
                    if (isListShown) {
                        toggleMenu = menu.add("map")
                                .setIcon(R.drawable.ic_map_toggle);
                    } else {
                        toggleMenu = menu.add("list")
                                .setIcon(R.drawable.list_view);
                    }

                    toggleMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    toggleMenu.setOnMenuItemClickListener(this);
                }
            }
            final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
            // The SearchView's own text field is restyled to black text and hint so it reads well
            // against the themed action bar.
            AutoCompleteTextView searchView_Text = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
            searchView_Text.setHintTextColor(getResources().getColor(android.R.color.black));
            searchView_Text.setTextColor(getResources().getColor(android.R.color.black));
            menu.add(Menu.NONE, SEARCH, Menu.NONE, getString(R.string.search))
                    .setIcon(R.drawable.ic_search_inverse)
                    .setActionView(searchView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            final MenuItem searchMenu = menu.findItem(SEARCH);
            // searchValue is static and outlives menu rebuilds. If it is not empty, the search is
            // reopened with the same text and the data is filtered again.
            if (!LocateActivityViewHandler.searchValue.equalsIgnoreCase("")) {
                searchMenu.expandActionView();
                searchView_Text.setText(LocateActivityViewHandler.searchValue);
                if (LocateActivityViewHandler.searchValue.length() > 0) {
                    locateNearbyViewHandler.loadData(LocateActivityViewHandler.searchValue);
                } else {
                    locateNearbyViewHandler.loadData(null);
                }
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    // Returning false leaves the submit to the SearchView's default handling;
                    // filtering already happened as the text changed.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String newText) {
                    // Each keystroke is stored and filters at once; an empty query passes null,
                    // which loads the data without a filter.
                    LocateActivityViewHandler.searchValue = newText;
                    if (newText.length() > 0) {
                        locateNearbyViewHandler.loadData(newText);
                    } else {
                        locateNearbyViewHandler.loadData(null);
                    }
                    return false;
                }
            });
            MenuItemCompat.setOnActionExpandListener(menu.findItem(SEARCH), new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(final MenuItem item) {
                    // Opening search clears any selected map marker; customMapListener is null
                    // when no map listener is set.
                    if (locateNearbyViewHandler.customMapListener != null) {
                        locateNearbyViewHandler.customMapListener.clearMarkerSelection();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(final MenuItem item) {
                    // Collapsing empties the field and the stored value, then reloads the
                    // unfiltered data, so closing search always shows everything.
                    EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
                    editText.setText("");
                    LocateActivityViewHandler.searchValue = "";
                    locateNearbyViewHandler.loadData(null);
                    return true;
                }

            });
            menu.add(Menu.NONE, REFRESH, 1, "Refresh")
                    .setIcon(R.drawable.ic_refresh_inverse)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Kept on the handler so searchMenucollapse can close the search item later; it stays
            // null until the full menu has been built once.
            locateNearbyViewHandler.menu = menu;
        }
        return true;
    }

    public void searchMenucollapse() {
        if (locateNearbyViewHandler.menu != null) {
            locateNearbyViewHandler.menu.findItem(SEARCH).collapseActionView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home or up button acts like the hardware back key, so it also closes details
                // or clears a marker before leaving.
                onBackPressed();
                break;
            case REFRESH:
                String locateLocationStatus = gpsTracker.getLocationStatus();
                // Refresh needs both a location fix and a network connection. The location status
                // string itself is passed to the error display when no fix is available.
                if (locateLocationStatus
                        .equals("LOCATION_AVAILABLE")) {
                    if (ServiceHelper.isInternetConnectionAvailable()) {
                        locateNearbyViewHandler.refreshData();
                    } else {
                        ExceptionUtil.showErrorInfo(this,
                                "NO_NETWORK_CONNECTION");
                    }
                } else {
                    ExceptionUtil.showErrorInfo(this, locateLocationStatus);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Click event for up or back key in the action bar.
     */
    void onBackLoadView() {
        // The saved preference, not isListShown, decides which back behaviour applies.
        if (prefs.getString("toggle", "").equals("list")) {
            locateNearbyViewHandler.tabLayout.setVisibility(View.VISIBLE);
            locateNearbyViewHandler.actionBar.setTitle(R.string.locate_results);

            // closeLocateDetail returns false when no detail was open; then the normal back action
            // runs and leaves the screen.
            if (!((LocateListFragment) getSupportFragmentManager().findFragmentById(R.id.locate_list_fragment)).closeLocateDetail()) {
                super.onBackPressed();
            } else {
                // A detail was closed: the saved tab is removed and added again at the same index
                // as selected, so the tab layout selects it once more. -1 means no tab was saved.
                int selectedTabIndex = prefs.getInt("locateSelectedTab", -1);
                if (selectedTabIndex != -1) {
                    final String text = locateNearbyViewHandler.tabLayout.getTabAt(selectedTabIndex).getText().toString();
                    locateNearbyViewHandler.tabLayout.removeTabAt(selectedTabIndex);
                    locateNearbyViewHandler.tabLayout.addTab(locateNearbyViewHandler.tabLayout.newTab().setText(text), selectedTabIndex, true);
                }
                MapInfoFragment.selectedId = -1;
            }
            // Rebuilds the menu so onCreateOptionsMenu can swap the back arrow for the menu icon
            // and add the items again.
            invalidateOptionsMenu();
        } else {
            // In map mode, the first back only clears a selected marker; the activity is left only
            // when clearMarkerSelection returns false. If the handler or its listener is null,
            // back does nothing.
            if (locateNearbyViewHandler != null && locateNearbyViewHandler.customMapListener != null) {
                if (!locateNearbyViewHandler.customMapListener.clearMarkerSelection())
                    super.onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default behaviour is replaced; super.onBackPressed runs only from inside
        // onBackLoadView.
        onBackLoadView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * This method is used to zoom the map to employee current location.
     */
    public void zoomToCurrentLocation(View view) {
        // The View parameter is not used; the current fix comes from the GPSTracker singleton.
        GPSTracker gpsTracker = GPSTracker.getInstance();
        String locationStatus = gpsTracker
                .getLocationStatus();
        if (locationStatus.equals("LOCATION_AVAILABLE")) {

            double employeeLatitude = gpsTracker.getLatitude();
            double employeeLongitude = gpsTracker.getLongitude();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            Marker selectedMarker = LocateMapListener.selectedMarker;
            // The selected marker goes into the bounds first; the technician's own position is
            // added only in the two-point case below.
            if (selectedMarker != null) {
                boundsBuilder.include(selectedMarker.getPosition());
            }
            // A fix where either coordinate is exactly 0.0 is treated as no position, and the
            // camera does not move.
            if (employeeLatitude != 0.0 && employeeLongitude != 0.0) {

                if (selectedMarker == null) {
                    // With no marker selected the camera centres on the technician at zoom level
                    // 12.
                    locateNearbyViewHandler.mMap
                            .animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(employeeLatitude,
                                    employeeLongitude), 12.0F));

                } else {
                    boundsBuilder.include(new LatLng(employeeLatitude,
                            employeeLongitude));
                    // With a marker selected the camera fits both points, with 100 pixels of
                    // padding at the edges, so the marker and the technician are both on screen.
                    locateNearbyViewHandler.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
                }
            }
        } else {
            ExceptionUtil.showErrorInfo(this, locationStatus);
        }
    }

    public void saveLocateSelectedTab() {
        Editor edit = prefs.edit();
        int curTab = LocateTabsListener.getSelectedTabPosition();
        // -1 means no tab is selected; the last saved tab is then kept.
        if (curTab != -1) {
            edit.putInt("locateSelectedTab", curTab);
            edit.commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tab is saved before the receiver is unregistered, so a restarted screen in
        // onBackLoadView can select it again.
        saveLocateSelectedTab();
        unregisterReceiver(mBroadcastReceiver);

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items are told apart by title, so the titles used in onCreateOptionsMenu must not
        // change. Other items that use this listener are consumed but do nothing.
        if (item.getTitle().equals("list") || item.getTitle().equals("map")) {
            Editor edit3 = prefs.edit();
            edit3.putBoolean("isToggleClicked", true);

            Intent intent = new Intent(this, LocateActivity.class);

            if (item.getTitle().equals("list")) {
                edit3.putString("toggle", "list");
            } else {
                edit3.putString("toggle", "map");
            }
            // The new mode is committed before finish and startActivity, so the new instance reads
            // it in initialize and builds the other layout.
            edit3.commit();
            saveLocateSelectedTab();
            finish();
            startActivity(intent);
        }

        // Returning true consumes the click, so onOptionsItemSelected is not called for the toggle
        // item.
        return true;
    }


}
