/*
 * Handles marker taps and map taps on the locate map, and manages the info panel docked at the
 * bottom of the map. On each tap, the JSON maps stored under "employeeLocateMarkerMap" and
 * "landmarkLocateMarkerMap" are read back from preferences and looked up by marker id, choosing
 * the employee fragment or the landmark fragment. The static selectedMarker tracks the highlighted
 * marker, and updatePreviousSelectedMarker restores that marker's normal icon before a new one is
 * chosen. The panel is either collapsed to containerViewHeight or expanded to WRAP_CONTENT, and
 * toggleDetails switches between the two and hides the my-location button while expanded. The
 * activity must be a LocateActivity whose layout contains the button, the container and both info
 * fragments.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LocateActivity;
import com.welvavex.fsm.fieldmaster.fragment.EmployeeMapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.LandmarkMapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;

import java.lang.reflect.Type;
import java.util.HashMap;

public class LocateMapListener implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

    GoogleMap mMap;
    public static Marker selectedMarker;
    FragmentActivity activity;
    SharedPreferences prefs;
    ImageButton myLocationButton;
    protected int containerViewHeight;
    protected ViewGroup containerView;


    public LocateMapListener(FragmentActivity activity, GoogleMap mMap) {
        this.activity = activity;
        myLocationButton = (ImageButton) activity.findViewById(R.id.myLocationButton);
        containerView = (ViewGroup) activity.findViewById(R.id.locate_map_info_fragment_container);
        prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // Screen density converts dp to pixels.
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Collapsed panel height is 80dp in pixels, rounded by adding 0.5 before truncation; for
        // example, density 2.0 gives 160.5, stored as 160, and density 1.5 gives 120.5, stored as
        // 120.
        this.containerViewHeight = (int) (80 * scale + 0.5f);

        // Panel tap handlers are attached only when the activity's "toggle" preference is "map".
        setExpansionListener();

    }

    @Override
    public boolean onMarkerClick(Marker mark) {

        hideSoftKeyboard();
        containerView.setVisibility(View.VISIBLE);

        // TypeToken keeps the generic type, so Gson builds Employee and Landmark values instead of
        // plain maps.
        Type empType = new TypeToken<HashMap<String, Employee>>() {
        }.getType();
        Type landmarkType = new TypeToken<HashMap<String, Landmark>>() {
        }.getType();


        Gson gson = new GsonBuilder().create();
        // The maps are parsed again on every tap, so they always match what was last stored; a
        // missing key yields a null map, which the null checks below handle.
        HashMap<String, Landmark> landmarkMap = gson.fromJson(prefs.getString("landmarkLocateMarkerMap", null), landmarkType);
        HashMap<String, Employee> empMap = gson.fromJson(prefs.getString("employeeLocateMarkerMap", null), empType);
        Employee emp = null;
        if (empMap != null)
            emp = empMap.get(mark.getId());
        Landmark marker = null;
        if (landmarkMap != null)
            marker = landmarkMap.get(mark.getId());
        MapInfoFragment fragment = (MapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locate_map_info_fragment);
        MapInfoFragment landmarkfragment = (MapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locate_landmark_info_fragment);
        // The signed-in user is stored as JSON under "Employee" and is compared by display name to
        // spot the user's own marker.
        String personJson = prefs.getString("Employee", "");
        Employee curr = new Gson().fromJson(personJson, Employee.class);
        // The previous marker's icon must be restored before the new one is highlighted, or two
        // markers would show as selected.
        updatePreviousSelectedMarker(empMap, landmarkMap);
        // Tapping the user's own marker shows their details without options and leaves no marker
        // selected.
        if (!mark.getTitle().equals(curr.getDisplayName())) {
            if (emp != null) {
                mark.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_employee_icon));
                fragment.setDetails(emp);
                EmployeeMapInfoFragment.selectedId = emp.getResourceId();
                fragment.showOptions();
                fragment.getView().setVisibility(View.VISIBLE);
                landmarkfragment.getView().setVisibility(View.GONE);
            } else if (marker != null) {
                mark.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_landmak));
                landmarkfragment.setDetails(marker);
                LandmarkMapInfoFragment.selectedId = marker.getLandmarkId().intValue();
                landmarkfragment.showOptions();
                fragment.getView().setVisibility(View.GONE);
                landmarkfragment.getView().setVisibility(View.VISIBLE);
            }
            // Set even when the marker is in neither map; updatePreviousSelectedMarker later
            // leaves such a marker's icon unchanged.
            selectedMarker = mark;
        } else {
            fragment.setDetails(curr);
            fragment.hideOptions();
            // -1 means no employee is selected.
            EmployeeMapInfoFragment.selectedId = -1L;
            fragment.getView().setVisibility(View.VISIBLE);
            landmarkfragment.getView().setVisibility(View.GONE);
        }
        // Every tap reopens the panel at its collapsed height, even if it was expanded before.
        showTopDetails();

        // Returning true consumes the tap, so the map's default marker behaviour, which centres
        // the camera and opens the info window, does not run.
        return true;
    }

    private void hideSoftKeyboard() {
        ((LocateActivity) activity).locateNearbyViewHandler.hideSoftKeyboard();
    }


    /**
     * Tapping the top area of either fragment toggles between the collapsed and expanded panel;
     * nothing is attached in list mode or when a fragment is absent.
     */
    protected void setExpansionListener() {
        if (((LocateActivity) activity).prefs.getString("toggle", "").equals("map")) {
            MapInfoFragment fragment = (MapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locate_map_info_fragment);
            if (fragment != null) {
                fragment.topLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleDetails();
                    }
                });
            }
            MapInfoFragment landmarkFragment = (MapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locate_landmark_info_fragment);
            if (landmarkFragment != null) {
                landmarkFragment.topLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleDetails();
                    }
                });
            }
        }

    }

    /**
     * Returns true only when the panel was open and has now been closed, and false when there was
     * nothing to clear.
     */
    public boolean clearMarkerSelection() {
        MapInfoFragment fragment = (MapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locate_map_info_fragment);
        MapInfoFragment landmarkfragment = (MapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locate_landmark_info_fragment);
        if (containerView.getVisibility() == View.VISIBLE) {
            Gson gson = new GsonBuilder().create();
            Type empType = new TypeToken<HashMap<String, Employee>>() {
            }.getType();
            Type landmarkType = new TypeToken<HashMap<String, Landmark>>() {
            }.getType();
            HashMap<String, Landmark> landmarkMap = gson.fromJson(prefs.getString("landmarkLocateMarkerMap", null), landmarkType);
            HashMap<String, Employee> empMap = gson.fromJson(prefs.getString("employeeLocateMarkerMap", null), empType);

            // hideDetails also resets the height, so the next showing starts collapsed.
            hideDetails();
            updatePreviousSelectedMarker(empMap, landmarkMap);
            hideSoftKeyboard();
            fragment.getView().setVisibility(View.GONE);
            landmarkfragment.getView().setVisibility(View.GONE);
            containerView.setVisibility(View.GONE);
            EmployeeMapInfoFragment.selectedId = -1L;
            return true;
        } else {
            return false;
        }

    }


    @Override
    public void onMapClick(LatLng latLng) {
        hideSoftKeyboard();
        clearMarkerSelection();
    }


    /**
     * Restores the highlighted marker's normal icon, the team-member icon for employees and the
     * active-landmark icon for landmarks, and then always clears selectedMarker; a marker found in
     * neither map keeps its current icon.
     */
    protected void updatePreviousSelectedMarker(HashMap<String, Employee> employeeMap, HashMap<String, Landmark> landmarkMap) {

        if (selectedMarker != null) {
            Employee emp = null;
            if (employeeMap != null)
                emp = employeeMap.get(selectedMarker.getId());
            Landmark marker = null;
            if (landmarkMap != null)
                marker = landmarkMap.get(selectedMarker.getId());

            if (emp != null) {
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.team_member_black));
            } else if (marker != null) {
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.landmark_active));
            }
            selectedMarker = null;
        }
    }

    /**
     * Hides the panel and resets it to the collapsed height.
     */
    public void hideDetails() {
        this.containerView.setVisibility(View.GONE);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerViewHeight);
        param.gravity = Gravity.BOTTOM;
        containerView.setLayoutParams(param);
    }

    /**
     * Shows the panel at the collapsed height, docked to the bottom.
     */
    public void showTopDetails() {
        this.containerView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerViewHeight);
        param.gravity = Gravity.BOTTOM;
        containerView.setLayoutParams(param);
    }

    /**
     * Shows the panel expanded to fit its content, docked to the bottom.
     */
    public void showDetails() {
        this.containerView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM;
        containerView.setLayoutParams(param);
    }


    /**
     * Compares the measured height with the collapsed height. With containerViewHeight 160, a
     * panel measured at 160 expands to WRAP_CONTENT and hides the location button; any other
     * height, including 0 before layout, collapses to 160 and shows the button.
     */
    public void toggleDetails() {
        FrameLayout.LayoutParams params;
        if (containerView.getHeight() == containerViewHeight) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            myLocationButton.setVisibility(View.INVISIBLE);
        } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerViewHeight);
            myLocationButton.setVisibility(View.VISIBLE);
        }
        params.gravity = Gravity.BOTTOM;
        containerView.setLayoutParams(params);
    }

}
