/*
 * Abstract base for map listeners that react to marker and map taps. It holds the map, the
 * activity and the info-panel state that subclasses use, along with String-keyed maps that link
 * markers to employees and landmarks. Subclasses must supply onMarkerClick. onMapClick does
 * nothing here.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;

import java.util.HashMap;

public abstract class CustomMapListener implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
    GoogleMap mMap;
    /**
     * Static, so a single highlighted marker is shared by every subclass instance.
     */
    public static Marker selectedMarker;
    FragmentActivity activity;
    protected MapInfoFragment mapInfoFragment;
    protected int containerViewHeight;
    /**
     * Both marker maps start null; subclasses must fill them before using them.
     */
    protected HashMap<String, Employee> employeeMarkerMap = null;
    protected HashMap<String, Landmark> landmarkMarkerMap = null;
    protected ViewGroup containerView;
    /**
     * Built when the object is created, so ApplicationContextProvider must already supply a
     * context before any subclass is constructed.
     */
    SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
            PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

    public CustomMapListener(FragmentActivity activity, GoogleMap mMap) {
        this.activity = activity;
        this.mMap = mMap;
    }


    public void onMapClick(LatLng latLng) {
    }
}
