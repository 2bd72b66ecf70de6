/*
 * Landscape-side handler that draws employees as markers on a Google map and keeps the selected
 * employee highlighted. The map arrives asynchronously: loadEmployeeMap stores the list and, if no
 * map is held yet, requests one, and onMapReady then configures the map and draws the stored list;
 * with a map already present it draws at once. Each redraw clears the map, adds a marker for each
 * employee with non-zero coordinates, saves a marker-id-to-employee JSON map in preferences, adds
 * the current user's marker, and then animates the camera onto the selected employee or to fit all
 * markers. Selection state is shared through static fields of EmployeeMapInfoFragment and
 * ContactsMapListener.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.fragment.EmployeeMapInfoFragment;
import com.welvavex.fsm.fieldmaster.listener.ContactsMapListener;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.util.HashMap;
import java.util.List;

public class ContactLandscapeViewHandler extends ContactActivityViewHandler implements OnMapReadyCallback{
    /**
     * Last list given to loadEmployeeMap, kept so onMapReady can draw it once the map exists; null
     * until then.
     */
    List<Employee> employeeArrayList = null;
    public ContactLandscapeViewHandler(ContactActivity activity) {
        super(activity);
    }

    @Override
    public void initSelected() {
        initializeGoogleMap();
    }

    /**
     * On any Play services status other than SUCCESS it finishes the activity, which onMapReady
     * then detects through isFinishing and stops. Otherwise it routes marker and map clicks to one
     * shared ContactsMapListener, turns off the zoom and my-location buttons, and hides the info
     * panel.
     */
    public void mapSelection(GoogleMap map) {
        // Getting Google Play availability status
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(contactActivity);
        // Showing status
        if (status != ConnectionResult.SUCCESS) {
            // Google Play Services is not available
            Log.printLog(this,"Google Play service is not available (status=" + status + ")");
            contactActivity.finish();
            return;
        }
        mMap = map;
        customMapListener = new ContactsMapListener(contactActivity, mMap);
        mMap.setOnMarkerClickListener(customMapListener);
        mMap.setOnMapClickListener(customMapListener);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        EmployeeMapInfoFragment details = (EmployeeMapInfoFragment) contactActivity
                .getSupportFragmentManager()
                .findFragmentById(R.id.map_info_fragment);
        details.getView().setVisibility(View.GONE);
    }

    private void initializeGoogleMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) contactActivity
                .getSupportFragmentManager().findFragmentById(R.id.contactmap);
        // This handler is the callback, so the ready map arrives in onMapReady.
        mapFragment.getMapAsync(this);
    }
    @Override
    public void onMapReady(GoogleMap map) {
        // The map is kept even when mapSelection returns early because Play services are
        // unavailable.
        mMap = map;
        mapSelection(map);
        if (contactActivity.isFinishing()) {
            return;
        }
        loadEmployeeInMap(employeeArrayList);
    }

    /**
     * Method to mark the current employee location
     */
    Marker placeCurrentEmployee() {
        Marker marker = null;
        // getting the current location
        final GPSTracker gpsListener= GPSTracker.getInstance();
        double latitude= gpsListener.getLatitude();
        double longitude= gpsListener.getLongitude();
        if(latitude==0 && longitude==0) return marker;
        String employeeData = contactActivity.prefs.getString("Employee", "");
        Gson gson = new Gson();
        Employee currentEmployee = gson.fromJson(employeeData, Employee.class);
        // adding the current location marker as marker
        marker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(currentEmployee.getDisplayName())
                .snippet(contactActivity.getString(R.string.myLocation))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_employee_icon)));
        return marker;
    }

    @Override
    public void clearResults() {
        // Without a map there is nothing to clear; with one, everything is removed and only the
        // user's own marker is drawn again.
        if (mMap != null) {
            mMap.clear();
            placeCurrentEmployee();
        }
    }

    /**
     * Example: called before the map exists, the list is stored and a map requested, and
     * onMapReady draws it later; called afterwards, it draws right away.
     */
    void loadEmployeeMap(List<Employee> employeeArrayList) {
        this.employeeArrayList = employeeArrayList;
        if(mMap == null) {
            initializeGoogleMap();
        }else{
            loadEmployeeInMap(employeeArrayList);
        }
    }

    /**
     * Method load the employees in the map and highlight the selected employee
     */
    void loadEmployeeInMap(List<Employee> employeeList) {

        // clearing up map and selected marker
        mMap.clear();
        Marker prevSelectedEmpMarker = null;
        // The static selected marker is reset so no marker from the cleared map stays selected; it
        // is set again only if the selected employee is drawn.
        ContactsMapListener.selectedMarker = null;

        /*
         * if the map will not zoom to selected employee when marker highlighted, meaning map
         * wont focus when only one employee exists in particular region.
         */
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // employeePrevMarkerMap to maintain the (key,value) as marker id & employee object
        final HashMap<String, Employee> employeePrevMarkerMap = new HashMap<String, Employee>();
        Employee prevSelectedEmployee = null;
        // A null or empty list skips the loop, so only the user's own marker is drawn.
        if(employeeList!=null && employeeList.size()>0) {

            // adding employee markers in the map based on employee list
            for (Employee employee : employeeList) {
                // An employee is skipped when either coordinate is exactly 0, so it gets no
                // marker, is left out of the bounds and cannot be shown as selected.
                if((employee.getLatitude()!=0 && employee.getLongitude()!=0)) {
                    Marker employeeMarker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(employee.getLatitude(), employee.getLongitude()))
                            .title(employee.getFirstName()+", "+employee.getLastName())
                            .snippet(employee.getLocationAddress()));
                    // Each placed marker widens the bounds used for the fit-all camera move.
                    builder.include(employeeMarker.getPosition());
                    // maintaining the marker id & employee id as (key, value)
                    employeePrevMarkerMap.put(employeeMarker.getId(),employee);

                    // if the employee id saved as selected, mark as selected in the employee list
                    if (EmployeeMapInfoFragment.selectedId == employee.getResourceId()){
                        // The employee whose resource id equals the static selected id gets the
                        // selected icon and becomes both the listener's selected marker and the
                        // camera target.
                        employeeMarker.setIcon(BitmapDescriptorFactory
                                .fromResource(R.drawable.selected_employee_icon));
                        ContactsMapListener.selectedMarker = employeeMarker;
                        prevSelectedEmpMarker = employeeMarker;
                        prevSelectedEmployee = employee;
                    } else{
                        employeeMarker.setIcon(BitmapDescriptorFactory
                                .fromResource(R.drawable.team_member_black));
                    }
                }
            }
        }

        // store the employee id & marker id pair in shared preference
        SharedPreferences.Editor editor = contactActivity.prefs.edit();
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // Gson writes the HashMap as a JSON object keyed by marker id; commit writes it
        // synchronously, so the stored map matches the markers just drawn.
        String hashMapString = gson.toJson(employeePrevMarkerMap);
        editor.putString("employeeMarkerMap", hashMapString);
        editor.commit();

        // marking current employee location in the map by calling method
        currentMarker = ((ContactLandscapeViewHandler) contactActivity.contactActivityViewHandler)
                .placeCurrentEmployee();

        // The user's own position is included, so the fit-all view covers both the team and the
        // user.
        if(currentMarker!=null) builder.include(currentMarker.getPosition());
        /* the map will center and zoom out, to provide the area in which all the employees are
         * present
         */

        if(EmployeeMapInfoFragment.selectedId!= -1 && prevSelectedEmpMarker != null) {
            // Copied into final locals so the anonymous Runnable can use them.
            final Marker selectedMarkerFromPreviousScreen = prevSelectedEmpMarker;
            final Employee selectedEmployee = prevSelectedEmployee;
            final AppCompatActivity myActivity = contactActivity;
            SupportMapFragment mapFragment = (SupportMapFragment) contactActivity
                    .getSupportFragmentManager().findFragmentById(R.id.contactmap);
            // The camera move is posted to the map view, so it runs later on the UI thread instead
            // of inside this call.
            mapFragment.getView().post(new Runnable() {
                public void run() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // move camera to zoom on map
                    if (selectedMarkerFromPreviousScreen != null) {
                        // Centers on the selected employee at zoom 12 and then fills and shows the
                        // info panel with that employee's details.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                selectedMarkerFromPreviousScreen.getPosition().latitude,
                                selectedMarkerFromPreviousScreen.getPosition().longitude), 12));
                        // Open FragmentClass
                        EmployeeMapInfoFragment infoFragment = (EmployeeMapInfoFragment)myActivity
                                .getSupportFragmentManager()
                                .findFragmentById(R.id.map_info_fragment);
                        infoFragment.setDetails(selectedEmployee);
                        infoFragment.getView().setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            SupportMapFragment mapFragment = (SupportMapFragment) contactActivity
                    .getSupportFragmentManager().findFragmentById(R.id.contactmap);
            mapFragment.getView().post(new Runnable() {
                public void run() {
                    try {
                        // newLatLngBounds with 100 px padding can throw, for example when no
                        // marker was added and build() has no points, or when the padding does not
                        // fit the view; it retries with 0 padding, and if that also throws the
                        // camera stays where it was.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                    } catch (Exception ex1) {
                        //creates bounds with minimum 100 padding not possible, then create with
                        // minimum 0 padding
                        try {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
                        } catch (Exception ex2) {

                        }

                    }
                }
            });
        }
    }
}
