package com.welvavex.fsm.fieldmaster.activity;

import android.content.SharedPreferences;
import android.view.View;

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
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.listener.LocateMapListener;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Locate activity landscape view handler will have been called by parent handler when it is in landscape orientation.
 * </p>
 */
public class LocateActivityLandscapeViewHandler extends LocateActivityViewHandler implements
		OnMapReadyCallback {
	/**
	 * The last request's arguments are kept in these fields so that onMapReady can draw them if
	 * they arrived before the map existed.
	 */
	ArrayList<Employee> teamArrayList;
	ArrayList<Landmark> keyLocationArrayList;
	boolean isTeamSelected, isKeylocationSelected, anyData;
	int selectedNavigationIndex, padding;

	public LocateActivityLandscapeViewHandler(LocateActivity locateActivity) {
		super(locateActivity);
	}
	/**
	   * <p>
	   * Initializes the Google map showing the locations of employees and landmarks
	   * </p>
	   * 
	   * @return void
	   */
	@Override
	public void initSelected() {
		initializeGoogleMap();

	}

	/**
	 * <p>
	 * Checks Google Play services and prepares the map listeners, UI settings and info panel
	 * </p>
	 */
	public void mapSelection(GoogleMap googleMap) {
		// Play services is checked on every map callback. When it is unavailable, the activity is
		// asked to finish, but setup below still runs on the given map.
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(locateActivity);
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are
													// not available
			Log.printLog(Log.LOG_TYPE_ERROR, this,
					"Google Play service is not available (status=" + status
							+ ")");
			locateActivity.finish();
		}
		mMap = googleMap;
		// Any markers from an earlier session are removed before the tap listeners are bound to
		// this map instance.
		mMap.clear();
		customMapListener = new LocateMapListener(locateActivity, mMap);
		mMap.setOnMarkerClickListener(customMapListener);
		mMap.setOnMapClickListener(customMapListener);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		final MapInfoFragment mapInfoFrag = (MapInfoFragment) locateActivity
				.getSupportFragmentManager().findFragmentById(
						R.id.locate_map_info_fragment);
		final View layout = mapInfoFrag.getView();
		// The info panel starts hidden. A marker click is what brings it into use.
		layout.setVisibility(View.GONE);
	}

	/*****************
	 * Initialization of google map
	 ***********************/
	private void initializeGoogleMap() {
		SupportMapFragment fm = (SupportMapFragment) locateActivity.getSupportFragmentManager().findFragmentById(R.id.locatemap);
		fm.getMapAsync(this);
	}
	
	/*****************
	 * Confirmation google map instance created
	 ***********************/
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mapSelection(googleMap);
		loadMapDataInMap(this.locateActivity, this.selectedNavigationIndex, this.teamArrayList, this.keyLocationArrayList,
				this.isTeamSelected, this.isKeylocationSelected, this.padding, this.anyData);
		
	}

	/**
	 * <p> Adds current employee position to the map which is highlighted differently.
	 * <p>
	 * @return Instance of marker, which is added to the map</p>
	 * 
	 */
	Marker placeCurrentEmployee() {
		Marker currentMarker = null;
		GPSTracker gpsTracker = GPSTracker.getInstance();
		double latitude = gpsTracker.getLatitude();
		double longitude = gpsTracker.getLongitude();
		// A fix of exactly 0,0 is treated as "no position yet", and no own-location marker is
		// drawn.
		if(latitude == 0 && longitude == 0){
			return null;
		}
		// The signed-in employee is read from the JSON stored in prefs under "Employee".
		String employeeJson = this.locateActivity.prefs.getString("Employee", "");
		Gson gson = new Gson();
		Employee currentEmployee = gson.fromJson(employeeJson, Employee.class);
		currentMarker = mMap.addMarker(new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title(currentEmployee.getDisplayName())
				.snippet(this.locateActivity.getString(R.string.myLocation))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_employee_icon)));
		return currentMarker;
	}

	/**
	 * <p>
	 * Loads map data
	 * </p>
	 * 
	 * @param selctedNavigaionIndex
	 *            : this will contain the fragment to be loaded (team lists or
	 *            landmark lists)
	 * @return String message : this will contain the message to be displayed
	 * @param teamArrayList
	 *            : this will be having team list
	 * @param landmarkArrayList
	 *            :this will be having keylocation list
	 * @param anyData
	 *            : this will indicate whether any location has already been shown
	 */
	String loadMapData(LocateActivity locateActivity,
			int selctedNavigaionIndex, ArrayList<Employee> teamArrayList,
			ArrayList<Landmark> landmarkArrayList, boolean isTeamSelected,
			boolean isKeylocationSelected, int padding, boolean anyData) {
		this.selectedNavigationIndex = selctedNavigaionIndex;
		this.teamArrayList = teamArrayList;
		this.keyLocationArrayList = landmarkArrayList;
		this.isTeamSelected = isTeamSelected;
		this.isKeylocationSelected = isKeylocationSelected;
		this.padding = padding;
		this.anyData = anyData;
		String message = null;
		// If the map is not ready yet, null is returned and the fields above are drawn later by
		// onMapReady. The message that call produces is not passed back to the caller.
		if (mMap == null) {
			initializeGoogleMap();
		} else {
			message = loadMapDataInMap(locateActivity, selctedNavigaionIndex,
					teamArrayList, landmarkArrayList, isTeamSelected,
					isKeylocationSelected, padding, anyData);
		}
		return message;
	}

	/**
	 * <p>
	 * Loads map data in map
	 * </p>
	 * 
	 * @param selctedNavigaionIndex
	 *            : this will contain the fragment to be loaded (0 both, 1 team
	 *            list, 2 landmark list)
	 * @return String message : this will contain the message to be displayed
	 * @param teamArrayList
	 *            : this will be having team list
	 * @param landmarkArrayList
	 *            :this will be having keylocation list
	 * @param anyData
	 *            : this will indicate whether any location has already been shown
	 */
	String loadMapDataInMap(LocateActivity locateActivity,
			int selctedNavigaionIndex, ArrayList<Employee> teamArrayList,
			ArrayList<Landmark> landmarkArrayList, boolean isTeamSelected,
			boolean isKeylocationSelected, int padding, boolean anyData) {
		String message = null;
		// Clearing the map also drops the static selected marker, so no reference to a removed
		// marker survives.
		mMap.clear();
		LocateMapListener.selectedMarker = null;
		Marker tempMarker = null;
		// This collects every plotted position. It is used for fitting the camera only when no
		// entry is selected.
		final LatLngBounds.Builder b = new LatLngBounds.Builder();
		if (selctedNavigaionIndex == 1
				|| selctedNavigaionIndex == 0) {
			Map<String, Employee> employeeMap = new HashMap<String, Employee>();
			if (teamArrayList != null && teamArrayList.size() > 0) {
				for (Employee employee : teamArrayList) {
					// Both coordinates must be nonzero, so an entry lying exactly on the equator
					// or prime meridian gets no marker.
					if(employee.getLatitude() != 0 && employee.getLongitude() != 0){
					Marker employeeMarker = null;
					if (!anyData) {
						anyData = true;
					}
					employeeMarker = mMap
							.addMarker(new MarkerOptions()
									.position(
											new LatLng(employee.getLatitude(),
													employee.getLongitude()))
									.title(employee.getFirstName()
											+ ", "
											+ employee.getLastName())
									.snippet(employee.getLocationAddress()));
					b.include(employeeMarker.getPosition());
					// Marker id maps to employee, and the map is saved as JSON under
					// "employeeLocateMarkerMap". It is rewritten on every load, even when empty.
					employeeMap.put(employeeMarker.getId(), employee);
					// If several entries match selectedId, the last one plotted becomes
					// tempMarker.
					if (MapInfoFragment.selectedId == employee.getResourceId()) {
						employeeMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.selected_employee_icon));
						tempMarker = employeeMarker;
						LocateMapListener.selectedMarker = employeeMarker;
					} else {
						employeeMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.team_member_black));
					}
					}
				}
				final SharedPreferences.Editor prefEditor = locateActivity.prefs.edit();
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create();
				String inStringEmployee = gson.toJson(employeeMap);
				prefEditor.putString("employeeLocateMarkerMap",
						inStringEmployee);
				prefEditor.commit();

				// The own-location marker is added after the team markers so it is included in the
				// bounds. It is added only when the team list is non-empty.
				currentMarker = placeCurrentEmployee();
				if(currentMarker != null)
					b.include(currentMarker.getPosition());
			}
		}
		if (selctedNavigaionIndex == 2
				|| selctedNavigaionIndex == 0) {
			Map<String, Landmark> landmarkMap = new HashMap<String, Landmark>();
			if (landmarkArrayList != null && landmarkArrayList.size() > 0) {
				for (Landmark landmark : landmarkArrayList) {
					if(landmark.getLatitude() != 0 && landmark.getLongitude() != 0){
						Marker landmarkMarker = null;
						if (!anyData) {
							anyData = true;
						}
						landmarkMarker = mMap.addMarker(new MarkerOptions()
						.position(
								new LatLng(landmark.getLatitude(),
										landmark.getLongitude()))
						.title(landmark.getName())
						.snippet(landmark.getLocalizedAddressStr()));
	
						b.include(landmarkMarker.getPosition());
						// Marker id maps to landmark, and the map is saved as JSON under
						// "landmarkLocateMarkerMap".
						landmarkMap.put(landmarkMarker.getId(), landmark);
						
						if (MapInfoFragment.selectedId == landmark.getLandmarkId().intValue()) {
							    landmarkMarker.setIcon(BitmapDescriptorFactory
								.fromResource(R.drawable.selected_landmak));
								tempMarker = landmarkMarker;
							    LocateMapListener.selectedMarker = landmarkMarker;
						} else {
							landmarkMarker
							.setIcon(BitmapDescriptorFactory
									.fromResource(R.drawable.landmark_active));
						}
					 }
				}
				final SharedPreferences.Editor prefEditor = locateActivity.prefs.edit();
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create();
				String inStringLandmark = gson.toJson(landmarkMap);
				prefEditor.putString("landmarkLocateMarkerMap",
						inStringLandmark);
				prefEditor.commit();

				if (selctedNavigaionIndex != 0 || teamArrayList == null || teamArrayList.isEmpty())
					currentMarker = placeCurrentEmployee();
				if(currentMarker != null)
					b.include(currentMarker.getPosition());
			}
		}
		// Index 1 or 2 with its category off gives CATEGORY_NOT_INCLUDED, even if markers were
		// drawn. Otherwise RESULTS_NOT_FOUND is given only when nothing was plotted and the
		// caller's anyData was false.
		if (selctedNavigaionIndex == 1) {
			if (isTeamSelected) {
				if (!anyData) {
					message = "RESULTS_NOT_FOUND";
				}
			} else {
				message = "CATEGORY_NOT_INCLUDED";
			}
		} else if (selctedNavigaionIndex == 2) {
			if (isKeylocationSelected) {
				if (!anyData) {
					message = "RESULTS_NOT_FOUND";
				}
			} else {
				message = "CATEGORY_NOT_INCLUDED";
			}
		} else if (selctedNavigaionIndex == 0) {
			if (!anyData) {
				message = "RESULTS_NOT_FOUND";
			}
		}
		// A selected entry is opened through the click listener, and the camera centres on it at
		// zoom 12. The bounds fit below is then skipped.
		if (tempMarker != null) {
			customMapListener.onMarkerClick(tempMarker);
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					tempMarker.getPosition().latitude, tempMarker
							.getPosition().longitude), 12));
		}
		final Marker fTempMarker = tempMarker;
		final int fPadding = padding;
		final SupportMapFragment frag = (SupportMapFragment) locateActivity
				.getSupportFragmentManager().findFragmentById(R.id.locatemap);
		// Posting to the map view defers the fit until after layout, since newLatLngBounds throws
		// before the map has a size. A padding too large for the view also throws, hence the retry
		// with 0. When no points were included, build() throws, and that second failure is
		// ignored.
		frag.getView().post(new Runnable() {
			@Override
			public void run() {
				// Fit all markers; retry without padding if the map is too small for it
				try {
					if (fTempMarker == null) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
								b.build(), fPadding));
					}
				} catch (Exception e) {
					try {
						if (fTempMarker == null) {
							mMap.animateCamera(CameraUpdateFactory
									.newLatLngBounds(b.build(), 0));
						}
					} catch (Exception e1) {

					}
				}
			}
		});
		return message;
	}
/**
 * <p>This will clear the results in the google maps.</p>
 * 
 * @return void
 */
	@Override
	public void clearResults() {
		if (mMap != null) {
			// This leaves only the user's own position, when a GPS fix exists.
			mMap.clear();
			placeCurrentEmployee();
		}
	}
}
