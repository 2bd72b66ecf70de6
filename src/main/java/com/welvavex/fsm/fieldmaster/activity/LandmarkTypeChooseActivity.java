package com.welvavex.fsm.fieldmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.MultiSelectionAdapter;
import com.welvavex.fsm.fieldmaster.asynchtask.LandmarkTypeChooseAsyncTask;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.landmark.DelegateLandmarkAPI;
import com.welvavex.fsm.fieldmaster.service.landmark.db.LandmarkType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * Activity Class for choosing LandmarkType.
 */

public class LandmarkTypeChooseActivity extends AppCompatActivity  implements OnClickListener{
	SharedPreferences prefs = null;
	MultiSelectionAdapter<LandmarkType> mAdapter;
	LandmarkTypeChooseAsyncTask landmarkTypeChooseAsyncTask;
	ListView mListView;
	View mProgressFormView;
	ToggleButton btnShowCheckedItems;
	Toolbar toolBar;
	static CheckBox keylocationChcekBox;

	/**Action for Intent Filter.*/
	private static final String RETURN_ACTION = "com.welvavex.landmarktypechoose.ActionResult";
	/** Set Intent filter for LandmarkTypeChoose class.*/
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);

	/**The landmark type call mark time thats call mark timer time in milliseconds*/
	private static long ALL_STALE_TIME = 180000; 
	
	/**The landmark type call mark.*/
	private static long allCallTime = -1;

	
	/**
	 * Codes to execute when onStart of this activity
	 * */
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so results that arrive while the
		// activity is stopped are lost. RECEIVER_NOT_EXPORTED limits it to broadcasts from this
		// app.
		registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * Codes to execute when onStop of this activity
	 * */
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Assumes every broadcast carries extras. Only reason 1 is handled, and other values
			// are ignored.
			int reason = intent.getExtras().getInt("METHOD_EXTRA") ;
			
			switch(reason)
			{
				case 1 :
					SharedPreferences.Editor editor = prefs.edit();
					GsonBuilder builder = new GsonBuilder();
					Gson gson =  builder.create();
					String exception = (String)intent.getExtras().get("EXCEPTION_RESULT_EXTRA");
					if(exception == null)
					{
						ArrayList<LandmarkType> landmarkTypeList = DelegateLandmarkAPI.getInstance().getLandmarkTypeList();
						// A null or empty result leaves the previously cached "LandmarksType" JSON
						// untouched, so init() below shows the old cache.
						if(landmarkTypeList != null && landmarkTypeList.size() > 0)
						{
							// The list is sorted by name before it is stored, so init() displays
							// it in name order without sorting again.
							Collections.sort(landmarkTypeList, LandmarkType.getNameComparator());
							editor.putString("LandmarksType", gson.toJson(landmarkTypeList));
							editor.commit();
						}
						
						showProgress(false);
						// Restarts the 180000 ms (3 minute) freshness window only after a
						// successful fetch.
						setAllServerCallTime();
						init();
					}
					else
					{
						ExceptionUtil.showErrorAlert(LandmarkTypeChooseActivity.this, exception);
						
					}
					// Hides the progress view on both the success path and the error path.
					showProgress(false);
					break;
			}
			
		}
		
	};
	
	/**OnResume of this activity.
	 * */
	@Override
	public void onResume(){
		super.onResume();
		selectDeselectKeyLocation();
		String landmarkTypeStr = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext())).getString("LandmarksType", null);
		// The cache is used only when it is non-empty and still fresh. isAllServerCallNeeded()
		// also stamps the call time on its first use.
		if(landmarkTypeStr != null && (landmarkTypeStr.length() != 0) && !isAllServerCallNeeded()){
			init();
		}else{
			showProgress(true);
			// The result comes back through the RETURN_ACTION broadcast to mBroadcastReceiver.
			DelegateLandmarkAPI.getInstance(RETURN_ACTION).getLandmarkTypes();
		}	
	}
	
	/**Select/Deselect keylocation checkBox
	 * */
	public static void selectKeyLocationButton()
	{
		if(MultiSelectionAdapter.getCheckedItems() != null)
		{
			// With 20 or more checked items the checkbox is set. With 1 to 19 it is cleared. With
			// a null or empty selection it is left as it is.
			if(MultiSelectionAdapter.getCheckedItems().size() > 19)
			{
				// keylocationChcekBox is static and is assigned in onCreate, so it must not be
				// called before an instance has been created.
				keylocationChcekBox.setChecked(true);
			}
			else if(MultiSelectionAdapter.getCheckedItems().size() > 0 && MultiSelectionAdapter.getCheckedItems().size() <= 19)
			{
				keylocationChcekBox.setChecked(false);
			}
			
		}
	}
	
	/**On Create of this activity.
	 * @param 
	 * savedInstanceState - bundle object
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landmark_type_list);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        setTitle(R.string.landmarkTypes);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
		mProgressFormView  = findViewById(R.id.landmarktypeschoose_status);
		
		bindComponents();
		
		// Reads the same obscured default preferences that onResume reads, so the JSON cache is
		// shared by both.
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		keylocationChcekBox = (CheckBox)findViewById(R.id.keylocation_check);
	}
	
	/**Select/Deselect key location.
	 * */
	private void selectDeselectKeyLocation()
	{
		// Get the top-level ListView container
		final ListView listView = mListView;
		// Replaces the listener on every resume. After the toggles change, init() rebuilds the
		// adapter from the cache and re-syncs the checkbox.
		keylocationChcekBox.setOnClickListener(new OnClickListener() {

	            ToggleButton landmarkTypeToggle;
	            ListAdapter listAdapter ;

	            @Override
	            public void onClick(View keylocationChcekBox) {

	               // Get the listView container's adapter
	               listAdapter = listView.getAdapter();
	               if (listAdapter != null) {

	                  // Read the checkbox state
	                  final boolean newState = ((CheckBox) keylocationChcekBox).isChecked();
	                  if(newState == true)
	                  {
	                	// Iterate all listView items and mark them as checked selected, 
	                	  for (int index = 0; index < listAdapter.getCount(); index++) {

	                          // Get a view of the item
	                          final View itemView = listAdapter.getView(index, null, null);
	                          if (itemView != null) {
	                             landmarkTypeToggle = (ToggleButton) itemView.findViewById(R.id.landmarkTypeToggle);
	                             landmarkTypeToggle.setChecked(true);
	                          }
	                       }
	                  }
	                  else
	                  {
	                	// Iterate all listView items and mark them as unchecked
	       	               for (int index = 0; index < listAdapter.getCount(); index++) {

	       	                  // Get a view of the item
	       	                  final View itemView = listAdapter.getView(index, null, null);
	       	                  if (itemView != null) {
	       	                     landmarkTypeToggle = (ToggleButton) itemView.findViewById(R.id.landmarkTypeToggle);
	       	                     landmarkTypeToggle.setChecked(false);
	       	                  }
	       	               }
	                  }
	               
	               }
	               
	               init();
	            }

	        });
	}
	
	/**Create Options Menu
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(Menu.NONE, R.id.action_landmark_type_done, Menu.NONE, getString(R.string.done));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * Check the All server call is needed or not
	 */
	public static boolean isAllServerCallNeeded(){
		// -1 means the time was never set or init() found no cache. This sets the time to now, so
		// calls within the next 3 minutes return false even if the fetch fails.
		if(allCallTime == -1){
			setAllServerCallTime();
			return true;
		}
		// Example: with the time set at t=0, a check at 179999 ms returns false and a check at
		// 180001 ms returns true.
		long interval = System.currentTimeMillis() - allCallTime;
		if(interval > ALL_STALE_TIME){
			return true;
		}
		return false;
	}
	
	/*
	 * Save call time in millisecond
	 */
	public static void setAllServerCallTime(){
		allCallTime =  System.currentTimeMillis();
	}
	
	/**
	 * Bind layout Components.
	 */
	private void bindComponents() {
		btnShowCheckedItems = (ToggleButton) findViewById(R.id.landmarkTypeToggle);
		mListView = (ListView) findViewById(R.id.list);
	}
	
	@Override
	public void onClick(View view) {
	}

	public void init() {
		GsonBuilder builder = new GsonBuilder();
		Gson gson =  builder.create();
		// A missing preference gives null, and Gson returns null for null input. That takes the
		// else branch.
		ArrayList<LandmarkType>  landmarkTypeList = gson.fromJson(prefs.getString("LandmarksType", null), new TypeToken<ArrayList<LandmarkType>>() {}.getType());
		if(landmarkTypeList != null){
			mAdapter = new MultiSelectionAdapter<LandmarkType>(this, landmarkTypeList);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}else{
			// Forces a server fetch on the next onResume.
			allCallTime = -1;
		}		
		// Reset stale time to calculate if server call is needed or not.
		LocateNearbyStaleHelper.resetServerCallTime();
		
		// Sync the key location checkbox with the list selection.
		if(checkAllSelected())
		{
			keylocationChcekBox.setChecked(true);
		}
		else if(checkAllUnSelected())
		{
			keylocationChcekBox.setChecked(false);
		}
	}
 	
	/** 
	 * Perform a check to see if all items are selected or not
	 * */
	private boolean checkAllSelected() {
		ToggleButton landmarkTypeToggle;
	     ListAdapter listAdapter = mListView.getAdapter() ;
	     if (listAdapter != null) {

	        // Iterate all listView items
	        for (int index = 0; index < listAdapter.getCount(); index++) {
	            final View itemView = listAdapter.getView(index, null, null);
	            if (itemView != null) {

	            	landmarkTypeToggle = (ToggleButton) itemView.findViewById(R.id.landmarkTypeToggle);
	               // If item is not checked then return false
	               if (!landmarkTypeToggle.isChecked())
	                  return false;
	            }
	         }

	      }

	     return true;
	  }
	 
	/** 
	 * Perform a check to see if all items are Unselected or not
	 * */
	private boolean checkAllUnSelected() {
		ToggleButton landmarkTypeToggle;
		// Get the listView container's adapter
	     ListAdapter listAdapter = mListView.getAdapter();

	        // Iterate all listView items
	        for (int index = 0; index < listAdapter.getCount(); index++) {
	            final View itemView = listAdapter.getView(index, null, null);
	            if (itemView != null) {

	            	landmarkTypeToggle = (ToggleButton) itemView.findViewById(R.id.landmarkTypeToggle);
	               // If item is checked then return false
	               if (landmarkTypeToggle.isChecked())
	                  return false;
	            }
	         }

	      

	     return true;
	  }
		 
	
	/**Show the progressbar for server call.
	 * */
	public void showProgress(final boolean show) {
		if (mProgressFormView!=null) {
				if(show) {
					mProgressFormView.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the view's layout space.
					mProgressFormView.setVisibility(View.INVISIBLE);
				}
		}
	}
	
	

	@Override
	public void onBackPressed()
	{
		Log.d("LandmarkTypeChooseActivity","onBackPressed Called");
		// Back clears the static MultiSelectionAdapter.mList. Done (finish) leaves it set.
		MultiSelectionAdapter.mList=null;
		super.onBackPressed();
	}
	
	/**
	 * Handle the done and home menu items.
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id) {
		case R.id.action_landmark_type_done:
			this.finish();
			break;
		case android.R.id.home:
			// Home behaves the same as the back button and clears mList first.
			MultiSelectionAdapter.mList=null;
			super.onBackPressed();
		}

		// Every item is reported as handled, including unknown ones.
		return true;
	}
	
	
}
