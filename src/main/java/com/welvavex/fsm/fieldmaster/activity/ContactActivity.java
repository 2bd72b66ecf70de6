package com.welvavex.fsm.fieldmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.asynchtask.ContactsStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.fragment.ContactListFragment;
import com.welvavex.fsm.fieldmaster.fragment.EmployeeMapInfoFragment;
import com.welvavex.fsm.fieldmaster.listener.ContactsMapListener;
import com.welvavex.fsm.fieldmaster.listener.ContactsTabsListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI;

import java.util.ArrayList;

/**
 * This ContactActivity is the launch activity for  contacts screen
 * and list all employees in the all employees tab and 
 * list closest employees in the nearby tab
 */
public class ContactActivity extends AppCompatActivity implements MenuItem.OnMenuItemClickListener,
		MenuItemCompat.OnActionExpandListener {

	private static final String RETURN_ACTION = "com.welvavex.employee.ActionResult";
	static String toggle;
	static boolean isToggleClicked;
	private static boolean isToastShownInThisLaunch;
	GPSTracker gpsTracker = null; 
	public SharedPreferences prefs = null;
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	private static final int REFRESH = Menu.FIRST;
	SearchView searchView;
	static final int SEARCH = Menu.FIRST + 1;

	// Title string for searchview   
	private static String  searchValue = "";  

	MenuItem toggleMenu;
	public ContactActivityViewHandler contactActivityViewHandler;

	GPSTracker gpsListener = null;

	boolean isListShown = false;
	/**
	 * The onCreate method will build the contacts list or contacts map depending
	 * on the toggle switch button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		initialize();
		SharedPreferences.Editor editor = prefs.edit();
		gpsListener = GPSTracker.getInstance();
		// checking google service available
		if (!TechAppContextProvider.isGooglePlayServicesAvailable()) {
			// The map needs Google Play services, so without them the list is forced. The toggle
			// menu item is also left out in that case.
			isToggleClicked = true;
			toggle="list";
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In both orientations, "map" selects the map layout with ContactLandscapeViewHandler
			// and "list" selects the list layout with ContactPortraitViewHandler. The chosen mode
			// is written back to preferences because onBackPressed decides its behaviour from the
			// stored "toggle", not the static field.
			if(toggle.equals("map")) {
				editor.putString("toggle", "map");
				editor.commit();
				setContentView(R.layout.activity_contact_map);
				isListShown = false;
				contactActivityViewHandler = new ContactLandscapeViewHandler(this);
			} else if(toggle.equals("list")) {
				System.out.println("FSMTechnicianApp: calling list");
				editor.putString("toggle", "list");
				editor.commit();
				setContentView(R.layout.activity_contact_list);
				isListShown = true;
				contactActivityViewHandler = new ContactPortraitViewHandler(this);
			}
		} else {
			if(!isToastShownInThisLaunch && TechAppContextProvider.isGooglePlayServicesAvailable()) {
				isToastShownInThisLaunch = true;
			} 
			if(toggle.equals("list")) {
				editor.putString("toggle", "list");
				editor.commit();
				setContentView(R.layout.activity_contact_list);
				isListShown = true;
				contactActivityViewHandler = new ContactPortraitViewHandler(this);
			} else if(toggle.equals("map")) {
				editor.putString("toggle", "map");
				editor.commit();
				setContentView(R.layout.activity_contact_map); 
				isListShown = false;
				contactActivityViewHandler = new ContactLandscapeViewHandler(this);
			} 
		}
		setTitle(R.string.contacts);
		contactActivityViewHandler.initializeVariables();
		contactActivityViewHandler.initSelected();
		contactActivityViewHandler.setupTabs();
		// isToggleClicked is set true by onMenuItemClick just before the restart and reset here
		// once the screen is built.
		editor = prefs.edit();
		editor.putBoolean("isToggleClicked", false);
		editor.commit();
	}

	/**
	 * Resources which are used in the life cycle of this activity 
	 * are initialized in the initialize method
	 */
	public void initialize() {
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		// The map mode is used when no mode has been stored yet.
		toggle = prefs.getString("toggle", "map");
		isToggleClicked = prefs.getBoolean("isToggleClicked", false);
	}

	/**
	 * This method will register the receiver for on activity start
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from within the app. It must
		// stay paired with the unregister in onStop.
		registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		GPSTracker.getInstance().startTracking();
	}

	/**
	 * This is a receiver which will get notification 
	 * when the all employees list or the closest employees list is retrieved
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// METHOD_EXTRA 22 carries the all-employees list and 21 the closest-employees list.
			// Each list is stored as JSON and its call time recorded whichever tab is showing. The
			// view is reloaded only when the matching tab is selected: 0 for all, 1 for nearby.
			int methodUsed = intent.getExtras().getInt("METHOD_EXTRA");
			ArrayList employeeList;
			switch (methodUsed) {
				case DelegateEmployeeAPI.BackgroundMethods.GET_EMPLOYEE_LIST:
					employeeList = (ArrayList) intent.getExtras().get("EMPLOYEE_LIST");
					//Save the pulled response in preferences
					SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
							PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
					Gson gson = new GsonBuilder().create();
					String apiUsedresponseToString = gson.toJson(employeeList);
					SharedPreferences.Editor easyCredPrefEditor = prefs.edit();
					easyCredPrefEditor.putString("allEmployeeList", apiUsedresponseToString);
					easyCredPrefEditor.commit();
					ContactsStaleHelper.setAllServerCallTime();
					contactActivityViewHandler.showProgress(false);
					if(ContactsTabsListener.getSelectedTabPosition() == 0) {
						contactActivityViewHandler.loadEmployees(null,true);
					}
					break;
				case DelegateEmployeeAPI.BackgroundMethods.GET_CLOSEST_EMPLOYEE_LIST:
					employeeList = (ArrayList) intent.getExtras().get("EMPLOYEE_LIST");
					//Save the pulled response in preferences
					SharedPreferences prefs1 = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
							PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
					Gson gson1 = new GsonBuilder().create();
					String apiUsedclosestemplresponseToString = gson1.toJson(employeeList);
					SharedPreferences.Editor easyCredPrefEditor1 = prefs1.edit();
					easyCredPrefEditor1.putString("closestEmployeeList", apiUsedclosestemplresponseToString);
					easyCredPrefEditor1.commit();
					ContactsStaleHelper.setNearbyServerCallTime();
					contactActivityViewHandler.showProgress(false);
					if(ContactsTabsListener.getSelectedTabPosition() == 1) {
						contactActivityViewHandler.loadEmployees(null,false);
					}
					break;
			}
		}

	};

	/**
	 * This method will zoom to the current location based on the current available 
	 * location status using GPSTracker
	 * @param view
	 */
	public void zoomToCurrentLocation(View view){
		System.out.println("ContactActivity zoomToCurrentLocation >>>>>>>>");	
		String gpsLocationStatus  = gpsListener.getLocationStatus();
		if (gpsLocationStatus.equals("LOCATION_AVAILABLE")) {
			System.out.println("ContactActivity zoomToCurrentLocation >>>>>>>>1 ");
			// Get latitude of the current location
			double latitude = gpsListener.getLatitude();
			// Get longitude of the current location
			double longitude = gpsListener.getLongitude();
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			Marker selectedMarkerFromLastList = ContactsMapListener.selectedMarker;        
			if(selectedMarkerFromLastList !=null){
				b.include(selectedMarkerFromLastList.getPosition());  
			}   
			// A latitude or longitude of exactly 0.0 is treated as no fix. In that case the camera
			// does not move, even when a marker is selected.
			if((latitude!=0.0) && (longitude!=0.0)){
				System.out.println("ContactActivity zoomToCurrentLocation >>>>>>>>2 ");
				b.include(new LatLng(latitude,longitude)); 
				System.out.println("ContactActivity zoomToCurrentLocation >>>>>>>>2.5 "+latitude+" "+ longitude);
				// With both a selected marker and the current position, the camera fits both with
				// 100 px padding. Otherwise it centres on the current position at zoom level 12.
				if(selectedMarkerFromLastList!=null){
					System.out.println("ContactActivity zoomToCurrentLocation >>>>>>>>3 ");
					LatLngBounds bounds = b.build();        
					contactActivityViewHandler.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,100)); 
				}else{
					contactActivityViewHandler.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12 ));
					System.out.println("ContactActivity zoomToCurrentLocation >>>>>>>>4 ");
				}
			}        
		}else {
			ExceptionUtil.showErrorInfo(this, gpsLocationStatus);
			System.out.println("ContactActivity zoomToCurrentLocation >>>>>>>>5 ");
		}
	}

	/**
	 * Uses the switch case to get the selected menu item; if it is refresh,
	 * this method will get the all employee list when the first tab is selected
	 * or the closest employee list otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case REFRESH:
				// Tab 0 (all employees) needs only a network connection. The nearby tab also needs
				// an available location, and the location status string is shown as the error
				// otherwise.
				if (ContactsTabsListener.getSelectedTabPosition() == 0) {
					// Call to REST interface to refresh all employees list
					if (ServiceHelper.isInternetConnectionAvailable()) {
						refreshAllEmployees();
					} else {
						ExceptionUtil.showErrorInfo(this, "NO_NETWORK_CONNECTION");
					}
				} else {
					String serviceStatusForFindEmp = gpsListener.getLocationStatus();
					if (serviceStatusForFindEmp.equals("LOCATION_AVAILABLE")) {
						// Call to REST interface to refresh closest employees list
						if (ServiceHelper.isInternetConnectionAvailable()) {
							refreshClosestEmployees();
						} else {
							ExceptionUtil.showErrorInfo(this, "NO_NETWORK_CONNECTION");
						}
					} else {
						ExceptionUtil.showErrorInfo(this, serviceStatusForFindEmp);
					}
				}
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * When back button is pressed, app will check for employee detail screen is 
	 * visible or not, if it is visible, detail screen will be closed, else the 
	 * back operation on contacts map screen will be performed. If no action for employee  
	 * detail screen or contacts map screen, main menu screen will be displayed
	 */
	@Override
	public void onBackPressed() {
		if(getResources().getConfiguration().orientation ==	Configuration.ORIENTATION_PORTRAIT) {
			// In list mode, a back press first closes an open employee detail. Only when nothing
			// was closed does it leave the activity.
			if (prefs.getString("toggle", "").equals("list")) {
				System.out.println("FSMTechnicianApp: inside outer if");
				contactActivityViewHandler.tabLayout.setVisibility(View.VISIBLE);
				ContactListFragment contactListFragment = (ContactListFragment)this.getSupportFragmentManager()
						.findFragmentById(R.id.contact_list_fragment);
				if(!contactListFragment.closeEmployeeDetail()) {
					System.out.println("FSMTechnicianApp: inside if");
					super.onBackPressed();
				}else{
					System.out.println("FSMTechnicianApp: inside else");
					contactActivityViewHandler.tabLayout.setVisibility(View.VISIBLE);
					// -1 means no tab position was stored. Re-adding the tab at the same position
					// with selected set to true makes the tab layout select it anew. selectedId -1
					// clears the map info selection.
					int tabPosition = prefs.getInt("contactSelectedTab", -1);
					if(tabPosition!=-1){
						String tabText = contactActivityViewHandler.tabLayout.getTabAt(tabPosition).getText().toString();
						contactActivityViewHandler.tabLayout.removeTabAt(tabPosition);
						contactActivityViewHandler.tabLayout.addTab(contactActivityViewHandler.tabLayout.newTab().setText(tabText), tabPosition, true);
					} 
					EmployeeMapInfoFragment.selectedId=-1; 
				}
				invalidateOptionsMenu();
			} else{
				// Close the marker details window if on this is visible else the action take the user to main menu
				if(contactActivityViewHandler != null && contactActivityViewHandler.customMapListener != null){
					if(!contactActivityViewHandler.customMapListener.clearMarkerSelection()) {
						super.onBackPressed();
					}	
				}     
			}				
		} else {
			if(prefs.getString("toggle", "").equals("list")) {
				contactActivityViewHandler.tabLayout.setVisibility(View.VISIBLE);
				ContactListFragment contactListFragment = (ContactListFragment)this.getSupportFragmentManager()
						.findFragmentById(R.id.contact_list_fragment);
				// The fragment is looked up by id and only used when present.
				if (contactListFragment != null) {
					if (!contactListFragment.closeEmployeeDetail()) {
						super.onBackPressed();
					} else {
						contactActivityViewHandler.tabLayout.setVisibility(View.VISIBLE);
						int tabPosition = prefs.getInt("contactSelectedTab", -1);
						if (tabPosition != -1) {
							String tabText = contactActivityViewHandler.tabLayout.getTabAt(tabPosition).getText().toString();
							contactActivityViewHandler.tabLayout.removeTabAt(tabPosition);
							contactActivityViewHandler.tabLayout.addTab(contactActivityViewHandler.tabLayout.newTab().setText(tabText), tabPosition, true);
						}
						EmployeeMapInfoFragment.selectedId = -1;
					}
				}
				invalidateOptionsMenu();
			} else if(toggle.equals("map") || toggle.equals("")) {
				if(!contactActivityViewHandler.customMapListener.clearMarkerSelection()) {
					super.onBackPressed();
				}
			}
		}
	}


	/**
	 * This method builds the options menu with the toggle, search
	 * and refresh items and returns true so that it is displayed
	 * @param optionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		// While an employee detail is visible, only the back indicator is set and no items are
		// added. The saved query is also cleared, so it is not replayed later.
		if ((contactActivityViewHandler.employeeDetailContainer != null) && (contactActivityViewHandler.employeeDetailContainer.getVisibility() != View.GONE)) { 
			searchValue = "";
			contactActivityViewHandler.actionBar.setHomeAsUpIndicator(R.drawable.back);
		} else {
			contactActivityViewHandler.actionBar.setHomeAsUpIndicator(R.drawable.menu);
			contactActivityViewHandler.actionBar.setTitle(this.getString(R.string.contacts)); 
			// Add the map/list toggle item
			if (TechAppContextProvider.isGooglePlayServicesAvailable()
					&& TechAuthorizationUtil.hasCapability("myContactsViewContactLocationAccess")) {
				// The item is titled with the mode to switch to: a shown list offers "map", and a
				// shown map offers "list".
				if(isListShown) {
					toggleMenu = optionsMenu.add("map").setIcon(R.drawable.ic_map_toggle);
				} else {
					toggleMenu = optionsMenu.add("list").setIcon(R.drawable.list_view);
				}
				toggleMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				toggleMenu.setOnMenuItemClickListener(this);
			}

			// Create the SearchView
			searchView = new SearchView(getSupportActionBar().getThemedContext());
			AutoCompleteTextView searchText = searchView.findViewById(R.id.search_src_text);
			searchText.setHintTextColor(getResources().getColor(android.R.color.black));
			searchText.setTextColor(getResources().getColor(android.R.color.black));

			// Add menu search item.
			optionsMenu.add(Menu.NONE, SEARCH, Menu.NONE, this.getString(R.string.search))
					.setIcon(R.drawable.ic_search_inverse)
					.setActionView(searchView)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			/*
			 * On resumed activity if search view were expanded, we need to populate the search view with old search query and 
			 * perform the search query.
			 */
			MenuItem searchMenuItem = optionsMenu.findItem(SEARCH);
			// searchValue is static, so it survives the relaunch and menu rebuilds. A non-empty
			// value re-expands the search item and reruns the query on the selected tab.
			if(!searchValue.equalsIgnoreCase("")) {
				searchMenuItem.expandActionView();
				searchText.setText(searchValue);
				if (ContactsTabsListener.getSelectedTabPosition() == 0) {
					contactActivityViewHandler.loadEmployees(searchValue, true);
				} else {
					contactActivityViewHandler.loadEmployees(searchValue, false);
				}
			}
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					searchValue = query;
					// An empty query passes null, which reloads the unfiltered list for the
					// selected tab.
					if (query.length() > 0) {
						if (ContactsTabsListener.getSelectedTabPosition() == 0) {
							contactActivityViewHandler.loadEmployees(query, true);
						} else {
							contactActivityViewHandler.loadEmployees(query, false);
						}
					} else {
						if (ContactsTabsListener.getSelectedTabPosition() == 0) {
							contactActivityViewHandler.loadEmployees(null,true);
						} else {
							contactActivityViewHandler.loadEmployees(null,false);
						}
					}
					return false;
				}
				@Override
				public boolean onQueryTextSubmit(String query) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					return false;
				}
			});
			MenuItemCompat.setOnActionExpandListener(optionsMenu.findItem(SEARCH),this);
			// Set appropriate icon for refresh
			MenuItem mi = optionsMenu.add(Menu.NONE, REFRESH, 1, this.getString(R.string.refresh)).setIcon(R.drawable.ic_refresh_inverse);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			contactActivityViewHandler.menu = optionsMenu;
		}
		// Return true so that the options menu is displayed in the
		// Action bar.
		return true;
	}

	/**
	 * This method will be called to start the tracking of the GPS when the app is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Tracking is started in both onStart and onResume. onPause only schedules the stop
		// instead of stopping at once.
		GPSTracker.getInstance().startTracking();
	}

	/**
	 * This method will be called to stop the tracking of the GPS when the app is paused
	 */
	@Override
	protected void onPause() {
		super.onPause();
		GPSTracker.getInstance().scheduleStopGPSTracking();
	}

	private void saveContactsSelectedTab(){
		SharedPreferences.Editor editor = prefs.edit();
		int tabPosition = ContactsTabsListener.getSelectedTabPosition();
		// Only positions 0 and 1 are stored, so a missing or unknown selection leaves the last
		// saved tab unchanged.
		if((tabPosition == 0) || (tabPosition == 1)){
			editor.putInt("selectedContactsTab", tabPosition);
			editor.commit();
		}
	}

	/**
	 * Unregister the receiver on activity stop 
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
		// The selected tab is saved on every stop, as well as before a toggle restart.
		saveContactsSelectedTab();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This method will send a request to REST interface to retrieve the 
	 * list of employees closest to the user's current location
	 */
	public void refreshClosestEmployees(){	
		// The progress indicator is shown before the location check and request. The broadcast
		// receiver hides it when a list arrives.
		contactActivityViewHandler.showProgress(true);
		String serviceStatusForFindEmp = gpsListener.getLocationStatus();
		if (serviceStatusForFindEmp.equals("LOCATION_AVAILABLE")) {
			// Get latitude of the current location
			double latitude = gpsListener.getLatitude();
			// Get longitude of the current location
			double longitude = gpsListener.getLongitude();
			// The radius is 200, in the unit given by the locatenearby_distanceunites string
			// resource.
			int nearByRadius = 200;
			if(ServiceHelper.isInternetConnectionAvailable()){
				DelegateEmployeeAPI.getInstance(RETURN_ACTION).getClosestEmployeeList(latitude, longitude, nearByRadius, true, getString(R.string.locatenearby_distanceunites));
			} 
		} else {
			ExceptionUtil.showErrorInfo(this, serviceStatusForFindEmp);
		}
	}

	/**
	 * This method will send a request to REST interface to retrieve the 
	 * complete  employee's list
	 */
	public void refreshAllEmployees(){		
		contactActivityViewHandler.showProgress(true);
		DelegateEmployeeAPI.getInstance(RETURN_ACTION).getEmployeeList();
	}

	/**
	 * Post the receiver results to the UI
	 */
	public void postActivity(String responseString) {
		ExceptionUtil.showErrorInfo(this, responseString);
	}

	/**
	 * On toggle click the map or list will be invoked according to the
	 * current user action.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The titles "list" and "map" set in onCreateOptionsMenu are the only way a toggle click
		// is recognised, so the two strings must stay in step. The stored toggle is committed
		// before the restart so the new instance's initialize() reads the new mode.
		if(item.getTitle().equals("list") || item.getTitle().equals("map")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isToggleClicked", true);

			Intent intent = new Intent(this , ContactActivity.class);
			if(item.getTitle().equals("list")) {
				editor.putString("toggle", "list");				
			} else {
				editor.putString("toggle", "map");
			}
			editor.commit();
			saveContactsSelectedTab();
			// The activity is finished and relaunched rather than swapping views, because onCreate
			// is the only place that picks the layout and the view handler.
			finish();
			startActivity(intent);
		}
		return true; 
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		EmployeeMapInfoFragment employeeMapInfoFragment = (EmployeeMapInfoFragment) getSupportFragmentManager().findFragmentById(R.id.map_info_fragment);
		// An open marker info panel is cleared when search expands, and only when its view exists
		// and is visible.
		if((employeeMapInfoFragment != null) && ((employeeMapInfoFragment.getView() != null)&& (employeeMapInfoFragment.getView().getVisibility() == View.VISIBLE))&& (contactActivityViewHandler.customMapListener != null))  {
			contactActivityViewHandler.customMapListener.clearMarkerSelection();

		}
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Clearing searchValue stops onCreateOptionsMenu from re-expanding search on the next menu
		// build. The selected tab is then reloaded unfiltered.
		AutoCompleteTextView searchText = searchView.findViewById(R.id.search_src_text);
		searchText.setText("");
		searchValue ="";
		if (ContactsTabsListener.getSelectedTabPosition() == 0) {
			contactActivityViewHandler.loadEmployees(null,true);
		} else {
			contactActivityViewHandler.loadEmployees(null,false);
		}
		return true;
	}
}
