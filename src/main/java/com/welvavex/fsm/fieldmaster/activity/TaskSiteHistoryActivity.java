/*
 * Shows a paged history of tasks at the site of the task passed in the extras. onCreate asks
 * DelegateTaskAPI for the first page, starting at 1 with 20 rows, and attaches an endless-scroll
 * listener. Results arrive as a broadcast on RETURN_ACTION, handled by a receiver that is
 * registered only between onStart and onStop. The receiver reads the page JSON from obscured
 * preferences, appends it to existingSiteHistoryList and rebuilds the adapter. The scroll listener
 * asks for more pages while the server reports remaining rows and the footer is present. Tapping a
 * row shows it in SiteTaskInfoFragment and hides the list, and Back or Up closes that detail
 * before leaving the screen.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.SiteListArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.SiteTaskInfoFragment;
import com.welvavex.fsm.fieldmaster.listener.EndlessScrollListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHistoryDetails;

import java.util.ArrayList;
import java.util.List;

public class TaskSiteHistoryActivity extends AppCompatActivity {

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Action tying this screen's requests to its receiver through mFilter.
	 */
	private static final String RETURN_ACTION = "com.welvavex.sitehistory.ActionResult";
	View mProgressFormView;
	Toolbar toolBar;
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	SiteListArrayAdapter arrayAdapter;
	LinearLayout siteTaskInfoContainer = null;
	SiteTaskInfoFragment siteTaskInfoFragment;
	ListView taskListView = null;
	LinearLayout siteTaskListContainer = null;
	/**
	 * Rows the last response reported as still to come. It stays 0 until the first page arrives,
	 * which stops onLoadMore from requesting.
	 */
	int maxRowsFromServer = 0;
	/**
	 * Page size sent with each request; it is lowered when fewer rows remain.
	 */
	int requestedMaxRows = 20;
	/**
	 * Start position sent with the next request. It is 1 at first, then set from the list's row
	 * count in onLoadMore.
	 */
	int startRange = 1;

	/**
	 * Set true when a request is sent or left pending, and false when a page arrives.
	 */
	boolean loadingMore = false;
	/**
	 * All pages received so far; this list is also shared as SiteTaskInfoFragment.currentTaskList.
	 */
	List<Task> existingSiteHistoryList = new ArrayList<Task>();
	/**
	 * Size of the last page; the title's total is the remaining rows plus this count.
	 */
	int currentServerReturnItems = 0;
	View footerView;
	/**
	 * Receives the site history results loaded by the task service.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.printLog(this, "RESULT_ACTION_EXTRA,"
					+ intent.getExtras().get("RESULT_ACTION_EXTRA"));
			Log.printLog(this, "EXCEPTION_RESULT_EXTRA,"
					+ intent.getExtras().get("EXCEPTION_RESULT_EXTRA"));

			Log.printLog(this,
					"METHOD_EXTRA," + intent.getExtras().get("METHOD_EXTRA"));

			if (intent.getExtras().getInt("METHOD_EXTRA") == DelegateTaskAPI.BackgroundMethods.GET_TASK_HISTORY) {
				boolean result = false;
				// A missing extra counts as failure and leads to the alert branch.
				if (intent.getExtras().get("TASK_SITE_HISTORY") != null) {
					result = (Boolean) intent.getExtras().get("TASK_SITE_HISTORY");
				}
				if (result) {
					TaskHistoryDetails taskHistoryDetails = null;
					SharedPreferences sharedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("sitehistory", MODE_PRIVATE));
					String readStr = sharedPrefs.getString("sitehistory", null);
					Gson gson = new Gson();
					taskHistoryDetails = new Gson().fromJson(readStr, TaskHistoryDetails.class);
					existingSiteHistoryList.addAll(taskHistoryDetails.getTaskHistoryList());
					// A new adapter is built for each page. The setSelection below restores the
					// scroll position.
					arrayAdapter = new SiteListArrayAdapter(context, existingSiteHistoryList, false);
					SiteTaskInfoFragment.currentTaskList = existingSiteHistoryList;
					loadingMore = false;
					// maxRows counts the rows still to come after this page, so the footer is removed
					// only when none remain. Otherwise it is kept, or re-added if missing.
					if(taskHistoryDetails.getMaxRows() <= 0){
						taskListView.removeFooterView(footerView);
					}else{
						if (taskListView.getFooterViewsCount() <= 0) 
						{
							taskListView.addFooterView(footerView);
						}
					}
					if(taskHistoryDetails.getMaxRows() == 0){
						taskListView.removeFooterView(footerView);
					}
					
					taskListView.setAdapter(arrayAdapter);
					arrayAdapter.notifyDataSetChanged();
					// Once past the first page, the list scrolls to the last row of the previous
					// page. For example, 20 old rows plus 20 new rows selects index 19.
					if(existingSiteHistoryList.size() > 20){
						taskListView.setSelection((existingSiteHistoryList.size()-taskHistoryDetails.getTaskHistoryList().size())-1);
					}
					maxRowsFromServer = taskHistoryDetails.getMaxRows();
					currentServerReturnItems = taskHistoryDetails.getTaskHistoryList().size();
					// Here startRange still holds the start of the last request. For example, with
					// maxRows 30 and startRange 21, 9 rows are available, so requestedMaxRows
					// drops from 20 to 9. With maxRows 45, 24 are available and the page size
					// stays 20.
					if(maxRowsFromServer > startRange){
						int available = maxRowsFromServer - startRange;
						if(available <= requestedMaxRows){
							requestedMaxRows = available;
						}
					}
					String siteHistoryString = getString(R.string.site_history);
					// Example: 40 rows loaded, 25 reported remaining and a last page of 20 give
					// "(40 of 45)".
					setTitle(siteHistoryString+" ("+existingSiteHistoryList.size() + " " + getString(R.string.of) + " "+(maxRowsFromServer+currentServerReturnItems)+")");
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.WelvavexDialog));
					// If rows are already shown, this is a load error. With no rows it means no
					// history, and OK then closes the screen.
					if (existingSiteHistoryList != null && existingSiteHistoryList.size() > 0) {
						builder.setMessage(getText(R.string.error_while_loading_fromserver).toString()).setTitle(getString(R.string.alert));
					} else {
						builder.setMessage(getText(R.string.nohistory).toString()).setTitle(getString(R.string.alert));
					}
					builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (existingSiteHistoryList != null && existingSiteHistoryList.size() == 0) {
								finish();
							}
						}
					});
					builder.create().show();
				}
				// The progress view is hidden after both outcomes.
				showProgress(false);
			}	
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);					
			setContentView(R.layout.activity_sitehistory);
			toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
			setSupportActionBar(toolBar);
			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeAsUpIndicator(R.drawable.back);
			actionBar.setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.site_history);
			Task task = null;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				task  = extras.getParcelable("task");
			}
			// The request is sent here, but its result is handled only once onStart has registered
			// the receiver.
			DelegateTaskAPI.getInstance(RETURN_ACTION).getTaskHistory(task, startRange, requestedMaxRows);
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			taskListView = (ListView) findViewById(R.id.siteHistoryTasklist);
			mProgressFormView = findViewById(R.id.taskhistorystatus);
			showProgress(true);		

			siteTaskInfoContainer = (LinearLayout) findViewById(R.id.site_history_task_info_fragment_container);
			siteTaskListContainer = (LinearLayout) findViewById(R.id.site_history_task_list_fragment_container);
			siteTaskInfoFragment = (SiteTaskInfoFragment) getSupportFragmentManager().findFragmentById(R.id.task_info_fragment);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			footerView = layoutInflater.inflate(R.layout.loading_view_footer,null,false);
			// The footer is added up front so the first onLoadMore call sees it and waits for the
			// first response.
			taskListView.addFooterView(footerView);

			final Task parentTaskforcustomerref = task;
			
			taskListView.setOnScrollListener(new EndlessScrollListener() {				
				@Override
				public boolean onLoadMore(int page, int totalItemsCount) {
					// With rows remaining and the footer present, startRange becomes getCount()
					// minus the footer. For example, 20 rows plus the footer gives 21 - 1 = 20,
					// and the next page is requested. Otherwise, once anything has loaded the
					// footer is removed. Before the first response (total 0), the call returns
					// true while the footer is still there.
					int total = 0;
					total = maxRowsFromServer+ currentServerReturnItems;
					if (maxRowsFromServer > 0 && taskListView.getFooterViewsCount()>0) 
					{
						startRange = (taskListView.getCount()-1);

						DelegateTaskAPI.getInstance(RETURN_ACTION).getTaskHistory(parentTaskforcustomerref, startRange, requestedMaxRows);
						loadingMore = true;
						return true;
					} else {	
						if(total > 0){
							System.out.println("removing footerview ----------------- " +footerView.getVisibility());
							taskListView.removeFooterView(footerView);
						}else {
							if (taskListView.getFooterViewsCount() > 0 ) 
							{
								loadingMore = true;
								return true;
							}
						}
					}	
					return false;
				}
			});
			taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {					
					// The footer row yields no Task here and is ignored.
					Task taskDetail = (Task) taskListView.getItemAtPosition(position);
					if(taskDetail != null){
						System.out.println("taskDetailContainer - "+  siteTaskInfoContainer);
						siteTaskInfoContainer.setVisibility(View.VISIBLE);
						// The static position is shared with SiteTaskInfoFragment.
						SiteTaskInfoFragment.position = position;
						siteTaskInfoFragment.setDetails(taskDetail);
						siteTaskInfoFragment.getView().setVisibility(View.VISIBLE);
						String siteHistoryString = getString(R.string.site_history);
						// The title shows the reference of the task passed in the extras, but only
						// when the tapped row has a reference.
						if(taskDetail.getCustomerReference() != null){
							setTitle(siteHistoryString+" ("+parentTaskforcustomerref.getCustomerReference()+")");
						}
						siteTaskListContainer.setVisibility(View.GONE);
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}

	}


	@Override
	public void onBackPressed() {
		// Back first closes an open detail and restores the "(n of total)" title; only otherwise
		// does it leave the screen.
		if(!closeTaskDetail()){
			super.onBackPressed();
		}else{
			setTitle(getString(R.string.site_history)+" ("+existingSiteHistoryList.size() + " " + getString(R.string.of) + " "+(maxRowsFromServer+currentServerReturnItems)+")");
		}
	}

	/**
	 * Returns true after hiding a visible detail panel. Otherwise it resets
	 * MapInfoFragment.selectedId to -1 and returns false.
	 */
	public boolean closeTaskDetail() {
		if (siteTaskInfoContainer != null && siteTaskInfoContainer.getVisibility() != View.GONE) {
			siteTaskInfoContainer.setVisibility(View.GONE);
			siteTaskListContainer.setVisibility(View.VISIBLE);
			return true;
		}
		MapInfoFragment.selectedId = -1;
		return false;
	}

	public void showProgress(final boolean show) {
		if (mProgressFormView != null) {
			if (show) {
				mProgressFormView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the view's layout space, whereas GONE would not.
				mProgressFormView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
		registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onStart, so broadcasts that arrive while the screen is stopped are not
		// handled.
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// GPS tracking starts on resume and is scheduled to stop in onPause.
		GPSTracker.getInstance().startTracking();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GPSTracker.getInstance().scheduleStopGPSTracking();
	}
}
