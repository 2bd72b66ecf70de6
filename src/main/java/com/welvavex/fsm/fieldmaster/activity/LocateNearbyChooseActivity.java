/*
 * Lets the user pick what to locate nearby: teammates, through a toggle, and key-location types,
 * taken from MultiSelectionAdapter's static checked items. Each time the screen resumes, it resets
 * the LocateNearbyStaleHelper call times, blanks the cached team and landmark lists in
 * preferences, and redraws the key-location toggle with a count and the names of the selected
 * types. Tapping the Locate menu item logs an analytics event and then runs locateNearby. That
 * method checks the network, then the location status, writes the choices to preferences and
 * static flags, and starts LocateActivity. Otherwise it shows an alert, or passes an error type to
 * ExceptionUtil.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.MultiSelectionAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.fragment.LocateListFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.landmark.db.LandmarkType;

/*
 * Activity to handle locate tab at bottom level.
 */
public class LocateNearbyChooseActivity extends AppCompatActivity {

    ToggleButton keylocationsToggleButton;
    ToggleButton toggleTeamMatesToggleButton;
    /**
     * Wraps the default shared preferences in ObscuredSharedPreferences; it is only set in
     * onCreate, which must run before locateNearby can use it.
     */
    public SharedPreferences prefs = null;
    /**
     * Static, so these flags belong to the class and not this instance; locateNearby resets both
     * and then sets them from the current choices.
     */
    public static boolean isTeamtoggleEnabled;
    public static boolean isKeylocationtoggleEnabled;
    TextView landmarkTypeSelectionText;
    String selectedLandmarks;
    private FirebaseAnalytics mFirebaseAnalytics;

    Toolbar toolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locate_nearby_choose);
        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);

        landmarkTypeSelectionText = (TextView) findViewById(R.id.landmarkTypeSelectionText);
        keylocationsToggleButton = (ToggleButton) findViewById(R.id.toggleLandmarkTypes);
        toggleTeamMatesToggleButton = (ToggleButton) findViewById(R.id.toggleTeamMates);

        // The team toggle starts unchecked on every creation; the stored "toggleTeamMates" value
        // is not read back here.
        toggleTeamMatesToggleButton.setChecked(false);
        setTitle(R.string.locate_nearby);

        ActionBar bar = getSupportActionBar();
        bar.setHomeAsUpIndicator(R.drawable.menu);

        bar.setDisplayHomeAsUpEnabled(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prefs = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        System.out.println("FSMTechnicianApp: locate oncreteoptions");
        // The Locate item is added in code, with the same id that onOptionsItemSelected switches
        // on.
        MenuItem locateCall = menu.add(Menu.NONE, R.id.action_locate, Menu.NONE,
                getString(R.string.locate));
        locateCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionUtil.hideErrorInfo(this);
        // clear server call time
        LocateNearbyStaleHelper.resetServerCallTime();
        // With both call times now -1, isServerCallNeeded returns true on its next check for tab
        // positions 0, 1 and 2.
        clearPreferencesList();

        // Converts 20 dp to pixels, rounding to nearest: a density of 2.0 gives 40.5, cast to 40;
        // a density of 1.5 gives 30.5, cast to 30.
        int npx = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);

        // The unselected look is applied first and only replaced below when at least one type is
        // checked.
        keylocationsToggleButton.setBackgroundResource(R.drawable.check2);
        keylocationsToggleButton.setPadding(npx, 0, 0, 0);
        landmarkTypeSelectionText.setVisibility(View.INVISIBLE);


        if (MultiSelectionAdapter.getCheckedItems() != null && MultiSelectionAdapter.getCheckedItems().size() != 0) {

            if (MultiSelectionAdapter.getCheckedItems() != null && MultiSelectionAdapter.getCheckedItems().size() > 0) {
                // With three checked types this gives "(3)", added right after the key-locations
                // label.
                String checkBoxes = "(" + MultiSelectionAdapter.getCheckedItems().size() + ")";
                keylocationsToggleButton.setText(getString(R.string.key_locations_types) + checkBoxes);

                keylocationsToggleButton.setBackgroundResource(R.drawable.checkbg);
                keylocationsToggleButton.setPadding(npx, 0, 0, 0);

            /*
            * Show the name list of selected landmark types
            */
                selectedLandmarks = "";

                // Builds a newline-separated list with a trailing newline, e.g. two types give
                // "A\nB\n".
                for (int i = 0; i < MultiSelectionAdapter.getCheckedItems().size(); i++) {
                    if (selectedLandmarks != null && !selectedLandmarks.equalsIgnoreCase("")) {
                        selectedLandmarks += MultiSelectionAdapter.getCheckedItems().get(i).getTypeName() + "\n";
                    } else {
                        selectedLandmarks = MultiSelectionAdapter.getCheckedItems().get(i).getTypeName() + "\n";
                    }
                }
                landmarkTypeSelectionText.setVisibility(View.VISIBLE);
                landmarkTypeSelectionText.setText(selectedLandmarks);

            }
        } else {
            keylocationsToggleButton.setText(getString(R.string.key_locations_types));
            landmarkTypeSelectionText.setText(getString(R.string.nolandmark_types_selected));
            keylocationsToggleButton.setBackgroundResource(R.drawable.check2);
            keylocationsToggleButton.setPadding(npx, 0, 0, 0);
            landmarkTypeSelectionText.setText("");

            landmarkTypeSelectionText.setVisibility(View.INVISIBLE);
            // GONE, unlike the INVISIBLE above, also frees the space the empty text view held.
            landmarkTypeSelectionText.setVisibility(View.GONE);

        }


    }

    /**
     * Load LocateActivity to show team members and key locations.
     */
    public void locateNearby() {
        // Both flags are reset first, so any path that does not start LocateActivity leaves them
        // false.
        isTeamtoggleEnabled = false;
        isKeylocationtoggleEnabled = false;
        String errorType = null;
        GPSTracker tracker = GPSTracker.getInstance();
        // The network is checked before location; errorType stays null on the success and alert
        // paths.
        if (ServiceHelper.isInternetConnectionAvailable()) {
            // Check if GPS available on phone
            String locationStatus = tracker.getLocationStatus();
            // Only the exact status "LOCATION_AVAILABLE" goes on; any other status string becomes
            // the error type.
            if (locationStatus.equals("LOCATION_AVAILABLE")) {
                // Needs the team toggle on or at least one checked type; a null mList counts as no
                // types chosen.
                if (((toggleTeamMatesToggleButton.isChecked()) ||
                        !(MultiSelectionAdapter.mList == null || MultiSelectionAdapter.getCheckedItems().size() == 0))) {
                    Intent intent = new Intent(this, LocateActivity.class);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The list mode and a cleared "isToggleClicked" are stored with the toggle
                    // choice in one commit.
                    editor.putString("toggle", "list");
                    editor.putBoolean("isToggleClicked", false);

                    if (toggleTeamMatesToggleButton.isChecked()) {
                        // Stored as 1 or 0; LocateNearbyStaleHelper treats only 1 as the team
                        // being selected.
                        editor.putInt("toggleTeamMates", 1);
                        isTeamtoggleEnabled = true;
                    } else {
                        editor.putInt("toggleTeamMates", 0);
                    }
                    // flag whether key location types were selected

                    if (MultiSelectionAdapter.mList != null &&
                            MultiSelectionAdapter.getCheckedItems().size() > 0)
                        isKeylocationtoggleEnabled = true;

                    // commit writes synchronously, so the values are stored before LocateActivity
                    // is started.
                    editor.commit();
                    // Clears LocateListFragment's static list, so the next screen does not start
                    // from an earlier result.
                    LocateListFragment.currentLocateList = null;
                    startActivity(intent);
                } else {
                    ExceptionUtil.hideErrorInfo(this);

                    // The dialog builder gets a themed context so the alert uses the
                    // WelvavexDialog style.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.WelvavexDialog));

                    alertDialog.setTitle(getString(R.string.alert));
                    alertDialog.setMessage(R.string.please_select_locateoptions);
                    alertDialog.setCancelable(true);
                    alertDialog.setNeutralButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                }
            } else {
                errorType = locationStatus;
            }
        } else {
            errorType = "NO_NETWORK_CONNECTION";
        }
        // Runs on every path; errorType is null after a successful start or after the alert.
        ExceptionUtil.showErrorInfo(this, errorType);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_locate:
                // The event is logged before locateNearby, so attempts that end in an alert or
                // error are counted too.
                Bundle bundle = new Bundle();
                bundle.putString("category", "Find Nearby");
                bundle.putString("action", "Button Pressed");
                bundle.putString("label", "Locate");
                mFirebaseAnalytics.logEvent("button_pressed", bundle);

                locateNearby();
                return true;
            // The home button shows the menu drawable set in onCreate, but here it only closes
            // this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
   start location listner
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Tracking starts each time the activity becomes visible, so getLocationStatus in
        // locateNearby reads the same GPSTracker instance.
        GPSTracker tracker = GPSTracker.getInstance();
        tracker.startTracking();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Opens its own ObscuredSharedPreferences rather than using the prefs field, and writes null
     * for both cached list keys in one synchronous commit.
     */
    void clearPreferencesList() {
        SharedPreferences ppf = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        SharedPreferences.Editor editor = ppf.edit();
        editor.putString("teamList", null);
        editor.putString("landmarkList", null);
        editor.commit();
    }
}
