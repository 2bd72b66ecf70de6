/*
 * Drives the landscape task screen, where tasks are drawn as markers on a Google map next to the
 * list. The map arrives asynchronously: initSelectedTask, or loadTaskMap with no map yet, asks for
 * it through getMapAsync. onMapReady then stores the map, wires up TaskMapListener and hides the
 * info panels, and draws the list saved by the last loadTaskMap. Drawing clears the map and adds
 * one marker for each task whose first address has nonzero coordinates. It highlights the task
 * matching MapInfoFragment.selectedId, saves a JSON map of marker ids to tasks under
 * "taskMarkerMap", adds the employee marker and moves the camera. The map, the employee marker and
 * the listener live on myTasksActivity.myTasksViewHandler, and the selection lives in static
 * fields of MapInfoFragment, TaskInfoFragment and TaskMapListener.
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
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskListFragment;
import com.welvavex.fsm.fieldmaster.listener.TaskMapListener;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles view framework of the Task List Activity for landscape mode
 * 
 */
public class MyTasksLandscapeViewHandler extends MyTasksViewHandler implements OnMapReadyCallback {

	/**
	 * Set by loadTaskMap and kept so that onMapReady can draw it once the map is available. It is
	 * null until then, which draws no task markers.
	 */
	List<Task> currentTaskList = null;

	public MyTasksLandscapeViewHandler(MyTasksActivity context) {
		super(context);
	}

	@Override
	public void initSelectedTask() {

		/**
		 * Tablet View - make sure that the map is updated with the latest
		 * details
		 */
		// Setup the map based on the entries of the list

		initializeGoogleMap();

	}

	public void mapSelection(GoogleMap mMap) {

		// Checks that Google Play services is available before the map is set up; if it is not,
		// the failure is logged and the activity is told to finish.
		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(myTasksActivity);
		if (errorCode != ConnectionResult.SUCCESS) {
			Log.printLog(this,
					"Google Play service is not available (status="
							+ errorCode + ")");
			myTasksActivity.finish();
		}

		myTasksActivity.myTasksViewHandler.mMap = mMap;

		// A single listener, built on the new map, handles both marker clicks and map clicks, and
		// clearMarkerSelection delegates to it.
		myTasksActivity.myTasksViewHandler.customMapListener = new TaskMapListener(
				myTasksActivity,
				myTasksActivity.myTasksViewHandler.mMap);

		if (myTasksActivity.myTasksViewHandler.mMap != null) {
			// Set the info listener
			myTasksActivity.myTasksViewHandler.mMap
					.setOnMarkerClickListener(myTasksActivity.myTasksViewHandler.customMapListener);

			myTasksActivity.myTasksViewHandler.mMap
					.setOnMapClickListener(myTasksActivity.myTasksViewHandler.customMapListener);

			myTasksActivity.myTasksViewHandler.mMap.getUiSettings()
					.setZoomControlsEnabled(false);

			myTasksActivity.myTasksViewHandler.mMap.getUiSettings()
					.setMyLocationButtonEnabled(false);
		} else {
			Log.printLog(this, "Map cannot be loaded");
		}

		// Both info panels start hidden until a selection brings one back into view.
		TaskInfoFragment taskInfoFrag = (TaskInfoFragment) myTasksActivity
				.getSupportFragmentManager().findFragmentById(
						R.id.task_info_fragment);
		taskInfoFrag.getView().setVisibility(View.GONE);

		MapInfoFragment mapInfoFrag = (MapInfoFragment) myTasksActivity
				.getSupportFragmentManager().findFragmentById(
						R.id.map_info_fragment_employee);
		mapInfoFrag.getView().setVisibility(View.GONE);
	}

	@Override
	public void onMapReady(GoogleMap mMap) {
		myTasksActivity.myTasksViewHandler.mMap = mMap;
		mapSelection(mMap);
		// Draws the list saved by loadTaskMap. If that list is null, only the employee marker can
		// appear.
		TaskLoadingInMap(myTasksActivity, currentTaskList);
	}

	private void initializeGoogleMap() {

		SupportMapFragment googlemapFrag = (SupportMapFragment) myTasksActivity
				.getSupportFragmentManager().findFragmentById(R.id.taskmap);
		// The map fragment calls onMapReady on this handler when the map is ready.
		googlemapFrag.getMapAsync(this);
	}

	public void loadTaskMap(MyTasksActivity myTasksActivity,
			final List<Task> currentTaskList) {
		this.currentTaskList = currentTaskList;
		// A null map on the shared handler means the map has not been loaded yet. In that case
		// drawing is postponed until onMapReady, which reads the saved list.
		if (myTasksActivity.myTasksViewHandler.mMap == null) {
			initializeGoogleMap();
		} else {
			TaskLoadingInMap(myTasksActivity, currentTaskList);
		}

	}

	private void TaskLoadingInMap(
			final MyTasksActivity myTasksActivity,
			final List<Task> currentTaskList) {
		// Clearing removes every marker, including the employee marker, which is why that marker
		// is placed again further down.
		myTasksActivity.myTasksViewHandler.mMap.clear();

		Marker selectedMarker = null;

		// The static selection is reset so that it never points at a marker from an earlier draw.
		TaskMapListener.selectedMarker = null;
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();
		Marker marker;
		Map<String, Task> markerTaskMap = new HashMap<String, Task>();
		Log.printLog(this, "loadTaskMap - currentTaskList - "
				+ currentTaskList);

		if (currentTaskList != null) {
			for (Task task : currentTaskList) {

				// Only the first address is used, so each task needs at least one address. A task
				// with either coordinate exactly 0 is skipped altogether: it gets no marker, no
				// bounds entry and no map entry. For example, latitude 51.5 with longitude 0 is
				// skipped.
				if (task.getAddresses()[0].getLocationLat() != 0
						&& task.getAddresses()[0].getLocationLong() != 0) {
					marker = myTasksActivity.myTasksViewHandler.mMap
							.addMarker(new MarkerOptions().position(
									new LatLng(
											task.getAddresses()[0].getLocationLat(),
											task.getAddresses()[0].getLocationLong()))
									.title(task.getTitle()));
					builder.include(marker.getPosition());
					// The key is the marker's string id, which lets a Marker from a map callback
					// be traced back to its task.
					markerTaskMap.put(marker.getId(), task);

					Log.printLog(this,
							"comparing ,marker map length:"
									+ markerTaskMap.size());

					Log.printLog(this,
							"TaskInfoFragment.selectedTaskId "
									+ MapInfoFragment.selectedId);

					// Only the task whose id equals the static selection gets the blue icon and
					// becomes TaskMapListener.selectedMarker; every other task gets the normal
					// icon.
					if (MapInfoFragment.selectedId == task.getTaskId()) {
						Log.printLog(this,
								"Found " + MapInfoFragment.selectedId);
						marker.setIcon(BitmapDescriptorFactory
								.fromResource(R.drawable.nearby_tasks_blue));
						selectedMarker = marker;
						TaskMapListener.selectedMarker = selectedMarker;
					} else {
						marker.setIcon(BitmapDescriptorFactory
								.fromResource(R.drawable.nearby_tasks_new));
					}
				}
			}
		}
		// A final copy is needed so the anonymous Runnable below can capture it.
		final Marker selectedMarkerFromPreviousScreen = selectedMarker;

		Log.printLog(this,
				"Mytasksactivity - tasklist taskMarkerMap - " + markerTaskMap
						+ " ," + markerTaskMap.size());

		Log.printLog(this, "Storing the task marker:" + markerTaskMap);

		SharedPreferences.Editor editor = myTasksActivity.prefs.edit();
		// Storing the task marker id in preference.
		Gson gson = new GsonBuilder().create();
		// Gson serialises the whole task objects, and each draw replaces the stored value. commit
		// writes it synchronously.
		String myMarkerMap = gson.toJson(markerTaskMap);
		editor.putString("taskMarkerMap", myMarkerMap);
		editor.commit();

		// After all the markers are loaded, adjust the map boundaries
		myTasksActivity.myTasksViewHandler.currentMarker = placeCurrentEmployee();

		if (myTasksActivity.myTasksViewHandler.currentMarker != null) {
			// The employee's position is added to the bounds, so the camera frames the tasks and
			// the employee together.
			builder.include(myTasksActivity.myTasksViewHandler.currentMarker
					.getPosition());
		}
		// When a task chosen earlier has a marker, the camera zooms to it at level 12 and shows
		// its details. Otherwise the camera fits every included point.
		if (MapInfoFragment.selectedId != -1
				&& selectedMarkerFromPreviousScreen != null) {
			SupportMapFragment googlemapFrag = (SupportMapFragment) myTasksActivity
					.getSupportFragmentManager().findFragmentById(R.id.taskmap);
			// Posting puts the camera move on the map view's message queue, so it runs after the
			// current pass instead of at once.
			googlemapFrag.getView().post(new Runnable() {
				@Override
				public void run() {

					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					if (selectedMarkerFromPreviousScreen != null) {

						myTasksActivity.myTasksViewHandler.mMap
								.animateCamera(CameraUpdateFactory
										.newLatLngZoom(
												new LatLng(
														selectedMarkerFromPreviousScreen
																.getPosition().latitude,
														selectedMarkerFromPreviousScreen
																.getPosition().longitude),
												12));

						TaskInfoFragment taskInfo = (TaskInfoFragment) ((AppCompatActivity) myTasksActivity)
								.getSupportFragmentManager()
								.findFragmentById(R.id.task_info_fragment);
						if (taskInfo != null) {
							// The details come from the index in TaskInfoFragment.position, not
							// from the id match, so that index must be valid for currentTaskList.
							taskInfo.setDetails(currentTaskList
									.get(TaskInfoFragment.position));
							taskInfo.getView().setVisibility(View.VISIBLE);
						}
					}

				}
			});
		} else {
			SupportMapFragment googlemapFrag = (SupportMapFragment) myTasksActivity
					.getSupportFragmentManager().findFragmentById(R.id.taskmap);
			googlemapFrag.getView().post(new Runnable() {

				@Override
				public void run() {

					try {
						myTasksActivity.myTasksViewHandler.mMap
								.animateCamera(CameraUpdateFactory
										.newLatLngBounds(builder.build(), 50));
					} catch (Exception ex) {
						try {
							// After any failure of the first move, the move is retried with no
							// padding. A second failure is ignored, and the camera stays where it
							// was.
							myTasksActivity.myTasksViewHandler.mMap
									.animateCamera(CameraUpdateFactory
											.newLatLngBounds(builder.build(), 0));
						} catch (Exception e) {
						}
					}

				}
			});
		}

	}

	/**
	 * Only places the employee marker again, replacing the earlier one. The task markers are left
	 * as they are.
	 */
	@Override
	public void clearResults() {
		if (myTasksActivity.myTasksViewHandler.mMap != null) {
			if (myTasksActivity.myTasksViewHandler.currentMarker != null) {
				// The old employee marker is removed first, so at most one employee marker is on
				// the map.
				myTasksActivity.myTasksViewHandler.currentMarker.remove();
			}
			myTasksActivity.myTasksViewHandler.currentMarker = placeCurrentEmployee();
		}
	}

	/**
	 * Place the current employee position in the task map for the activity
	 * 
	 * @return the employee marker, or null when no location is known
	 */
	public Marker placeCurrentEmployee() {
		// Test for lattitude longitude
		GPSTracker gpsTracker = GPSTracker.getInstance();
		double latitude = gpsTracker.getLatitude();
		double longitude = gpsTracker.getLongitude();

		// The point (0,0) counts as no fix, and other points are placed even if one coordinate is
		// 0. This differs from the task markers, which need both coordinates to be nonzero.
		if (latitude != 0 || longitude != 0) {

			String employeeStr = myTasksActivity.prefs.getString("Employee", "");
			Gson gson = new Gson();

			// The employee is read back from the JSON stored under "Employee", and their display
			// name becomes the marker title.
			Employee myObject = gson.fromJson(employeeStr, Employee.class);

			// employee icon;
			return mMap.addMarker(new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title(myObject.getDisplayName())
					.snippet(myTasksActivity.getString(R.string.myLocation))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.current_employee_icon)));
		}
		return null;
	}

	@Override
	public void taskProgressionUpdateUI() {

		TaskListFragment taskListFragment = (TaskListFragment) myTasksActivity
				.getSupportFragmentManager().findFragmentById(
						R.id.task_list_fragment);
		TaskInfoFragment taskInfoFragment = (TaskInfoFragment) myTasksActivity
				.getSupportFragmentManager().findFragmentById(
						R.id.task_info_fragment);

		// Reload the tasks on the list & show the activity view
		loadTasks(null);

		// These view update needs to be performed only in landscape mode
		taskInfoFragment.getView().setVisibility(View.VISIBLE);

		taskInfoFragment.setDetailsInFragment();
		// Hides the progress indicator only after the list and the details have been refreshed.
		showProgress(false);
	}

	public boolean clearMarkerSelection() {
		// customMapListener is assigned in mapSelection once the map is ready.
		return customMapListener.clearMarkerSelection();
	}
}
