/*
 * Shows a Google map focused on one item passed in through intent extras (a task with its asset,
 * an employee, or a landmark), plus a marker at the device's current GPS position. onCreate reads
 * the "address" extra to pick which parcelable to load, then asks for the map asynchronously.
 * onMapReady, and each onResume once a map exists, go through initilizeMap, which waits for the
 * map to finish loading before it adds markers and animates the camera. The fields marker,
 * currentEmpmarker and assetMarkerMap are shared between drawing and the click handlers, and
 * addressType decides which icon each handler applies.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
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
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.i18n.address.AddressFormatter;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;
import com.welvavex.fsm.fieldmaster.service.task.to.Asset;
import com.welvavex.fsm.fieldmaster.service.task.to.Measurements;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.HashMap;

public class AssetMapActivity extends  AppCompatActivity implements GoogleMap.OnMapClickListener,OnMapReadyCallback {

	private GoogleMap googleMap;
	private TextView tvVersionNum = null;
	private String TAG = AssetMapActivity.class.getSimpleName();
	Toolbar toolBar;
	/**
	 * Holds the item marker added most recently; onMapClick resets the icon of this marker only.
	 */
	Marker marker = null;
	Marker currentEmpmarker = null;
	Task task;
	SharedPreferences prefs = null;
	View mProgressFormView;
	long selectedId = -1 ;

	Employee employee;
	Landmark landmark;
	/**
	 * Maps each marker id to a number: the task id for a task marker, and the fixed values 12, 13
	 * and 14 for asset, employee and landmark markers.
	 */
	HashMap<String, Long> assetMarkerMap = new HashMap<String, Long>();
	ImageButton myLocationButton = null;
	/**
	 * Value of the "address" extra; it is compared case-insensitively against "task", "asset",
	 * "employee" and "landmark" throughout.
	 */
	String addressType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asset_map);
		// The map fragment is looked up by id, so this must come after setContentView has inflated
		// the layout.
		initializeGoogleMap();
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.back);
		ab.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.map);
		Bundle bundle = getIntent().getExtras();
		mProgressFormView = findViewById(R.id.task_status);
		myLocationButton = (ImageButton) findViewById(R.id.myTaskLocationButton);
		// At most one of task, employee or landmark is filled in; both "task" and "asset" read the
		// same "task" parcelable.
		if(bundle != null){
			addressType = bundle.getString("address");
			if(addressType.equalsIgnoreCase("task") || addressType.equalsIgnoreCase("asset")) {
				task = (Task) bundle.getParcelable("task");
			}else if(addressType.equalsIgnoreCase("employee")){
				employee =(Employee) bundle.getParcelable("employee");
			}else if(addressType.equalsIgnoreCase("landmark")){
				landmark =(Landmark) bundle.getParcelable("landmark");
			}

		}
		// placeCurrentEmployee reads the stored "Employee" JSON through this preferences wrapper.
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

	}
	private void initializeGoogleMap() {
		SupportMapFragment mapFragment =
				(SupportMapFragment) getSupportFragmentManager().
						findFragmentById(R.id.assetMap);
		// The map is not ready yet; onMapReady is called back later with the GoogleMap instance.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		initilizeMap(googleMap);
	}

	public void showProgress(boolean showProgress) {
		if (mProgressFormView != null) {
			if (showProgress) {
				mProgressFormView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so the view keeps its place in the layout.
				mProgressFormView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow closes this screen instead of navigating to a parent.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a formatted address from the asset's measurement fields, using the formatter for the
	 * asset's country; only the flat number comes from the task's first address.
	 */
	private String constructAddressForAsset(Task task) {

		Measurements meas = task.getMetaInfo().getAsset().getMeasurements();
		AddressFormatter addressFormatter = AddressFormatter.getInstance(meas.getCOUNTRY());
		com.welvavex.fsm.fieldmaster.i18n.address.Address address = new com.welvavex.fsm.fieldmaster.i18n.address.Address();
		address.setStreetAddress(meas.getSTREET());
		address.setCity(meas.getCITY());
		address.setCounty(meas.getCOUNTY());
		address.setState(meas.getSTATE());
		address.setCountry(meas.getCOUNTRY());
		address.setCode(meas.getZIP());
		address.setFlatNumber(task.getAddresses()[0].getHouseNoOrName());
		return addressFormatter.format(address);

	}

	/**
	 * Returns a marker at the current GPS fix, titled with the display name of the employee stored
	 * in preferences, or null when there is no fix.
	 */
	public Marker placeCurrentEmployee() {
		// set current location

		GPSTracker gps = GPSTracker.getInstance();
		double latitude = gps.getLatitude();
		double longitude = gps.getLongitude();
		// This local hides the field; callers store the returned marker in the field themselves.
		Marker currentEmpmarker = null;

		// An exact 0,0 position is taken to mean that no fix is available yet.
		if (latitude == 0 && longitude == 0)
			return null;
		String employeeStr = prefs.getString("Employee", "");
		Gson gson = new Gson();
		Employee mEmployee = gson.fromJson(employeeStr, Employee.class);
		MarkerOptions markerOptions = new MarkerOptions().
				position(new LatLng(latitude, longitude)).title(mEmployee.getDisplayName()).
				snippet(getString(R.string.myLocation)).
				icon(BitmapDescriptorFactory.
						fromResource(R.drawable.current_employee_icon));
		// Relies on the googleMap field being set, which holds because it is only called from
		// inside onMapLoaded.
		currentEmpmarker = googleMap.addMarker(markerOptions);
		return currentEmpmarker;
	}

	@Override
	protected void onResume() {
		super.onResume();
		showProgress(true);
		if(googleMap !=null) {
			// Clearing the map removes every marker, so the id map is emptied too before the
			// markers are redrawn.
			googleMap.clear();
			assetMarkerMap.clear();
			initilizeMap(googleMap);
		}
		showProgress(false);
	}

	/**
	 * Zooms to the current position at level 12, but only when the tracker reports
	 * "LOCATION_AVAILABLE" and neither coordinate is 0; any other status string is shown to the
	 * user as an error.
	 */
	public void zoomToCurrentLocation() {
		GPSTracker gps = GPSTracker.getInstance();

		String gpsLocationStatus = gps.getLocationStatus();
		if (gpsLocationStatus.equals("LOCATION_AVAILABLE")) {
			double latitude = gps.getLatitude();
			double longitude = gps.getLongitude();
			if (latitude != 0 && longitude != 0) {

				CameraUpdate mCameraUpdate = CameraUpdateFactory
						.newLatLngZoom(new LatLng(latitude, longitude), 12);
				googleMap.animateCamera(mCameraUpdate);
			}
		} else {
			ExceptionUtil.showErrorInfo(AssetMapActivity.this, gpsLocationStatus);
		}

	}

	/**
	 * Keeps the map, registers the click listeners, and defers all drawing to onMapLoaded so
	 * markers and camera moves happen on a fully loaded map.
	 */
	private void initilizeMap(GoogleMap googleMap) {


		// Single-element arrays let the anonymous callback assign these values; -1 stands for "no
		// location" and is tested before the asset marker is drawn.
		final double assetLatitude[]={-1};
		final double assetLongitude[]={-1};
		final  String assetName[] = {null};
		this.googleMap=googleMap;



		// Gathers the position of each marker drawn below.
		final LatLngBounds.Builder mBuilder = new LatLngBounds.Builder();
		if (googleMap != null) {
			googleMap.setOnMapClickListener(this);
			googleMap.setOnMarkerClickListener(onMarkerClickedListener);
			googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					// Task and asset modes both draw the asset (if any), then the task's first
					// address, then the current employee.
					if (task != null && addressType!=null && (addressType.equalsIgnoreCase("asset") || addressType.equalsIgnoreCase("task"))) {

						Asset asset = task.getMetaInfo().getAsset();

						if (asset != null) {

							assetLatitude[0] = asset.getMeasurements().getLAST_KNOWN_LOC_LAT();
							assetLongitude[0] = asset.getMeasurements().getLAST_KNOWN_LOC_LONG();
							assetName[0] = asset.getMake() + " " + asset.getModel();

							// Only -1 is rejected, so an asset at latitude 0 is still drawn.
							if (assetLatitude[0] != -1 && assetLongitude[0] != -1 && assetName[0] != null && addressType != null) {
								marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(assetLatitude[0], assetLongitude[0]))
										.title(assetName[0]).snippet(asset.getSerialNumber()));
								mBuilder.include(marker.getPosition());
								assetMarkerMap.put(marker.getId(), 12L);
								// In asset mode the asset gets the selected icon and its info
								// window; in task mode it gets the plain icon.
								if (addressType.equalsIgnoreCase("asset")) {
									marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_landmak));
								} else {
									marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.landmark_active));
								}
								CameraUpdate mCameraUpdate;
								mCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(assetLatitude[0], assetLongitude[0]), 15);
								googleMap.animateCamera(mCameraUpdate);
								if (addressType.equalsIgnoreCase("asset")) {
									marker.showInfoWindow();
								}
							}
						}
						//Draw task
						if (task.getAddresses()[0].getLocationLat() != 0
								&& task.getAddresses()[0].getLocationLong() != 0) {
							marker = googleMap.addMarker(new MarkerOptions()
									.position(new LatLng(task.getAddresses()[0].getLocationLat(), task.getAddresses()[0].getLocationLong()))
									.title(task.getExternalTaskReference()).snippet(task.getCustomerReference()));

							mBuilder.include(marker.getPosition());
							// The task marker's entry holds the real task id, unlike the fixed
							// values stored for the other marker kinds.
							assetMarkerMap.put(marker.getId(), task.getTaskId());
							Log.printLog(this, "comparing ,marker map length:" + assetMarkerMap.size());

							// The task is shown as selected only in task mode.
							if (addressType.equalsIgnoreCase("task")) {
								marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_tasks_blue));
							} else {
								marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_tasks_new));
							}


							CameraUpdate mCameraUpdate;
							mCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(task.getAddresses()[0].getLocationLat(),
									task.getAddresses()[0].getLocationLong()), 15);
							googleMap.animateCamera(mCameraUpdate);
							if (addressType.equalsIgnoreCase("task")) {
								marker.showInfoWindow();
							}
						}
						//draw current Employee
						currentEmpmarker = placeCurrentEmployee();
						if (currentEmpmarker != null) {
							if (currentEmpmarker.getPosition() != null) {
								mBuilder.include(currentEmpmarker.getPosition());
							}
						}

                    /*recenter the current position*/
						myLocationButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								zoomToCurrentLocation();
							}
						});
					}
					//Employee call
					if (addressType.equalsIgnoreCase("employee")) {

						marker = googleMap.addMarker(new MarkerOptions()
								.position(new LatLng(employee.getLatitude(), employee.getLongitude()))
								.title(employee.getLastName() + ", " + employee.getFirstName()));

						mBuilder.include(marker.getPosition());
						assetMarkerMap.put(marker.getId(), 13L);
						Log.printLog(this, "comparing ,marker map length:" + assetMarkerMap.size());
						marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_employee_icon));
						currentEmpmarker = placeCurrentEmployee();
						if (currentEmpmarker != null) {
							if (currentEmpmarker.getPosition() != null) {
								mBuilder.include(currentEmpmarker.getPosition());
							}
						}

						CameraUpdate mCameraUpdate;
						mCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(employee.getLatitude(),
								employee.getLongitude()), 15);
						googleMap.animateCamera(mCameraUpdate);
						// Opens the title bubble, showing the "last, first" name at once.
						marker.showInfoWindow();

                    /*recenter the current position*/
						myLocationButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								zoomToCurrentLocation();
							}
						});
					}

					//Landmark call
					if (addressType.equalsIgnoreCase("landmark")) {

						marker = googleMap.addMarker(new MarkerOptions()
								.position(new LatLng(landmark.getLatitude(), landmark.getLongitude()))
								.title(landmark.getName()));

						mBuilder.include(marker.getPosition());
						assetMarkerMap.put(marker.getId(), 14L);
						Log.printLog(this, "comparing ,marker map length:" + assetMarkerMap.size());
						marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_landmak));
						currentEmpmarker = placeCurrentEmployee();
						if (currentEmpmarker != null) {
							if (currentEmpmarker.getPosition() != null) {
								mBuilder.include(currentEmpmarker.getPosition());
							}
						}
						CameraUpdate mCameraUpdate;
						mCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(landmark.getLatitude(),
								landmark.getLongitude()), 15);
						googleMap.animateCamera(mCameraUpdate);
						marker.showInfoWindow();

                    /*recenter the current position*/
						myLocationButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								zoomToCurrentLocation();
							}
						});
					}


				}
			});
		}
	}

	/**
	 * Builds a formatted address from the task's first address, with the street line prefixed by
	 * the cross street.
	 */
	private String constructAddress(Task task) {
		AddressFormatter addressFormatter = AddressFormatter.getInstance(task.getAddresses()[0].getCountry());
		com.welvavex.fsm.fieldmaster.i18n.address.Address address = new com.welvavex.fsm.fieldmaster.i18n.address.Address();
		address.setStreetAddress(task.getAddresses()[0].getStreetAddress());
		address.setCity(task.getAddresses()[0].getCity());
		address.setCounty(task.getAddresses()[0].getCounty());
		address.setState(task.getAddresses()[0].getState());
		address.setCountry(task.getAddresses()[0].getCountry());
		address.setCode(task.getAddresses()[0].getCode());
		address.setFlatNumber(task.getAddresses()[0].getHouseNoOrName());

		StringBuffer buffer =  new StringBuffer();
		// Example: cross street "Main St" and street "5th Ave" give "Main St/5th Ave"; with no
		// street the result is "Main St/", and with neither it is an empty string.
		if (task.getAddresses()[0].getCrossStreetName() != null) {
			buffer.append(task.getAddresses()[0].getCrossStreetName());
			buffer.append("/");
		}

		if(task.getAddresses()[0].getStreetAddress() != null) {
			buffer.append(task.getAddresses()[0].getStreetAddress());
		}
		// Replaces the street set above with the combined cross-street text.
		address.setStreetAddress(buffer.toString());
		return addressFormatter.format(address);

	}
	/**
	 * Tapping empty map space switches the last drawn item marker back to its unselected icon for
	 * the current mode.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		if (marker == null) {
			return;
		}
		if (addressType.equalsIgnoreCase("task")) {
			marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_tasks_new));
		} else if (addressType.equalsIgnoreCase("asset")) {
			marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.landmark_active));
		} else if (addressType.equalsIgnoreCase("employee")) {
			marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.other_employee_icon));
		} else if (addressType.equalsIgnoreCase("landmark")) {
			marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.other_landmark_icon));
		}
	}


	/**
	 * Returning true consumes the tap, so the map skips its default behavior of centering on the
	 * marker and opening its info window.
	 */
	private GoogleMap.OnMarkerClickListener onMarkerClickedListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			com.welvavex.fsm.fieldmaster.common.Log.printLog(this,"onMarkerClick method addressType" + addressType);
			// The icon is picked by addressType, not by marker kind, so tapping the
			// current-employee marker also gives it the selected icon for the current mode.
			if (addressType.equalsIgnoreCase("task")) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_tasks_blue));
			} else if (addressType.equalsIgnoreCase("asset")) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_landmak));
			} else if (addressType.equalsIgnoreCase("employee")) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_employee_icon));
			} else if (addressType.equalsIgnoreCase("landmark")) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_landmak));
			}
			return true;
		}
	};
}
