/*
 * Shows the vehicles near the technician in two groups, available and assigned, each sorted by
 * distance. The user can open a vehicle's details or associate with it as its driver. Results
 * arrive as broadcasts: fetchDataFromServer and the delayed search runnable call
 * DelegateDeviceAPI, and mBroadcastReceiver, registered for RETURN_ACTION, picks the handling
 * branch from METHOD_EXTRA. Each result updates deviceList and deviceListCopy, is grouped by
 * populate into headerList and parentChildMap, and is passed to the SearchNearbyFragment. Nearby
 * results are cached as JSON in preferences and reused by loadListData until
 * AssociateSearchNearbyStaleHelper reports that a server call is needed.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.asynchtask.AssociateSearchNearbyStaleHelper;
import com.welvavex.fsm.fieldmaster.asynchtask.AssociatedVehicleStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.SettingsManager;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.fragment.SearchNearbyFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.device.DelegateDeviceAPI;
import com.welvavex.fsm.fieldmaster.service.device.DeviceContentProviderHelper;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;
import com.welvavex.fsm.fieldmaster.service.device.to.DeviceAssociation;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is also the listener for its own menu items, search text, search close and search
 * item expand and collapse, so all of these callbacks land in methods of this class.
 */
public class DriverIdActivity extends AppCompatActivity implements
		MenuItem.OnMenuItemClickListener, SearchView.OnQueryTextListener,
		SearchView.OnCloseListener, MenuItemCompat.OnActionExpandListener {

	/**
	 * Passed to DelegateDeviceAPI.getInstance and used as the action of mFilter. Nearby, search
	 * and association results come back as broadcasts with this action, and the receiver is
	 * registered with RECEIVER_NOT_EXPORTED.
	 */
	private static final String RETURN_ACTION = "com.welvavex.driverid";

	public static final String TAG = "FSMTechnicianApp:";
	public static String SEARCH_NEAR_BY = "Vehicles List";
	public static String VEHICLE_HISTORY = "Vehicle History";

	public static final String DEVICE_ID = "device_id";
	public static final String DEVICE_LABEL = "device_Label";
	/**
	 * Radius sent with getNearbyDeviceIds. It starts at 3 and is replaced by the first value of
	 * the driverIdRadius setting on each fetch that finds one; because the field is static, the
	 * new value stays for later fetches.
	 */
	public static int MAX_DISTANCE = 3;

	/*
	 * To check if vehicle Association is in progress, when screen goes off
	 * during Vehicle association.
	 */
	boolean isVehicleAssociationProgress;

	/*
	 * For receiving driverId broadcast, keeps listening,METHOD_EXTRA is
	 * needed to identify the result expected.
	 */
	private final IntentFilter mFilter = new IntentFilter(DriverIdActivity.RETURN_ACTION);

	/*
	 * To check if user turns the screen on or off.
	 */
	private final IntentFilter mScreenFilter = new IntentFilter(
			Intent.ACTION_SCREEN_ON);

	/* True while both receivers are registered. */
	private boolean receiversRegistered = false;

	Toolbar toolBar;
	public ActionBar actionBar;

	/*
	 * Holds the deviceId and its AssociationStartDate of all associated
	 * vehicles.
	 */
	HashMap<Long, String> deviceIdDateMap;

	/* Logged in user details. */
	Employee employee;

	ArrayList<DeviceAssociation> unAvailableVehicleHistory;

	/**
	 * Set in initialize to an ObscuredSharedPreferences over the device_search_nearby file. Being
	 * static, loadListData and storeDataInLocal share one store and one editor.
	 */
	public static SharedPreferences sharedPreference;
	public static SharedPreferences.Editor editor;

	ArrayList<DeviceAssociation> availableVehicleHistory;
	public HashMap<String, List<DeviceAssociation>> parentChildMapVehicleHistory;

	ProgressDialog progressDialog;

	/**
	 * clearListView treats 0 as the nearby list and any other value as vehicle history; the value
	 * is also passed to the fragment when its adapter is built.
	 */
	public static int tabPosition = 0;

	/*
	 * fragment which handles the Search and VehicleHistory List view.
	 */
	public static SearchNearbyFragment fragment;

	/**
	 * Maps each header string in headerList to its group of devices; populate rebuilds it and the
	 * fragment's adapter reads it.
	 */
	public HashMap<String, List<Device>> parentChildMap;
	public ArrayList<String> headerList;
	ArrayList<Device> unAvailable;

	/* To display progress bar in actionbar and ProgressBar in HOmescreen. */
	MenuItem searchProgressBar;
	/**
	 * Static so loadProgressBar can reach it through the class; it stays null until initialize
	 * finds the view.
	 */
	public static View mProgressView;
	public static int lastSelectedTabPosition = 0;

	/**
	 * Working list of devices on screen. It is null until the first cache read or server result,
	 * which is why onQueryTextChange filters only when it is non-null.
	 */
	public ArrayList<Device> deviceList = null;

	/*
	 * Copy of DeviceList for the purpose of searching offline.
	 */
	public ArrayList<Device> deviceListCopy = new ArrayList<Device>();

	/*
	 * List of devices fetched from server, which pertains to the search string
	 */
	public ArrayList<Device> deviceListSearchString = null;

	/**
	 * Once the fragment adapter has been built, later search results only call updateAdapter
	 * instead of building it again.
	 */
	boolean isAdapterInitialised = false;

	/**
	 * clearListView replaces it with an empty map when the history tab is active.
	 */
	public HashMap<Long, String> deviceIdDriverInfoMap = null;
	Device selectedDevice;
	/**
	 * Static reference to the running screen, set first in initialize; many methods pass it to
	 * ExceptionUtil and read strings through it.
	 */
	public static DriverIdActivity activity;

	/*
	 * Devices without an assigned driver.
	 */
	public static ArrayList<Device> available;

	/*
	 * Used for storing the complete list of the devices returned from server
	 */
	String deviceListString = "";

	/**
	 * Refreshed in onResume and fetchDataFromServer; the receiver reads its latitude and longitude
	 * to compute distances.
	 */
	GPSTracker gpsListener;

	/*
	 * Made true once the nearby devices are received from the server.
	 */
	boolean isContentLoaded = false;

	/**
	 * Read from the deviceIdBeforeAss intent extra, where a nonzero value resets the nearby stale
	 * timer. After a successful association with internet available, it is set to the employee's
	 * device id.
	 */
	long deviceIdBeforeAssociation;

	/**
	 * Position sent with the nearby request, copied from the tracker only when its status is
	 * LOCATION_AVAILABLE.
	 */
	double curLatitude, curLongitude;

	boolean searchFlag = true;

	DeviceContentProviderHelper contentProviderHelper;

	boolean isContinue = true;

	Handler handler;
	Runnable searchRunnable;

	/* Last location status reported by the GPS tracker. */
	String locationStatus;

	/*
	 * Keeps the current search text.
	 */
	String queryText = "";

	/* keeps the previous search content to compare with the current one. */
	String previousSearchContent = "";

	/*
	 * contains the deviceId(s) of the vehicle history items, used to fetch
	 * their details from the server.
	 */
	ArrayList<String> deviceIdList;

	/* To make ForceRefresh actual on click of refresh. */
	boolean isRefreshClicked = false;

	/**
	 * Unregisters both receivers and clears receiversRegistered so onResume registers them again.
	 * GPS tracking stops while the screen is hidden and restarts in onResume.
	 */
	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(driverIdScreenReceiver);
		receiversRegistered = false;
		GPSTracker.getInstance().stopTracking();
	}

	/**
	 * Clears the shared association state in VehicleDetailsActivity, so a later visit neither
	 * treats the old association as current nor filters that vehicle out of nearby results.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		VehicleDetailsActivity.isDeviceAssociated = false;
		VehicleDetailsActivity.currentDeviceId = 0;
	}

	/**
	 * On first start onCreate has already registered both receivers, so the flag prevents a second
	 * registration. After onStop they are registered again, and by then mScreenFilter carries both
	 * the screen on and screen off actions.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!receiversRegistered) {
			registerReceiver(mBroadcastReceiver, mFilter,Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(driverIdScreenReceiver, mScreenFilter,Context.RECEIVER_EXPORTED);
			receiversRegistered = true;
		}
		gpsListener = GPSTracker.getInstance();
		GPSTracker.getInstance().startTracking();

		/* To make refresh done with newly fetched content */
		if (VehicleDetailsActivity.isDeviceAssociated) {
			// The employee is read again before refetching, because the nearby branch filters
			// results by the employee's device id.
			loadEmployeePreference();
			fetchDataFromServer();
		}
	}

	/**
	 * Order matters here. initialize sets the static activity, fragment and preference fields that
	 * loadListData uses, and the receivers are registered first so a server result cannot arrive
	 * unheard. receiveIntent runs after the first load, so its stale timer reset only affects
	 * later loads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driveridlayout);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);

		registerReceiver(mBroadcastReceiver, mFilter,Context.RECEIVER_NOT_EXPORTED);
		// Screen off is added before registration so driverIdScreenReceiver can pair off events
		// with on events. The filter is exported because these broadcasts come from the system.
		mScreenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(driverIdScreenReceiver, mScreenFilter, Context.RECEIVER_EXPORTED);
		receiversRegistered = true;
		initialize();
		loadListData();
		receiveIntent();
		handler = new Handler();
		createSearchTask();
	}

	/**
	 * Builds the runnable that onQueryTextChange posts after a one second pause. An empty query
	 * reloads the normal list instead of searching.
	 */
	private void createSearchTask() {
		/*
		 * To handle the search from DB and server.
		 */
		searchRunnable = new Runnable() {
			@Override
			public void run() {
				if (!queryText.equals("")) {

					System.out.println(DriverIdActivity.TAG + "search:not empty");

					/*
					 * A new server search is issued only when the search
					 * content has changed.
					 */
					if (!previousSearchContent.equals(queryText)) {

						// searchProgressBar is created in onCreateOptionsMenu, so the menu must
						// exist before a search runs. It is hidden again when the search result
						// arrives, and the screen receiver checks it to repost a pending search.
						searchProgressBar.setVisible(true);
						DelegateDeviceAPI.getInstance(RETURN_ACTION)
								.getDeviceDetailBySearchString(queryText);
					}
				} else {
					loadListData();
				}
			}
		};
	}

	/**
	 * Starts from an emptied view. It then asks the server when data is stale or nothing is
	 * cached, or else rebuilds the list from the JSON written by storeDataInLocal. The cache path
	 * fills the fragment at once with tab 0; the server path fills it later, in the
	 * GET_NEARBY_DEVICES branch.
	 */
	public void loadListData() {
		ExceptionUtil.hideErrorInfo(activity);
		clearListView();
		/*
		 * If the server call is needed, fetch data from server.Else read from
		 * SharedPreferences.
		 */
		if (AssociateSearchNearbyStaleHelper.isAllServerCallNeeded()) {
			fetchDataFromServer();
		} else {
			String deviceDataString = sharedPreference.getString(
					activity.getString(R.string.driver_id_localsearchnearby_data), null);
			if (deviceDataString != null && !deviceDataString.equals("")) {

				final GsonBuilder builder = new GsonBuilder();
				final Gson gson = builder.create();

				/*
				 * TypeToken keeps the generic list element type, so that GSON
				 * converts the data into Device objects.
				 */
				final Type deviceType = new TypeToken<ArrayList<Device>>() {
				}.getType();

				deviceList = gson.fromJson(deviceDataString, deviceType);

				// deviceListCopy keeps the unfiltered base list that search results are merged
				// onto.
				deviceListCopy.clear();

				deviceListCopy.addAll(deviceList);
				// Refreshes the map from device id to start date that is used when a device is
				// opened.
				loadVehicleHistoryDetailsMap();

				populate();

				/* filling data into fragment's SearchNearbyAdapter. */
				fragment.initializeSearchNearByAdapter(0, activity.headerList,
						activity.parentChildMap, SEARCH_NEAR_BY);
				isAdapterInitialised = true;
			} else {
				System.out.println("ServerDeviceAPI " + TAG + "fetching");
				fetchDataFromServer();
			}
		}
	}

	/*
	 * Reads the device id passed by the calling screen before association.
	 */
	private void receiveIntent() {
		if (this.getIntent() != null) {
			try {
				// The default 0 means no device id was passed in.
				deviceIdBeforeAssociation = this.getIntent().getLongExtra("deviceIdBeforeAss", 0);
				if (deviceIdBeforeAssociation != 0) {
					AssociateSearchNearbyStaleHelper.resetAllServerCallTime();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Reads the logged-in Employee from the obscured default preferences under the key Employee.
	 * Its device id, resource id and employee id are used by the filters, queries and association
	 * request below.
	 */
	public void loadEmployeePreference() {
		String jsonTokenObject = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager
						.getDefaultSharedPreferences(ApplicationContextProvider
								.getContext())).getString("Employee", "");
		employee = new Gson().fromJson(jsonTokenObject, Employee.class);
	}

	/**
	 * Sets the static activity first, because loadListData, populate and the receiver call
	 * activity.getString and pass activity to ExceptionUtil.
	 */
	private void initialize() {
		activity = this;
		loadEmployeePreference();
		contentProviderHelper = new DeviceContentProviderHelper();

		mProgressView = findViewById(R.id.devicelist_status);
		sharedPreference = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				ApplicationContextProvider.getContext().getSharedPreferences(
						"device_search_nearby", Context.MODE_PRIVATE));
		editor = sharedPreference.edit();
		// The fragment is found by id in the inflated layout, so setContentView must already have
		// run.
		fragment = ((SearchNearbyFragment) getSupportFragmentManager()
				.findFragmentById(R.id.associate_fragment));

		headerList = new ArrayList<String>();
		available = new ArrayList<Device>();
		unAvailable = new ArrayList<Device>();
		parentChildMap = new HashMap<String, List<Device>>();

		unAvailableVehicleHistory = new ArrayList<DeviceAssociation>();
		availableVehicleHistory = new ArrayList<DeviceAssociation>();
		parentChildMapVehicleHistory = new HashMap<String, List<DeviceAssociation>>();

		// Action bar with up navigation
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.menu);
	}

	/**
	 * Shows or hides the screen's progress view; INVISIBLE keeps the space it takes in the layout.
	 * It does nothing before initialize has found the view.
	 */
	public void loadProgressBar(boolean isShow) {
		if (DriverIdActivity.mProgressView != null) {
			if (isShow) {
				DriverIdActivity.mProgressView.setVisibility(View.VISIBLE);
			} else {
				DriverIdActivity.mProgressView.setVisibility(View.INVISIBLE);
			}
		}
	}

	// switch to identify all the intents from Server
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		// Dispatches on METHOD_EXTRA, which names the DelegateDeviceAPI request that produced this
		// broadcast; values with no case are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getExtras().getInt("METHOD_EXTRA")) {
			case DelegateDeviceAPI.BackgroundMethods.GET_NEARBY_DEVICES: // nearby devices result
				// A nearby result has arrived, so a later screen on no longer forces a refresh.
				isRefreshClicked = false;
				ExceptionUtil.hideErrorInfo(DriverIdActivity.activity);
				// Rebuilds deviceIdDateMap before the new list is shown.
				loadVehicleHistoryDetailsMap();
				deviceList = intent.getExtras().getParcelableArrayList(
						"DEVICE_NEARBY_LIST");
				// filling SearchNearbyFragment data.
				System.out.println(DriverIdActivity.TAG
						+ " Driverid Activity:pcmap:"
						+ parentChildMap.toString() + " size:" + parentChildMap.size());
				// With a null list, the spinner is hidden and a no vehicles message is shown,
				// while the previous list stays in place.
				if (deviceList == null) {
					loadProgressBar(false);
					ExceptionUtil.showErrorInfo(activity,
							getString(R.string.No_Vehicles_Found));

				} else {

					/*
					 * removes the associated device, or else the current
					 * device, from the list sent by the server, to make sure
					 * that it won't be wrongly pointed as available.
					 */
					for (int i = 0; i < deviceList.size(); i++) {

						// During an active association the associated vehicle is removed,
						// otherwise the employee's own device. After a remove the next item moves
						// into slot i, so i-- makes the loop check it: for [A, B, C], removing B
						// at i=1 leaves C at 1 and the loop visits 1 again.
						if (VehicleDetailsActivity.isDeviceAssociated) {
							if (deviceList.get(i).getDeviceId() == VehicleDetailsActivity.currentDeviceId) {
								deviceList.remove(i);
								i--;
								continue;
							}
						} else if (deviceList.get(i).getDeviceId() == employee
								.getDeviceId()) {
							deviceList.remove(i);
							i--;
							continue;
						}

						Device device = deviceList.get(i);
						device.setIcon(R.drawable.vehicle);
						// The current position is also stored in Device's static fields, shared by
						// all devices.
						Device.setCurLatitude(gpsListener.getLatitude());
						Device.setCurLongitude(gpsListener.getLongitude());

						/* To calculate the distance between two lat and log. */
						Location mCurrentLocation = new Location("source");
						mCurrentLocation.setLatitude(gpsListener.getLatitude());
						mCurrentLocation.setLongitude(gpsListener
								.getLongitude());

						Location selectedDeviceLoc = new Location(
								"destination");
						selectedDeviceLoc.setLatitude(device.getLatitude());
						selectedDeviceLoc.setLongitude(device.getLongitude());

						// distanceTo returns metres, so dividing by 1000 gives kilometres: 2500 m
						// becomes 2.5. This is the value populate sorts on.
						device.setDistance(mCurrentLocation
								.distanceTo(selectedDeviceLoc) / 1000.0);// in KMS

					}

					// The copy becomes the base list that later search results are merged onto.
					deviceListCopy.clear();
					deviceListCopy.addAll(deviceList);

					isContentLoaded = true;

					populate();
					fragment.initializeSearchNearByAdapter(DriverIdActivity.tabPosition,
							headerList, parentChildMap, SEARCH_NEAR_BY);
					isAdapterInitialised = true;
					loadProgressBar(false);
					// Caches the processed list, so loadListData can rebuild it without the server
					// until the stale timer says otherwise.
					storeDataInLocal();

					// Marks the cache fresh, then clears that mark when an association is pending
					// or active, so the next load goes to the server again.
					AssociateSearchNearbyStaleHelper.setAllServerCallTime();
					if (VehicleDetailsActivity.deviceIdBeforeAssociation != 0) {
						AssociateSearchNearbyStaleHelper.resetAllServerCallTime();
					}

					if (VehicleDetailsActivity.isDeviceAssociated) {
						AssociateSearchNearbyStaleHelper
								.resetAllServerCallTime();
					}
				}
				break;
			case DelegateDeviceAPI.BackgroundMethods.GET_DEVICES_BY_SEARCH_STRING: // search string result

				// Hidden before the result is checked, so the spinner stops even when the result
				// is null.
				searchProgressBar.setVisible(false);

				if (intent.getExtras() != null) {
					if (intent.getExtras()
							.<Device>getParcelableArrayList("DEVICE_SEARCH_LIST_PARAM") != null) {
						deviceListSearchString = intent
								.getExtras()
								.<Device>getParcelableArrayList("DEVICE_SEARCH_LIST_PARAM");

						System.out.println(DriverIdActivity.TAG
								+ "deviceListSearchString:"
								+ deviceListSearchString.toString());

						// deviceList is rebuilt from deviceListCopy, so each search starts from
						// the last nearby list and not from earlier search merges.
						if (deviceList != null) {
							deviceList.clear();
						} else {
							deviceList = new ArrayList<Device>();
						}
						deviceList.addAll(deviceListCopy);
						boolean modifiedDeviceList = false;
						for (int j = 0; j < deviceListSearchString.size(); j++) {

							// The employee's own device is dropped from the search results, using
							// the same index step back as the nearby loop.
							if (deviceListSearchString.get(j).getDeviceId() == employee
									.getDeviceId()) {
								deviceListSearchString.remove(j);
								j--;
								continue;
							}
							/*
							 * If the current search string device already
							 * occurs in the local or a copy list of devices,
							 * then it won't be added into the list view.
							 */
							boolean doesContain = false;

							// Duplicates are matched by deviceId against the rebuilt list, which
							// also includes devices already added from this result. Example: base
							// [10, 11] and result [11, 12] add only 12 and set modifiedDeviceList.
							for (Device deviceTmp : deviceList) {
								if (deviceTmp.getDeviceId() == deviceListSearchString
										.get(j).getDeviceId()) {
									doesContain = true;
									break;
								}
							}
							if (!doesContain) {
								deviceList
										.add(deviceListSearchString.get(j));
								modifiedDeviceList = true;
							}
						}

						// Distances are recomputed for every device, base and merged alike, from
						// the latest tracker position.
						for (Device device : deviceList) {
							device.setIcon(R.drawable.vehicle);
							Device.setCurLatitude(gpsListener.getLatitude());
							Device.setCurLongitude(gpsListener.getLongitude());

							/*
							 * To calculate the distance between two lat and
							 * log.
							 */
							Location mCurrentLocation = new Location("source");
							mCurrentLocation.setLatitude(gpsListener
									.getLatitude());
							mCurrentLocation.setLongitude(gpsListener
									.getLongitude());

							Location selectedDeviceLoc = new Location(
									"destination");
							selectedDeviceLoc.setLatitude(device.getLatitude());
							selectedDeviceLoc.setLongitude(device
									.getLongitude());

							device.setDistance(mCurrentLocation
									.distanceTo(selectedDeviceLoc) / 1000.0);// in
																			// KMS

						}
						// Only when something new was added is the list regrouped and the fragment
						// refreshed; otherwise the fragment keeps its current contents.
						if (modifiedDeviceList) {
							System.out.println(DriverIdActivity.TAG
									+ "devicelist "
									+ " modified"
									+ "deviceList size:"
									+ deviceList.size()
									+ "deviceCopyList size:"
									+ deviceListCopy.size());

							populate();
							if (isAdapterInitialised) {
								fragment.updateAdapter();
							} else {
								fragment.initializeSearchNearByAdapter(
										DriverIdActivity.tabPosition,
										headerList, parentChildMap,
										SEARCH_NEAR_BY);
							}

							// Reapplies the current text to the rebuilt adapter, so merged devices
							// are filtered like the rest.
							fragment.handleOnQueryTextChange(queryText);
						} else {

							System.out.println(DriverIdActivity.TAG
									+ "devicelist not modified");
						}
						if (deviceList != null) {
							System.out.println("FSMTechnicianApp old deviceList:" + deviceList.toString());
						} else {
							System.out.println("FSMTechnicianApp device List null");
						}
					} else {
						System.out.println(DriverIdActivity.TAG
								+ "devicelist null");
					}
				} else {
					System.out.println(DriverIdActivity.TAG
							+ "Intent getextras null");
				}

				break;
			case DelegateDeviceAPI.BackgroundMethods.ASSOCIATE_DEVICE: // associate device result
				// Only a broadcast that carries a RESPONSE string is handled; otherwise nothing
				// changes here and the dialog is not cancelled.
				if (intent.getExtras() != null
						&& intent.getExtras().getString("RESPONSE") != null) {
					// Both flags are cleared before the response is read, so any response other
					// than success leaves the screen unassociated and no longer in progress.
					VehicleDetailsActivity.isDeviceAssociated = false;
					isVehicleAssociationProgress = false;
					String response = intent.getExtras().getString("RESPONSE");
					if (response.equals("success")) {

						VehicleDetailsActivity.isDeviceAssociated = true;
						// selectedDevice is the vehicle chosen in onDeviceExpandableListItemClick
						// before the dialog was confirmed.
						VehicleDetailsActivity.currentDeviceId = selectedDevice
								.getDeviceId();
						// Writes the new association to the local database that
						// getDeviceIdFromLocalDb reads for history.
						storeAssociationInLocal();
						if (employee != null
								&& ServiceHelper.isInternetConnectionAvailable()) {
							deviceIdBeforeAssociation = employee.getDeviceId();
						}
						Toast.makeText(
								ApplicationContextProvider.getContext(),
								ApplicationContextProvider.getContext()
										.getString(R.string.successfully_associated),
								Toast.LENGTH_SHORT).show();
					} else if (response.equals("association failed")) {
						ExceptionUtil
								.showErrorAlert(
										DriverIdActivity.this,
										getString(R.string.association_unsuccessful));
					} else {
						ExceptionUtil.showErrorAlert(
								DriverIdActivity.this, response);
					}
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					// Both stale timers are reset whatever the outcome, so the next nearby or
					// associated vehicle load goes to the server. On success the screen then
					// closes.
					AssociateSearchNearbyStaleHelper.resetAllServerCallTime();
					AssociatedVehicleStaleHelper.resetAllServerCallTime();
					if (VehicleDetailsActivity.isDeviceAssociated) {
						finish();
					}
				}
				break;
			}
		}
	};

	/**
	 * Sends a nearby request only when the status is LOCATION_AVAILABLE and an internet connection
	 * exists; each other case shows a message and hides the progress view. The result arrives
	 * later in the GET_NEARBY_DEVICES branch. Any exception, including a non-numeric radius
	 * setting, ends in the general error alert.
	 */
	public void fetchDataFromServer() {
		try {
			ExceptionUtil.hideErrorInfo(activity);
			gpsListener = GPSTracker.getInstance();

			// The ids of vehicles from the last 31 days of local association history are sent with
			// the request.
			long[] deviceIdArr = getDeviceIdsArray();

			// Update current Latitude and Longitude
			locationStatus = gpsListener.getLocationStatus();
			if (locationStatus.equals("LOCATION_AVAILABLE")) {
				curLatitude = gpsListener.getLatitude();
				curLongitude = gpsListener.getLongitude();
				if (ServiceHelper.isInternetConnectionAvailable()) {
					ExceptionUtil.hideErrorInfo(activity);
					loadProgressBar(true);

					String featureId = "driverIdRadius";
					String[] radiusString = SettingsManager
							.getValueForFeature(featureId);

					if (radiusString != null && radiusString[0] != null) {
						// the configured radius is present as first index.
						MAX_DISTANCE = Integer.parseInt(radiusString[0]);

					}
					DelegateDeviceAPI.getInstance(RETURN_ACTION)
							.getNearbyDeviceIds(curLatitude, curLongitude,
									MAX_DISTANCE, deviceIdArr);
				} else {
					ExceptionUtil.showErrorInfo(activity,
							activity.getString(R.string.NO_NETWORK_CONNECTION));
					mProgressView.setVisibility(View.INVISIBLE);

				}
			} else {
				ExceptionUtil.showErrorInfo(activity,
						activity.getString(R.string.LOCATION_NOT_AVAILABLE));
				ExceptionUtil.enableGPSDialog(this);

				mProgressView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			ExceptionUtil.showErrorAlert(DriverIdActivity.this,
					DriverIdActivity.this
							.getString(R.string.General_Exception));
		}
	}

	/**
	 * Returns this employee's associations that started after now minus 31 days, with only the
	 * vehicle id and start date columns, passing start date as the ordering. Example: on day 40 of
	 * the year the cutoff is day 9. employee must be loaded first; callers treat a null result as
	 * no history.
	 */
	public ArrayList<DeviceAssociation> getDeviceIdFromLocalDb() {
		DeviceContentProviderHelper localDBHelper = new DeviceContentProviderHelper();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -31);// previous 31 days history.

		long loadAssociationStartTimeFrom = calendar.getTimeInMillis();
		ArrayList<DeviceAssociation> deviceList = localDBHelper
				.query(new String[] {
						"vehicle_id",
						"Association_start_date" },
						"Driver_Resource_id" + "=" + employee.getResourceId()
								+ " and "
								+ "Association_start_date"
								+ ">" + loadAssociationStartTimeFrom, null,
						"Association_start_date");

		return deviceList;
	}

	/**
	 * Turns that history into a plain id array. A null result gives an empty array, so the request
	 * always carries an array. A vehicle associated twice in the window appears twice.
	 */
	public long[] getDeviceIdsArray() {
		long[] deviceIdSet = null;
		ArrayList<DeviceAssociation> devicelist = getDeviceIdFromLocalDb();
		if (devicelist != null) {
			deviceIdSet = new long[devicelist.size()];
		} else {
			deviceIdSet = new long[0];
		}
		if (devicelist != null && devicelist.size() > 0) {
			for (int i = 0; i < devicelist.size(); i++) {
				deviceIdSet[i] = (devicelist.get(i).getDevice().getDeviceId());
			}
		}
		return deviceIdSet;
	}

	/**
	 * Maps each vehicle id to its association start date formatted as dd-MMM-yyyy. When a vehicle
	 * has several rows, the last one in query order wins. The map is read when a device is opened,
	 * to pass the start date to the details screen.
	 */
	public void loadVehicleHistoryDetailsMap() {
		deviceIdDateMap = new HashMap<Long, String>();
		ArrayList<DeviceAssociation> deviceList = getDeviceIdFromLocalDb();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		if (deviceList != null) {
			for (DeviceAssociation associatedDevice : deviceList) {
				deviceIdDateMap.put(
						associatedDevice.getDevice().getDeviceId(),
						dateFormat.format(associatedDevice
								.getAssociationStartDate()));
			}
		}
	}

	/**
	 * Asks the server for the details of every vehicle in the 31-day history, and only when
	 * internet is available. Zero or one history rows count as no history and show a message
	 * instead. Ids are sent as strings in query order, duplicates included.
	 */
	public void checkDeviceAvailability() {
		try {
			if (ServiceHelper.isInternetConnectionAvailable()) {
				ExceptionUtil.hideErrorInfo(DriverIdActivity.activity);
				ArrayList<DeviceAssociation> deviceIDs = getDeviceIdFromLocalDb();
				if (deviceIDs == null || deviceIDs.size() <= 1) {
					ExceptionUtil.showErrorInfo(
							DriverIdActivity.activity,
							DriverIdActivity.this.getString(R.string.driver_id_No_Vehicle_History_available));
				} else {
					ExceptionUtil.hideErrorInfo(DriverIdActivity.activity);
					deviceIdList = new ArrayList<String>();
					for (DeviceAssociation associatedDevice : deviceIDs) {
						deviceIdList.add(String.valueOf(associatedDevice.getDevice()
								.getDeviceId()));

					}
					loadProgressBar(true);
					DelegateDeviceAPI.getInstance(RETURN_ACTION)
							.getDeviceDetailsById(deviceIdList);
				}
			} else {
				ExceptionUtil
						.showErrorInfo(DriverIdActivity.activity,
								DriverIdActivity.this
										.getString(R.string.NO_NETWORK_CONNECTION));
			}
		} catch (Exception e) {
			ExceptionUtil.showErrorAlert(DriverIdActivity.this,
					DriverIdActivity.this
							.getString(R.string.General_Exception));
		}
	}

	/*
	 * Groups the current device list into available and unavailable key-value
	 * HashMap.
	 */
	public void populate() {
		// Everything is cleared first, so each call rebuilds the groups from deviceList alone;
		// deviceList must be non-null here.
		headerList.clear();
		available.clear();
		unAvailable.clear();
		parentChildMap.clear();

		// The header order is fixed: index 0 is available and index 1 is assigned, matching the
		// two puts at the end.
		headerList.add(activity.getString(R.string.available));
		headerList.add(activity.getString(R.string.assigned));

		if (!deviceList.isEmpty()) {
			ExceptionUtil.hideErrorInfo(this);
		}
		/*
		 * Populates the available list and unavailable list.
		 */
		for (int i = 0; i < deviceList.size(); i++) {

			// The vehicle the employee had before associating is shown as available with a not
			// associated note. The static id is then cleared, so only the first match is moved.
			if (deviceList.get(i).getDeviceId() == VehicleDetailsActivity.deviceIdBeforeAssociation) {
				deviceList.get(i).setDriverInfo(
						activity.getString(R.string.driver_id_driver_not_associated));
				available.add(deviceList.get(i));
				VehicleDetailsActivity.deviceIdBeforeAssociation = 0;
			} else if (deviceList.get(i).getDriverInfo() != null) {

				// A device with an empty driver string counts as available, the same as one with
				// no driver info; any other text puts it under assigned.
				if (deviceList.get(i).getDriverInfo().equals("")) {
					available.add(deviceList.get(i));
				} else
					unAvailable.add(deviceList.get(i));
			} else {
				available.add(deviceList.get(i));
			}
		}

		if (!available.isEmpty()) {
			// A sort failure is only logged, and the group is still shown unsorted.
			try {
				// sort by distance
				Collections.sort(available, Device.getDistanceComparator());
				System.out.println(DriverIdActivity.TAG + "sorting");

			} catch (Exception e) {
				System.out.println(DriverIdActivity.TAG + "Availablw exception");
				e.printStackTrace();
			}
		}
		if (!unAvailable.isEmpty()) {
			try {
				// sort by distance
				Collections.sort(unAvailable, Device.getDistanceComparator());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		parentChildMap.put(headerList.get(0), available);
		parentChildMap.put(headerList.get(1), unAvailable);

	}

	/**
	 * On tab 0 the nearby groups are emptied and the fragment rebuilt with them, so old rows
	 * disappear before new data arrives. On another tab the vehicle history structures are emptied
	 * and one empty group is kept under an empty header, without touching the fragment.
	 */
	public void clearListView() {
		if (tabPosition == 0) {
			headerList.clear();
			available.clear();
			unAvailable.clear();
			parentChildMap.clear();
			fragment.initializeSearchNearByAdapter(tabPosition, headerList,
					parentChildMap, SEARCH_NEAR_BY);
		} else {
			deviceIdDriverInfoMap = new HashMap<Long, String>();
			headerList.clear();
			availableVehicleHistory.clear();
			unAvailableVehicleHistory.clear();
			parentChildMapVehicleHistory.clear();
			deviceIdDriverInfoMap.clear();
			parentChildMapVehicleHistory.put("", availableVehicleHistory);

		}
	}

	/**
	 * Serialises deviceList to JSON under the same key that loadListData reads; commit writes
	 * synchronously before it returns.
	 */
	public void storeDataInLocal() {
		final GsonBuilder builder = new GsonBuilder();
		final Gson gson = builder.create();
		deviceListString = gson.toJson(deviceList);
		editor.putString(activity.getString(R.string.driver_id_localsearchnearby_data),
				deviceListString);
		editor.commit();
	}

	/**
	 * Builds the menu in code, with id 2 for search, 3 for refresh, 5 for scan and 4 for the
	 * search spinner. The spinner item is kept in searchProgressBar and starts hidden; the search
	 * runnable and the screen receiver use it, so they rely on this method having run.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		SearchView mSearchView = new SearchView(
				getSupportActionBar().getThemedContext());
		AutoCompleteTextView textView = (AutoCompleteTextView) mSearchView
				.findViewById(R.id.search_src_text);
		textView.setHintTextColor(getResources().getColor(
				android.R.color.black));
		textView.setTextColor(getResources().getColor(android.R.color.black));

		/* Search action view added to the menu. */
		menu.add(Menu.NONE, 2, Menu.NONE, "Search")
				.setActionView(mSearchView)
				.setIcon(R.drawable.ic_search_inverse)
				.setShowAsAction(10);
		SearchView sv = (SearchView) menu.findItem(2).getActionView();
		sv.setOnQueryTextListener(this);
		sv.setOnCloseListener(this);
		sv.setIconifiedByDefault(true);
		// Collapsing this item clears the fragment's filter in onMenuItemActionCollapse.
		MenuItemCompat.setOnActionExpandListener(menu.findItem(2), this);

		// Refresh action for forceful server call.
		MenuItem refreshItem = menu
				.add(Menu.NONE, 3, Menu.NONE, getString(R.string.refresh))
				.setIcon(R.drawable.ic_refresh_inverse);
		refreshItem.setShowAsAction(2);
		refreshItem.setOnMenuItemClickListener(this);

		// Scan action, which onMenuItemClick matches by its title.
		menu.add(Menu.NONE, 5, Menu.NONE, "Scan").setOnMenuItemClickListener(this);

		// Progress indicator shown while a search request is running.
		searchProgressBar = menu
				.add(Menu.NONE, 4, Menu.NONE, getString(R.string.progress))
				.setActionView(R.layout.progressbar);
		searchProgressBar.setShowAsAction(2);
		searchProgressBar.setVisible(false);
		searchProgressBar.setOnMenuItemClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	/* Tracks the screen going off and on, to refresh data when it turns back on. */
	boolean isScreenOff = false;

	/**
	 * Acts only on a screen on that follows a screen off it has seen; a screen on without an
	 * earlier off is ignored.
	 */
	BroadcastReceiver driverIdScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				isScreenOff = true;

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				System.out.println(DriverIdActivity.TAG + "Screen On");

				if (isScreenOff) {
					isScreenOff = false;
					// If an association was still in progress when the screen went off, its dialog
					// is closed and its flag cleared. Its response can still arrive later in the
					// ASSOCIATE_DEVICE branch.
					if (isVehicleAssociationProgress) {

						if (progressDialog != null) {
							progressDialog.cancel();
						}
						isVehicleAssociationProgress = false;
						AssociatedVehicleStaleHelper.resetAllServerCallTime();
					}

					/*
					 * Not only for associated and unassociated also for calling
					 * by Refresh button.
					 */
					if (AssociateSearchNearbyStaleHelper
							.isAllServerCallNeeded() || isRefreshClicked) {
						fetchDataFromServer();
					}

					/* To refresh data, if there was any pending search item. */
					if (searchProgressBar.isVisible()) {
						System.out.println(DriverIdActivity.TAG+"Refreshing Content");
						// Posting the runnable runs the search again with the current queryText.
						handler.post(searchRunnable);
					}
				}
			}

		}
	};

	// Handles the Scan and Refresh menu items
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Items are told apart by title, not id. Scan needs a camera with autofocus before opening
		// BarcodeScanActivity, and the Refresh branch runs only when the refresh string resource
		// reads exactly Refresh. Returning false lets normal menu handling go on.
		String itemTitle = (String) item.getTitle();

		if (itemTitle.equals("Scan")) {

			PackageManager pm = getPackageManager();

			if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
					|| !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				Toast.makeText(
						ApplicationContextProvider.getContext(),
						ApplicationContextProvider.getContext().getString(R.string.yourdevice_donothave_fecility),
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(DriverIdActivity.this,
						BarcodeScanActivity.class);
				startActivity(intent);
			}

		} else if (itemTitle.equals("Refresh")) {

			// Set so that a screen on also refetches, until the nearby result clears it.
			isRefreshClicked = true;
			fetchDataFromServer();
		}

		return false;
	}

	/**
	 * The up button closes the screen; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Lets the fragment restore its list when the search view closes; returning false keeps the
	 * default close behaviour.
	 */
	@Override
	public boolean onClose() {
		System.out.println("*********OnClose Called*****");
		searchFlag = false;
		fragment.handleOnClose();
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		fragment.handleOnQueryTextSubmit(query);
		return false;
	}

	/**
	 * Debounces the server search: each change cancels the pending runnable and schedules a new
	 * one a second later, so only text left unchanged for one second is searched. Example: typing
	 * ab quickly runs one search, for ab. The fragment filters at once on every change whenever a
	 * list exists.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		queryText = newText;
		handler.removeCallbacks(searchRunnable);
		handler.postDelayed(searchRunnable, 1000);

		if (deviceList != null) {
			fragment.handleOnQueryTextChange(newText);
		}
		return false;
	}

	/**
	 * Called for a tapped vehicle. With the showNearByTechLocation capability, the details screen
	 * opens with the id, label, the Device and its start date when known; this needs
	 * LOCATION_AVAILABLE. Without it, the user is asked to confirm an association, which needs
	 * internet. Yes shows the progress dialog and sends the request, which is answered in the
	 * ASSOCIATE_DEVICE branch.
	 */
	public void onDeviceExpandableListItemClick(Device device) {
		selectedDevice = device;

		if (TechAuthorizationUtil.hasCapability("showNearByTechLocation")) {
			Intent startVehicleHistoryDetail = new Intent(
					DriverIdActivity.this, VehicleDetailsActivity.class);
			Bundle vehicleBundle = new Bundle();
			vehicleBundle.putLong(DriverIdActivity.DEVICE_ID,
					selectedDevice.getDeviceId());
			vehicleBundle.putString(DriverIdActivity.DEVICE_LABEL,
					selectedDevice.getDeviceLabel());
			vehicleBundle.putParcelable(
					activity.getString(R.string.driver_id_intent_device_object),
					selectedDevice);
			// deviceIdDateMap must already have been built by loadVehicleHistoryDetailsMap;
			// vehicles with no history in the window get no date extra.
			if (deviceIdDateMap.get(selectedDevice.getDeviceId()) != null) {
				vehicleBundle
						.putString(
								activity.getString(R.string.driver_id_intent_ass_start_date),
								deviceIdDateMap.get(selectedDevice
										.getDeviceId()));
			}
			startVehicleHistoryDetail.putExtras(vehicleBundle);

			locationStatus = gpsListener.getLocationStatus();
			if (locationStatus.equals("LOCATION_AVAILABLE")) {
				ExceptionUtil.hideErrorInfo(this);
				startActivity(startVehicleHistoryDetail);
			} else {
				ExceptionUtil.showErrorInfo(activity,
						activity.getString(R.string.LOCATION_NOT_AVAILABLE));
				ExceptionUtil.enableGPSDialog(this);
			}
		} else {
			try {
				if (ServiceHelper.isInternetConnectionAvailable()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(this,
									R.style.WelvavexDialog));

					builder.setTitle(
							getString(R.string.driver_id_association_alert_title)
									+ selectedDevice.getDeviceLabel());
					builder.setMessage(getString(R.string.driver_id_association_alert_message));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showProgressDialog();
									associateDevice();
								}
							});
					builder.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					ExceptionUtil
							.showErrorAlert(
									DriverIdActivity.this,
									getString(R.string.NO_NETWORK_CONNECTION));
				}
			} catch (Exception e) {
				ExceptionUtil.showErrorAlert(DriverIdActivity.this,
						getString(R.string.General_Exception));
			}
		}
		// The current tab is remembered on every tap, whichever branch ran.
		lastSelectedTabPosition = tabPosition;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		System.out.println(DriverIdActivity.TAG+"onActionViewExpanded Called");

		return true;
	}

	/**
	 * Collapsing the search item clears the fragment's filter with an empty query; it does not
	 * post the search runnable.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		System.out.println(DriverIdActivity.TAG+"onActionViewCOllapsed Called");
		if (item.getTitle().equals("Search")) {
			fragment.handleOnQueryTextChange("");
		}
		return true;
	}

	/**
	 * Asks the server to associate the employee with the selected vehicle by its label. A failure
	 * while sending is only printed, and the progress dialog stays until a response or a screen
	 * off and on clears it.
	 */
	public void associateDevice() {
		try {
			DelegateDeviceAPI.getInstance(RETURN_ACTION).associateDevice(
					employee.getEmployeeId(), selectedDevice.getDeviceLabel(),
					true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a local association row for the selected vehicle, with this employee's resource id
	 * and display name as driver, starting now and without an end date set.
	 */
	private void insertNewAssociation(Employee employee,
			DeviceContentProviderHelper contentProviderHelper) {
		DeviceAssociation deviceAssociation = new DeviceAssociation();
		Device device = new Device();
		device.setDeviceId(selectedDevice.getDeviceId());
		device.setDeviceLabel(selectedDevice.getDeviceLabel());
		device.setResourceId(employee.getResourceId());
		device.setDriverInfo(employee.getDisplayName());
		deviceAssociation.setDevice(device);
		deviceAssociation.setAssociationStartDate(new Date());
		contentProviderHelper.insert(deviceAssociation);

	}

	/**
	 * Looks up the rows for this employee and vehicle. If rows exist and the first has an end
	 * date, updateExistingVehicleAssociation is called for the pair; if the query returns null, a
	 * new row is inserted.
	 */
	private void checkAndInsertNewAssociation() {
		ArrayList<DeviceAssociation> deviceAssociationValusList = contentProviderHelper
				.query(new String[] { "Association_end_date" },
						"Driver_Resource_id" + " = "
								+ employee.getResourceId() + " and "
								+ "vehicle_id" + " = "
								+ selectedDevice.getDeviceId(), null, null);

		if (deviceAssociationValusList != null) {
			if (deviceAssociationValusList.get(0).getAssociationEndDate() != null) {
				contentProviderHelper.updateExistingVehicleAssociation(
						employee.getResourceId(), selectedDevice.getDeviceId());
			}
		} else {
			insertNewAssociation(employee, contentProviderHelper);
		}
	}

	/**
	 * Records a successful association locally. If the employee has rows, updateEndAssociation is
	 * called once for each row without an end date, and then the row for this vehicle is updated
	 * or inserted. With no rows, a new one is inserted directly.
	 */
	private void storeAssociationInLocal() {
		ArrayList<DeviceAssociation> deviceAssociationValusList = contentProviderHelper
				.query(null, "Driver_Resource_id" + " ="
						+ employee.getResourceId(), null, null);

		if (deviceAssociationValusList != null) {
			// end any association of this employee that is still open
			for (int i = 0; i < deviceAssociationValusList.size(); i++) {
				if (deviceAssociationValusList.get(i).getAssociationEndDate() == null) {
					contentProviderHelper.updateEndAssociation();
				}
			}
			checkAndInsertNewAssociation();
		} else {
			insertNewAssociation(employee, contentProviderHelper);
		}

	}

	/**
	 * Marks the association as in progress and shows a spinner that cannot be cancelled, titled
	 * with the selected vehicle. The dialog is created once and reused, with only its message
	 * changing; the association result or the screen receiver cancels it.
	 */
	public void showProgressDialog() {
		isVehicleAssociationProgress = true;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(new ContextThemeWrapper(this,
					R.style.WelvavexDialog));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
		}
		progressDialog
				.setMessage(activity.getString(R.string.driver_id_associate_progress_dialaog_msg)
						+ selectedDevice.getDeviceLabel());
		progressDialog.show();
	}

}
