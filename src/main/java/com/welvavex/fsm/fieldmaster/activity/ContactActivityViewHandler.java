/*
 * Shared base for the contacts screen's orientation-specific handlers: it wires the toolbar, tabs
 * and progress view of a ContactActivity, then filters a cached employee list and hands it to
 * either the list fragment or the map. initializeVariables must run before setupTabs, because it
 * creates the tabs and the tab listener that setupTabs attaches and fires. loadEmployees reads a
 * JSON employee array saved in the activity's preferences under one of two keys, narrows it by a
 * search string, and routes the result by screen orientation and the static ContactActivity.toggle
 * value. Subclasses supply initSelected and clearResults; the map path casts the activity's
 * current handler to ContactLandscapeViewHandler.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.fragment.ContactListFragment;
import com.welvavex.fsm.fieldmaster.fragment.EmployeeMapInfoFragment;
import com.welvavex.fsm.fieldmaster.listener.ContactsMapListener;
import com.welvavex.fsm.fieldmaster.listener.ContactsTabsListener;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactActivityViewHandler {
    LinearLayout employeeDetailContainer = null;
    LinearLayout employeeListContainer = null;
    ContactsTabsListener tabListener;
    CameraUpdate cu;
    Marker currentMarker = null;
    ContactActivity contactActivity;
    TabLayout.Tab contactsTab, nearbyTab;
    ContactListFragment contactListFragment;
    /**
     * Tab index read from the "selectedContactsTab" preference; -1 means nothing was stored, 1
     * restores the nearby tab and any other value the all-team tab.
     */
    int selectedTab;
    GoogleMap mMap;
    View mProgressFormView;
    public ActionBar actionBar = null;
    Toolbar toolBar;
    public TabLayout tabLayout;
    /**
     * Options menu assigned outside this class; loadEmployees and hideSoftKeyboard look up item id
     * 2 in it as a SearchView and skip that work while the menu is null.
     */
    Menu menu;
    ContactsMapListener customMapListener = null;


    public ContactActivityViewHandler(ContactActivity activity) {
        contactActivity = activity;
    }


    /**
     * Expects the activity's layout to be inflated and its prefs to be set, since it dereferences
     * the action bar, the tab layout and prefs without null checks.
     */
    void initializeVariables() {
        // Set up the progress indicator
        mProgressFormView = contactActivity.findViewById(R.id.contact_status);
        contactListFragment = (ContactListFragment) contactActivity.getSupportFragmentManager()
                .findFragmentById(R.id.contact_list_fragment);
        if (contactListFragment == null) System.out.println("***********contactListFragment null");
        toolBar = (Toolbar) contactActivity.findViewById(R.id.trimbletoolbar);
        tabLayout = contactActivity.findViewById(R.id.tab_layout);
        contactActivity.setSupportActionBar(toolBar);
        actionBar = contactActivity.getSupportActionBar();
        // Stores the GPSTracker singleton on the activity so loadEmployees can later read its
        // location status.
        contactActivity.gpsListener= GPSTracker.getInstance();

        // Get the employee detail fragment container
        employeeDetailContainer= (LinearLayout) contactActivity.findViewById(R.id.employee_info_fragment_container);
        // Get the employee list container
        employeeListContainer= (LinearLayout) contactActivity.findViewById(R.id.employee_list_container);
        actionBar.setHomeAsUpIndicator(R.drawable.menu);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Returns -1 when no tab has been stored yet.
        selectedTab = contactActivity.prefs.getInt("selectedContactsTab", -1);

        // Restore the last viewed tab unless an employee detail page is open in list mode
        if(selectedTab != -1 && (EmployeeMapInfoFragment.selectedId == -1
                || contactActivity.prefs.getString("toggle", "").equals("map"))) {
            // Get the last viewed tab
            if (selectedTab == 1) {
                // Passing true to addTab makes that tab the selected one, so a stored 1 selects
                // the second (nearby) tab and every other stored value selects the first.
                tabLayout.addTab(tabLayout.newTab().setText(R.string.allTeam));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.NearBy), true);
            } else {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.allTeam), true);
                tabLayout.addTab(tabLayout.newTab().setText(R.string.NearBy));
            }
        } else {
            // With no stored tab, or with an employee selected while not in map mode, the all-team
            // tab is selected.
            tabLayout.addTab(tabLayout.newTab().setText(R.string.allTeam), true);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.NearBy));
        }
        // Created here but only attached in setupTabs.
        tabListener = new ContactsTabsListener(contactActivity);
    }

    /**
     * The tabs were added and selected before this listener existed, so it is attached and then
     * called directly; a stored 1 fires tab 1 and anything else, including -1, fires tab 0.
     */
    void setupTabs() {
        tabLayout.setOnTabSelectedListener(tabListener);
        if (selectedTab != -1 && selectedTab == 1) {
            tabListener.onTabSelected(tabLayout.getTabAt(1));
        } else {
            tabListener.onTabSelected(tabLayout.getTabAt(0));
        }
        // Tabs are made visible only under the same condition used to restore the stored tab;
        // otherwise their visibility is left as the layout set it.
        if (selectedTab != -1 && (EmployeeMapInfoFragment.selectedId == -1
                || contactActivity.prefs.getString("toggle", "").equals("map"))) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    public abstract void initSelected();
    /**
     * listAll picks the "allEmployeeList" preference, otherwise "closestEmployeeList". Matching is
     * a case-insensitive substring on display name, a case-sensitive substring on phone number,
     * and, only for the nearby list, a case-insensitive substring on location address.
     */
    public void loadEmployees(String namefilter, boolean listAll) {

        // Clears any earlier error message before the new results are shown.
        ExceptionUtil.hideErrorInfo(contactActivity);

        // loading the employeeArrayList from shared preference
        String employeeListString = null;
        if (listAll) {
            // gets the all contacts employeeList from shared preference
            employeeListString = contactActivity.prefs.getString("allEmployeeList", null);
        } else {
            // gets the nearbyContacts employeeList from shared preference
            employeeListString = contactActivity.prefs.getString("closestEmployeeList", null);
        }

        // loading the employee lists
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        List<Employee> employeeList = null;

        // A null filter is replaced by the current search box text, so a reload keeps the user's
        // search; an empty search text gives "", which every non-null name matches, so it keeps
        // each employee that has a display name.
        if (menu != null) {
            MenuItem searchItem = menu.findItem(2);
            if (searchItem != null) {
                if (namefilter == null) {
                    if (menu != null) {
                        SearchView searchView = (SearchView) searchItem.getActionView();
                        AutoCompleteTextView text = searchView.findViewById(R.id.search_src_text);
                        if (text.getText() != null) {
                            namefilter = text.getText().toString();
                        }
                    }
                }
            }
        }

        // When the preference is missing the string is null and Gson returns null, which leaves
        // the result list empty below.
        employeeList = gson.fromJson(employeeListString, new TypeToken<ArrayList<Employee>>() {}
                .getType());

        List<Employee> tmpEmployeeNames = new ArrayList<Employee>();

        // creating the name filter
        if (namefilter != null && employeeList != null) {
            // The first matching field wins, so an employee is added at most once; for example
            // filter "55" keeps an employee with phone "555-0100" even when the name does not
            // match.
            for (Employee employee : employeeList) {
                // filters employee list based on names
                if (employee.getDisplayName() != null &&
                        employee.getDisplayName().toLowerCase().contains(namefilter.toLowerCase())) {
                    tmpEmployeeNames.add(employee);
                } else if (employee.getPhoneNumber() != null && employee.getPhoneNumber().contains(namefilter)) {
                    tmpEmployeeNames.add(employee);
                }else if (employee.getLocationAddress() != null && employee.getLocationAddress().toLowerCase().contains(namefilter.toLowerCase())
                    && !listAll) {
                    tmpEmployeeNames.add(employee);
                }
            }
        } else if (employeeList != null) {
            //  if no reference name is provided the tmpEmployeeNames is same as employee list
            tmpEmployeeNames = employeeList;
        }

        // Deciding the name list based on the its orientaion
        if(contactActivity.getResources().getConfiguration
                ().orientation== Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, toggle "list" sends results to the list fragment and any other value
            // sends them to the map.
            if(ContactActivity.toggle.equals("list")) {
                ContactListFragment contactListFragment = (ContactListFragment) contactActivity
                        .getSupportFragmentManager()
                        .findFragmentById(R.id.contact_list_fragment);
                // Stops without showing anything if the list fragment is not in the current
                // layout.
                if(contactListFragment==null) return;
                contactListFragment.loadEmployeesInList(tmpEmployeeNames, namefilter, listAll);
            } else {
                System.out.println("FSMTECHAPP: loading map");
                EmployeeMapInfoFragment infoFragment = (EmployeeMapInfoFragment) contactActivity
                        .getSupportFragmentManager()
                        .findFragmentById(R.id.map_info_fragment);
                if (infoFragment == null || infoFragment.getView() == null) return;
                // The info panel is hidden before the markers are redrawn.
                infoFragment.getView().setVisibility(View.GONE);
                if(!listAll) {
                    // Only the nearby view is capped: a 7-entry nearby result becomes subList(0,
                    // 5), entries 0 through 4, while the all-team list is passed whole.
                    if(tmpEmployeeNames.size() > 5) {
                        tmpEmployeeNames = tmpEmployeeNames.subList(0, 5);
                    }
                }
                System.out.println("FSMTECHAPP: loading loadEmployeeMap");
                ((ContactLandscapeViewHandler) contactActivity.contactActivityViewHandler)
                        .loadEmployeeMap(tmpEmployeeNames);
            }
        }  else {
            // In other orientations the test is reversed: only "map" goes to the map and any other
            // value goes to the list.
            if (ContactActivity.toggle.equals("map")) {
                System.out.println("FSMTECHAPP: loading map");
                EmployeeMapInfoFragment infoFragment = (EmployeeMapInfoFragment) contactActivity
                        .getSupportFragmentManager()
                        .findFragmentById(R.id.map_info_fragment);
                if (infoFragment == null || infoFragment.getView() == null) return;
                infoFragment.getView().setVisibility(View.GONE);
                // the nearby map shows at most 5 employees
                if(!listAll) {
                    if(tmpEmployeeNames.size() > 5) {
                        tmpEmployeeNames = tmpEmployeeNames.subList(0, 5);
                    }
                }
                ((ContactLandscapeViewHandler) contactActivity.contactActivityViewHandler)
                        .loadEmployeeMap(tmpEmployeeNames);
            } else {
                System.out.println("FSMTECHAPP: loading list landscape");
                ContactListFragment contactListFragment = (ContactListFragment) contactActivity
                        .getSupportFragmentManager()
                        .findFragmentById(R.id.contact_list_fragment);
                if(contactListFragment==null) return;
                System.out.println("FSMTECHAPP: loading list fragment landscape");
                contactListFragment.loadEmployeesInList(tmpEmployeeNames, namefilter, listAll);
            }
            // Error reporting and hiding the progress view happen only in this non-portrait
            // branch, after either target has been loaded.
            String errStr = null;

            if (tmpEmployeeNames != null && tmpEmployeeNames.size() > 0) {
                errStr = null;
            }else{
                // An empty result with a connection is reported as "RESULTS_NOT_FOUND", except
                // that for the nearby list any location status other than "LOCATION_AVAILABLE" is
                // shown instead; without a connection "NO_NETWORK_CONNECTION" is reported.
                if(ServiceHelper.isInternetConnectionAvailable()) {
                    errStr = "RESULTS_NOT_FOUND";
                    if (!listAll) {
                        String str = contactActivity.gpsListener.getLocationStatus();
                        if(!str.equals("LOCATION_AVAILABLE")) {
                            errStr = str;  // Display location error
                        }
                    }
                } else {
                    errStr = "NO_NETWORK_CONNECTION";
                }
            }

            if (errStr != null && errStr.length() > 0) {
                ExceptionUtil.showErrorInfo(contactActivity, errStr);
            }
            // Goes through the activity's current handler, which is the one whose progress view is
            // on screen.
            contactActivity.contactActivityViewHandler.showProgress(false);
        }
    }

    /**
     * Shows the progress UI.
     */
    public void showProgress(boolean show) {
        // Does nothing until initializeVariables has found the progress view; hiding uses
        // INVISIBLE, so the view keeps its layout space.
        if (mProgressFormView != null) {
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }
    public abstract void clearResults();

    // function to hide the virtual key board
    public void hideSoftKeyboard() {
        // Gets the input method service from the application context provider and closes the
        // keyboard for the search view's window; once a menu is set, it expects item 2 to exist
        // and hold a SearchView.
        Context context = TechAppContextProvider.getContext();
        SearchView searchView = null;
        if (menu != null) {
            MenuItem searchItem = menu.findItem(2);
            searchView = (SearchView) searchItem.getActionView();
            InputMethodManager imm = (InputMethodManager)context.getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow
                    (searchView.getWindowToken(), 0);
        }
    }
}
