/*
 * Handles marker taps and map taps on the contacts map, which must be hosted by ContactActivity
 * because the code casts to it. A marker tap reads the current employee and a
 * marker-id-to-employee map as JSON from obscured preferences. It then highlights another
 * employee's marker and shows that employee with options, or shows the current user without
 * options when the marker title is their display name. A map tap, or clearMarkerSelection, hides
 * the panel and restores the marker icon. The info panel toggles between a fixed 80dp height and
 * wrap-content.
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
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.ContactActivity;
import com.welvavex.fsm.fieldmaster.fragment.EmployeeMapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Marker/map touch listener
 * 
 * 
 */
public class ContactsMapListener implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

    /**
     * Static, so a single selection is shared by every instance. It is set only for markers of
     * other employees and cleared by updatePreviousSelectedMarker.
     */
    public static Marker selectedMarker = null;
    GoogleMap mMap;
    SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
            PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
    FragmentActivity activity;
    ImageButton myLocationButton;
    protected MapInfoFragment mapInfoFragment;
    protected ViewGroup containerView;
    /**
     * Collapsed panel height in pixels, which toggleDetails compares against.
     */
    protected int containerViewHeight;

    public ContactsMapListener(FragmentActivity activity, GoogleMap mMap) {
        this.activity = activity;
        this.mMap = mMap;
        myLocationButton = (ImageButton) activity.findViewById(R.id.myLocationButton);

        mapInfoFragment = (MapInfoFragment) (activity.getSupportFragmentManager().findFragmentById(R.id.map_info_fragment));
        containerView = (ViewGroup) activity.findViewById(R.id.map_info_fragment_container);
        // Converts 80dp to pixels, and the 0.5 rounds to the nearest pixel. At a density of 2.0
        // this gives (int) 160.5 = 160.
        containerViewHeight = (int) (80 * activity.getResources().getDisplayMetrics().density + 0.5f);
        setExpansionListener();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        hideSoftKeyboard();
        Employee curUsr;
        String currLoc = prefs.getString("Employee", "");
        Gson gson = new Gson();
        curUsr = gson.fromJson(currLoc, Employee.class);
        HashMap<String, Employee> markerMap;
        // Marker ids are the map keys, so this entry must have been written for the markers
        // currently on the map.
        String markerMapString = prefs.getString("employeeMarkerMap", null);
        Type employeeListType = new TypeToken<HashMap<String, Employee>>() {
        }.getType();
        markerMap = new Gson().fromJson(markerMapString, employeeListType);
        // Tapping the marker that is already selected changes nothing, but the event is still
        // consumed.
        if (selectedMarker == null || !selectedMarker.getId().equals(marker.getId())) {
            updatePreviousSelectedMarker();
            if (!marker.getTitle().equals(curUsr.getDisplayName())) {
                Employee em = markerMap.get(marker.getId());
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_employee_icon));
                mapInfoFragment.setDetails(em);
                // Records the selected employee's resource id for EmployeeMapInfoFragment; -1
                // means none is selected.
                EmployeeMapInfoFragment.selectedId = em.getResourceId();
                mapInfoFragment.showOptions();
                // Only markers of other employees become selectedMarker. The current user's marker
                // is never highlighted, so tapping it again runs this branch again.
                selectedMarker = marker;
            } else {
                mapInfoFragment.setDetails(curUsr);
                mapInfoFragment.hideOptions();
                EmployeeMapInfoFragment.selectedId = -1l;
            }
            containerView.setVisibility(View.VISIBLE);
            mapInfoFragment.getView().setVisibility(View.VISIBLE);
        }
        // Returning true tells the map the tap was handled, which suppresses its default marker
        // behaviour such as moving the camera and opening an info window.
        return true;
    }

    private void hideSoftKeyboard() {
        ((ContactActivity) activity).contactActivityViewHandler.hideSoftKeyboard();
    }

    @Override
    public void onMapClick(LatLng latlng) {
        hideSoftKeyboard();
        clearMarkerSelection();
    }

    protected void setExpansionListener() {
        // Checked once, at construction. The tap-to-expand listener is attached only when the
        // activity's "toggle" preference is "map".
        if (((ContactActivity) activity).prefs.getString("toggle", "").equals("map")) {
            mapInfoFragment.topLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleDetails();
                }
            });
        }
    }

    /**
     * Returns true only when a visible panel was hidden, and false when there was nothing to
     * clear.
     */
    public boolean clearMarkerSelection() {
        if (mapInfoFragment.getView().getVisibility() == View.VISIBLE) {
            hideDetails();
            updatePreviousSelectedMarker();
            hideSoftKeyboard();
            mapInfoFragment.getView().setVisibility(View.GONE);
            EmployeeMapInfoFragment.selectedId = -1l;
            return true;
        }
        return false;
    }

    protected void updatePreviousSelectedMarker() {
        if (selectedMarker != null) {
            // Puts the default icon back on the previous selection before it is forgotten.
            selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.team_member_black));
            selectedMarker = null;
        }
    }

    public void hideDetails() {
        containerView.setVisibility(View.GONE);
    }

    public void toggleDetails() {
        FrameLayout.LayoutParams parms;
        // The measured height decides the direction. At the collapsed height the panel expands to
        // wrap-content and the my-location button is hidden; at any other height, including 0
        // before layout, it collapses and the button is shown again.
        if (containerView.getHeight() == containerViewHeight) {
            parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            myLocationButton.setVisibility(View.INVISIBLE);
        } else {
            parms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerViewHeight);
            myLocationButton.setVisibility(View.VISIBLE);
        }
        // Keeps the panel anchored to the bottom of its FrameLayout in both states.
        parms.gravity = Gravity.BOTTOM;
        containerView.setLayoutParams(parms);
    }

}
