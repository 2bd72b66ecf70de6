/*
 * Drives the locate screen: its three tabs (All, Team, Key Locations), the refresh of team and
 * key-location data, and the display of cached results as a map or a list. initUI builds the views
 * and preferences, lets the subclass set its selections, requests fresh data and then attaches the
 * tab listener. loadData reads the JSON lists cached in preferences under "teamList" and
 * "landmarkList", filters them by search text, sorts them by distance from the GPS fix and passes
 * them to the list fragment or the map loader. The selected tab is read statically from
 * LocateTabsListener. The allTabDataLoaded counter decides when the progress view may hide on the
 * All tab.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.MultiSelectionAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.fragment.LocateListFragment;
import com.welvavex.fsm.fieldmaster.fragment.LocateNearbyChooseFragment;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.listener.LocateMapListener;
import com.welvavex.fsm.fieldmaster.listener.LocateTabsListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.DelegateLandmarkAPI;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Subclasses supply clearResults and initSelected. The map path casts this to
 * LocateActivityLandscapeViewHandler, so that subclass's loadMapData is what draws map results.
 */
public abstract class LocateActivityViewHandler {

    Marker            currentMarker   = null;

    Toolbar           toolBar;
    Menu              menu;
    LocateActivity    locateActivity;
    LocateMapListener customMapListener = null;
    LocateTabsListener tabListener;
    public TabLayout tabLayout;
    /**
     * Holds the tab index saved under "locateSelectedTab". -1 means nothing was saved; 1 is Team
     * and 2 is Key Locations.
     */
    int selectedTab;
    ActionBar.Tab teamTab;
    ActionBar.Tab keyLocationsTab;
    ActionBar.Tab allTab;
    public ActionBar actionBar = null;
    LinearLayout      locateDetailContainer = null;
    LinearLayout      locateListContainer   = null;
    View              mProgressFormView;
    /**
     * Set from the saved "toggleTeamMates" flag. When false, refreshTeamData skips the server call
     * and reports the not-selected text instead.
     */
    boolean                isTeamSelected;
    /**
     * True only when MultiSelectionAdapter has a non-empty list and at least one checked item. The
     * checked items are also the filter sent with the landmark request.
     */
    boolean                isKeylocationSelected;
    /**
     * Counts the refreshes on the All tab that finished without starting a request. showProgress
     * hides the spinner on that tab only once this exceeds 1, that is, after both refreshes are
     * counted. refreshData resets it to 0.
     */
    public int allTabDataLoaded = 0;
    /**
     * Error text returned by the map loader during loadDataOnScreen and then passed to
     * ExceptionUtil.showErrorInfo.
     */
    String errorString = null;

    GoogleMap mMap;

    /**
     * Only stores the activity. No view is looked up until initUI runs.
     */
    public LocateActivityViewHandler(LocateActivity activity) {
        locateActivity = activity;
    }

    public abstract void clearResults();
    public abstract void initSelected();
    /**
     * Static, so one value is shared by every handler instance.
     */
    static String searchValue = "";

    /**
     * Order matters: initializeVariables creates prefs, tabLayout and tabListener, which
     * refreshData and setupTabs both use.
     */
    public void initUI()
    {
        initializeVariables();
        initSelected();
        refreshData();
        setupTabs();
    }

    /**
     * The tabs were added in initializeVariables before any listener was set, so the initial
     * selection raised no callback. This method therefore calls onTabSelected itself.
     */
    void setupTabs() {

        tabLayout.setOnTabSelectedListener(tabListener);

        int pos = 0;
        // Maps the saved tab to a position. 1 gives 1 and 2 gives 2; -1 or any other value gives
        // 0, the All tab.
        if(this.selectedTab != -1) {
            if(this.selectedTab == 1)
                pos = 1;
            else if(this.selectedTab == 2)
                pos = 2;
        }

        tabListener.onTabSelected(tabLayout.getTabAt(pos));

        // Same condition as in initializeVariables. The tab bar is made visible only when a saved
        // tab exists and either no map item is selected or the saved toggle is "map". Otherwise
        // its visibility is left as it was.
        if(this.selectedTab != -1 && (MapInfoFragment.selectedId == -1 || locateActivity.prefs.getString("toggle", "").equals("map")))
        {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    void initializeVariables() {

        toolBar = locateActivity.findViewById(R.id.trimbletoolbar);
        tabLayout = locateActivity.findViewById(R.id.tab_layout);
        locateActivity.setSupportActionBar(toolBar);

        locateActivity.gpsTracker = GPSTracker.getInstance();

        actionBar = locateActivity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.menu);
        actionBar.setDisplayHomeAsUpEnabled(true);

        locateDetailContainer = locateActivity.findViewById(R.id.locate_info_fragment_container);
        locateListContainer = locateActivity.findViewById(R.id.locate_list_container);
        mProgressFormView = locateActivity.findViewById(R.id.locate_progress);

        // Replaces the activity's prefs with an ObscuredSharedPreferences that wraps the default
        // shared preferences. Every later read and write in this class goes through this wrapper.
        locateActivity.prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        isTeamSelected = locateActivity.prefs.getInt("toggleTeamMates", 0) == 1 ?  true : false;
        isKeylocationSelected = MultiSelectionAdapter.mList != null && MultiSelectionAdapter.mList.size() != 0 && MultiSelectionAdapter.getCheckedItems() != null && MultiSelectionAdapter.getCheckedItems().size() > 0 ? true : false;

        this.selectedTab = locateActivity.prefs.getInt("locateSelectedTab", -1);

        // All three branches add the same three tabs in the same order: All, Team, Key Locations.
        // They differ only in which tab is added as selected. A saved tab is restored only under
        // this condition; otherwise All is selected.
        if(this.selectedTab != -1 && (MapInfoFragment.selectedId == -1 || locateActivity.prefs.getString("toggle", "").equals("map"))) {
            if(this.selectedTab == 1) {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.all));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.team), true);
                tabLayout.addTab(tabLayout.newTab().setText(R.string.key_locations));
            }
            else if(this.selectedTab == 2)
            {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.all));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.team));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.key_locations), true);
            }
            else {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.all), true);
                tabLayout.addTab(tabLayout.newTab().setText(R.string.team));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.key_locations));
            }
        }
        else {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.all), true);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.team));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.key_locations));
        }

        tabListener = new LocateTabsListener(locateActivity);
    }

    /**
     * tabSelected decides which cached lists are built: 0 builds both, 1 only employees, 2 only
     * landmarks. A list that is not built stays empty, so the list and map code can take both
     * lists unconditionally.
     */
    void loadDataOnScreen(String s, int tabSelected) {

        Gson gson = new GsonBuilder().create();
        ArrayList<Employee> cachedTeamList = new ArrayList<>();
        ArrayList<Landmark> cachedLandmarkList = new ArrayList<>();

        ArrayList<Employee> employeeList = new ArrayList<>();
        ArrayList<Landmark> landmarkList = new ArrayList<>();

        if(tabSelected == 0 || tabSelected == 1) {
            String json = locateActivity.prefs.getString("teamList", null);
            Type type = new TypeToken<ArrayList<Employee>>() {
            }.getType();
            // Gson yields null when nothing is cached. filterEmployeeBySearch then returns an
            // empty list, so the sort below never sees null.
            cachedTeamList = gson.fromJson(json, type);
            employeeList = locateActivity.locateNearbyViewHandler.filterEmployeeBySearch(s, cachedTeamList);

            // Sets the static reference point before sorting, because the distance comparator
            // measures from it. Employee and Landmark each keep their own reference point.
            Employee.setCurrentLocation(locateActivity.gpsTracker.getLatitude(), locateActivity.gpsTracker.getLongitude());
            Collections.sort(employeeList, Employee.getDistanceComparator());
        }

        if(tabSelected == 0 || tabSelected == 2) {

            String json = locateActivity.prefs.getString("landmarkList", null);
            Type type = new TypeToken<ArrayList<Landmark>>() {
            }.getType();
            cachedLandmarkList = gson.fromJson(json, type);
            landmarkList = locateActivity.locateNearbyViewHandler.filterLandmarkBySearch(s, cachedLandmarkList);

            Landmark.setCurrentLocation(locateActivity.gpsTracker.getLatitude(), locateActivity.gpsTracker.getLongitude());
            Collections.sort(landmarkList, Landmark.getDistanceComparator());
        }

        // Passing null makes getSearchString read the live search box text. This can differ from
        // s, which was used for the filtering above.
        String searchString = getSearchString(null);

        ExceptionUtil.hideErrorInfo(locateActivity);
        errorString = null;

        // Portrait shows the map unless the toggle is "list"; landscape shows the list unless the
        // toggle is "map". For example, a toggle of "map" in portrait takes the else branch and
        // calls initializeMapData.
        if (locateActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (LocateActivity.toggle.equals("list")) {

                loadListData(tabSelected, employeeList, landmarkList, isTeamSelected, isKeylocationSelected, searchString);
            } else {

                initializeMapData(tabSelected, employeeList, landmarkList);
            }
        } else {

            if(LocateActivity.toggle.equals("map"))
            {
                System.out.println("FSMTechnicianApp: landscape map");
                initializeMapData(tabSelected, employeeList, landmarkList);
            }
            else {
                System.out.println("FSMTechnicianApp: landscape list");
                loadListData(tabSelected, employeeList, landmarkList, isTeamSelected, isKeylocationSelected, searchString);
            }
        }

        // errorString is cleared above and only written by initializeMapData, so a list load
        // shows no error.
        ExceptionUtil.showErrorInfo(locateActivity, errorString);
        showProgress(false);
    }

    /**
     * Map data is loaded only when both info fragments exist with views. Both are hidden first. If
     * either fragment is missing, nothing is drawn and errorString keeps the null set by the
     * caller.
     */
    void initializeMapData(int tabSelected, ArrayList<Employee> employeeList, ArrayList<Landmark> landmarkList) {

        MapInfoFragment mapInfoFragment = (MapInfoFragment) locateActivity.getSupportFragmentManager()
                .findFragmentById(R.id.locate_map_info_fragment);

        MapInfoFragment landMarkfragment = (MapInfoFragment) locateActivity.getSupportFragmentManager()
                .findFragmentById(R.id.locate_landmark_info_fragment);
        if (mapInfoFragment != null && mapInfoFragment.getView() != null) {

            mapInfoFragment.getView().setVisibility(View.GONE);
            if (landMarkfragment != null && landMarkfragment.getView() != null) {
                landMarkfragment.getView().setVisibility(View.GONE);
                errorString = ((LocateActivityLandscapeViewHandler) this).loadMapData(locateActivity,tabSelected,
                        employeeList, landmarkList,
                        isTeamSelected,
                        isKeylocationSelected, 100, false);
            }
        }

    }

    /**
     * Tab 0 merges the two lists by distance and always passes true as the selection flag. Tabs 1
     * and 2 pass their own list with the matching selection flag. Nothing happens if the list
     * fragment is absent.
     */
    void loadListData(int tabSelected, ArrayList<Employee> employeeList, ArrayList<Landmark> landmarkList,
                                  boolean isTeamSelected, boolean isKeylocationSelected, String searchValue) {
        LocateListFragment fragment = (LocateListFragment)
                locateActivity.getSupportFragmentManager().findFragmentById(R.id.locate_list_fragment);
        if (fragment != null) {
            if (tabSelected == 0) {
                // Merge both distance-sorted lists into one list ordered by distance
                ArrayList items = new ArrayList();
                Iterator employeeIterator = employeeList.iterator();
                Iterator landmarkIterator = landmarkList.iterator();

                Employee employee = null;
                Landmark landmark = null;

                // Two-way merge of the distance-sorted lists; each side holds at most one pending
                // item between passes. Example: employees at 1 and 4, landmarks at 2 and 3. The
                // passes add E1, then L2, then L3, and the loop exits with E4 pending, which is
                // added below. Ties go to the employee, because the comparison is strict.
                while ((employeeIterator.hasNext() || (employee != null)) && (landmarkIterator.hasNext() || (landmark != null))) {

                    if (landmark == null)
                        landmark = (Landmark) landmarkIterator.next();

                    if (employee == null)
                        employee = (Employee) employeeIterator.next();

                    if (landmark.getDistance() < employee.getDistance()) {

                        items.add(landmark);
                        landmark = null;
                    } else {

                        items.add(employee);
                        employee = null;
                    }
                }

                // When the loop ends, one side is exhausted. The other side's pending item is
                // added before the rest of its iterator, which keeps the ascending order.
                if (landmark != null)
                    items.add(landmark);

                if (employee != null)
                    items.add(employee);

                while (landmarkIterator.hasNext())
                    items.add(landmarkIterator.next());

                while (employeeIterator.hasNext())
                    items.add(employeeIterator.next());

                fragment.loadDetails(items, searchValue, true);
            } else if (tabSelected == 1)
                fragment.loadDetails(employeeList, searchValue, isTeamSelected);
            else if (tabSelected == 2)
                fragment.loadDetails(landmarkList, searchValue, isKeylocationSelected);
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    public void showProgress(final boolean show) {

        // Hiding uses INVISIBLE rather than GONE, so the progress view keeps its layout space. On
        // the All tab a hide request is ignored until allTabDataLoaded exceeds 1.
        if (mProgressFormView != null) {
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                if (LocateTabsListener.getSelectedTabPosition() == 0 && allTabDataLoaded > 1)
                    mProgressFormView.setVisibility(View.INVISIBLE);
                else if (LocateTabsListener.getSelectedTabPosition()  != 0)
                    mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts the refreshes for the current tab; the All tab refreshes both kinds. The commit at
     * the end writes any removal of a cached list that the refresh methods queued on the shared
     * editor.
     */
    public void refreshData() {

        SharedPreferences.Editor editPrefs = locateActivity.prefs.edit();

        switch (LocateTabsListener.getSelectedTabPosition()) {
            case 0:
                showProgress(true);
                allTabDataLoaded = 0;
                refreshTeamData(editPrefs);
                refreshKeylocationData(editPrefs);

                break;
            case 1:
                showProgress(true);
                refreshTeamData(editPrefs);
                break;
            case 2:
                showProgress(true);
                refreshKeylocationData(editPrefs);
                break;
        }
        editPrefs.commit();
    }

    void refreshKeylocationData(SharedPreferences.Editor editPrefs) {
        // status stays null when a request is sent. Otherwise it becomes a reason for showing no
        // data: no network, the not-selected text, or a location status other than
        // "LOCATION_AVAILABLE".
        String status = null;
        if(isKeylocationSelected) {
            if(ServiceHelper.isInternetConnectionAvailable()) {

                status = locateActivity.gpsTracker.getLocationStatus();
                if(status.equals("LOCATION_AVAILABLE"))
                {
                    // Drops the cached landmark JSON and resets the key-location server-call time
                    // before the new request is issued.
                    editPrefs.remove("landmarkList");
                    LocateNearbyStaleHelper.resetKeyLocationServerCallTime();
                    double latitude = locateActivity.gpsTracker.getLatitude();
                    double longitude = locateActivity.gpsTracker.getLongitude();
                    // Requests landmarks around the current fix, within the chosen distance,
                    // limited to the checked categories. The string argument to getInstance is
                    // passed as given.
                    DelegateLandmarkAPI.getInstance("com.welvavex.locatenearby.ActionResult").getLandmarkList(
                            latitude, longitude,
                            LocateNearbyChooseFragment.distanceValue,
                            MultiSelectionAdapter.getCheckedItems(), locateActivity.getString(R.string.locatenearby_distanceunites));

                    status = null;
                }
            }
            else {
                status = "NO_NETWORK_CONNECTION";
            }
        }
        else
            status = locateActivity.getString(R.string.not_selected_text);

        // On the All tab a refresh that could not start only increments the counter, so
        // showProgress can tell when both have finished. On a single tab the results are cleared
        // at once, the reason is shown and the spinner hides.
        if(status != null && status.length() > 0) {
            if (LocateTabsListener.getSelectedTabPosition() == 0)
                allTabDataLoaded++;
            else {
                clearResults();
                ExceptionUtil.showErrorInfo(locateActivity, status);
                showProgress(false);
            }
        }
    }

    /**
     * Mirrors refreshKeylocationData for team members. Here the server-call time is reset before
     * the "teamList" cache entry is removed, and the employee request takes no category filter.
     */
    void refreshTeamData(SharedPreferences.Editor editPrefs) {
        String status = null;
        if(isTeamSelected) {
            if(ServiceHelper.isInternetConnectionAvailable()) {
                status = locateActivity.gpsTracker.getLocationStatus();
                if(status.equals("LOCATION_AVAILABLE"))
                {
                    // Clear the cached team list and request the closest employees
                    LocateNearbyStaleHelper.resetTeamServerCallTime();
                    editPrefs.remove("teamList");

                    double latitude = locateActivity.gpsTracker.getLatitude();
                    double longitude = locateActivity.gpsTracker.getLongitude();

                    DelegateEmployeeAPI.getInstance("com.welvavex.locatenearby.ActionResult").getClosestEmployeeList(latitude, longitude,
                            LocateNearbyChooseFragment.distanceValue,
                            false, locateActivity.getString(R.string.locatenearby_distanceunites));

                    status = null;
                }
            }
            else {
                status = "NO_NETWORK_CONNECTION";
            }
        }
        else
            status = locateActivity.getString(R.string.not_selected_text);

        // Same completion handling as for key locations, so on the All tab each of the two
        // refreshes can add at most one to allTabDataLoaded.
        if(status != null && status.length() > 0) {
            if (LocateTabsListener.getSelectedTabPosition() == 0)
                allTabDataLoaded++;
            else {
                clearResults();
                ExceptionUtil.showErrorInfo(locateActivity, status);
                showProgress(false);
            }
        }
    }

    /**
     * Given null, this filters by the current search box text; given any other value, it filters
     * by that value.
     */
    public void loadData(String status) {
        loadDataOnScreen(getSearchString(status), LocateTabsListener.getSelectedTabPosition());
    }

    /**
     * A non-null status is returned unchanged. Otherwise the text is read from the SearchView in
     * menu item 2. The result stays null if there is no menu, no such item, or no text.
     */
    String getSearchString(String status) {
        String searchString = status;
        MenuItem menuItem = null;
        if(menu != null) {
            menuItem = menu.findItem(2);
        }
        if(menuItem != null) {
            if (searchString == null && menu != null) {
                SearchView searchView = (SearchView) menuItem.getActionView();
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
                if (autoCompleteTextView.getText() != null)
                    searchString = autoCompleteTextView.getText().toString();
            }
        }

        return searchString;
    }

    /**
     * A match on display name or address is case-insensitive; a match on phone number is a plain
     * substring match. With a null term, the cached list instance itself is returned, not a copy.
     * With a null list, the result is empty.
     */
    ArrayList<Employee> filterEmployeeBySearch(String searchTerm, ArrayList<Employee> cachedEmployeeList) {

        ArrayList<Employee> employeeList = new ArrayList<>();
        if (searchTerm != null && cachedEmployeeList != null) {

            for (Employee e : cachedEmployeeList) {
                if (e.getDisplayName() != null && e.getDisplayName().toLowerCase().contains(searchTerm.toLowerCase())) {
                    employeeList.add(e);
                } else if (e.getLocationAddress() != null && e.getLocationAddress().toLowerCase().contains(searchTerm.toLowerCase())) {
                    employeeList.add(e);
                } else if (e.getPhoneNumber() != null && e.getPhoneNumber().contains(searchTerm)) {
                    employeeList.add(e);
                }
            }
        } else if (cachedEmployeeList != null) {

            employeeList = cachedEmployeeList;
        }
        return employeeList;
    }

    /**
     * Matches the term case-insensitively against the landmark's name or localized address. The
     * null handling is the same as in filterEmployeeBySearch.
     */
    ArrayList<Landmark> filterLandmarkBySearch(String searchTerm, ArrayList<Landmark> cachedLandmarkList) {

        ArrayList<Landmark> employeeList = new ArrayList<>();
        if (searchTerm != null && cachedLandmarkList != null) {

            for (Landmark e : cachedLandmarkList) {
                if (e.getName() != null && e.getName().toLowerCase().contains(searchTerm.toLowerCase())) {
                    employeeList.add(e);
                } else if (e.getLocalizedAddressStr() != null && e.getLocalizedAddressStr().toLowerCase().contains(searchTerm.toLowerCase())) {
                    employeeList.add(e);
                }
            }
        } else if (cachedLandmarkList != null) {

            employeeList = cachedLandmarkList;
        }
        return employeeList;
    }

    /**
     * Hides the keyboard using the window token of the search view in menu item 2. Nothing happens
     * if the menu or that item is absent.
     */
    public void hideSoftKeyboard() {

        Context context = TechAppContextProvider.getContext();
        if(menu != null) {
            MenuItem menuItem = menu.findItem(2);
            if (menuItem != null) {
                SearchView searchView = (SearchView) menuItem.getActionView();
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }
}
