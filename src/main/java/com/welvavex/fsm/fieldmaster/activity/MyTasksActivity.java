/*
 * Runs the technician's task screen: it picks a list or map layout from the stored toggle and the
 * orientation, and hands drawing and loading to a MyTasksViewHandler. Server results come back
 * through broadcast receivers registered in onStart and removed in onStop, and the method-id
 * switch in mBroadcastReceiver starts follow-up downloads after a task list load. Task
 * progressions returned from other screens pass through onActivityResult to progressTask or
 * sendTaskProgressionWithOutReturnAction, and each of these records a timesheet event before
 * sending the progression. Much of the screen state lives in obscured shared preferences and in
 * static fields such as toggle, selectedSortBy and the afterClose/afterClone flags, so it survives
 * the finish-and-restart used to switch between list and map.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.android.indus.locus.FieldLocate;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.asynchtask.AllTasksAsyncTask;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskListFragment;
import com.welvavex.fsm.fieldmaster.listener.TasksTabsListener;
import com.welvavex.fsm.fieldmaster.servercall.VollyServerCallHelper;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.auth.CustomConfig;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.TaskContentProviderHelper;
import com.welvavex.fsm.fieldmaster.service.task.to.MetaInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;
import com.welvavex.fsm.fieldmaster.service.volly.VolleyCallback;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.to.TemplateDataInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTasksActivity extends AppCompatActivity implements MenuItem.OnMenuItemClickListener {
	
	/**
	 * Set in onCreate to either the landscape (map) handler or the portrait (list) handler,
	 * depending on toggle and orientation; every UI action in this class goes through it, so it
	 * must not be null after onCreate.
	 */
	public MyTasksViewHandler myTasksViewHandler;
    private taskProgressionStatusBrodcastReceiver taskProgressionStatusreceiver;
    private TaskhoursUnSyncStatusBrodcastReceiver taskhoursUnSyncStatusBrodcastReceiver;
    /**
     * Held statically, so the value is shared by every instance of this activity.
     */
    static MenuItem toggleMenu;
    public SharedPreferences prefs = null;
    public static Map<String, ArrayList<Task>> dateWiseTaskMap;
    public static ArrayList<String> finalTaskDateList;
    public static int selectedPositionForCurrentTask;
    /**
     * Both flags are cleared in onCreate and consumed in onResume: afterClose forces the list back
     * to its top level, and afterClone forces a refresh when online. Each is reset to false once
     * handled.
     */
    public static boolean afterClone, afterClose;
    private taskProgressionTimeSheetBrodcastReceiver taskProgressionTimeSheetBrodcastReceiver;
    private static final String RETURN_ACTION = "com.welvavex.task.ActionResult";
    public static final String RETURN_ACTION_FORMS = "com.welvavex.formlistactivity.ActionResult";
    /**
     * Menu item ids matched in onOptionsItemSelected; SEARCH has no case there, so it falls
     * through to the superclass.
     */
    static final int REFRESH = 1;
    static final int SEARCH = 2;
    static final int SORTBY = 3;
    static final int NEWTASK = 4;
    /**
     * Index into the sort dialog entries (0 default, 1 distance, 2 importance); it is static, so
     * the last choice carries over to new instances of the screen.
     */
    static int selectedSortBy;
    /**
     * Either "list" or "map" once onCreate has run, or empty when nothing was ever stored; it is
     * read from preferences in initialize and compared in onOptionsItemSelected and onBackPressed.
     */
    static String toggle;
    static boolean isToggleClicked;
    static boolean isListShown;
    AlertDialog regionDialog = null;
    /**
     * Both filters route to the same mBroadcastReceiver: RETURN_ACTION carries task and timesheet
     * delegate results, and RETURN_ACTION_FORMS carries form upload results.
     */
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
    private final IntentFilter mFilter_forms = new IntentFilter(RETURN_ACTION_FORMS);
    /**
     * Stays -1 until onCreate reads the real orientation; the back and home handling compares it
     * against the landscape and portrait constants.
     */
    int orientation = -1;
    // Object for GPSTracker
 	GPSTracker gpsTracker;
 	
 	 /**
 	  * Task loaded in onActivityResult for the form result; the SEND_FORM_DATA branch of
 	  * mBroadcastReceiver uses its id to attach the uploaded form, and skips this when it is null.
 	  */
 	 Task currentTask;
 	 AllTasksAsyncTask allTasksAsync;
 	 
 	    /**
 	     * Encrypted view of the default preferences, built when the activity is constructed; it
 	     * holds the customer-configuration stale time read by callWhetherIsNightShiftEmployee.
 	     */
 	    SharedPreferences preference = new ObscuredSharedPreferences(
 				ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
 	 
 		/**
 		 * Computed once in onCreate from stored preferences and exposed through isNightShiftEmp().
 		 */
 		boolean isNightShiftEmp = false;
		/**
		 * Static, so it stays true for the rest of the process once onCreate sets it.
		 */
		private static boolean isToastShownInThisLaunch = false;

	// Receives results of task and form service calls
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.printLog(this, "mytasksactivity - intent.getExtras() - " + intent.getExtras());
			// The sender's METHOD_EXTRA selects the branch below; an EXCEPTION_RESULT_EXTRA value
			// marks a failed call and is logged before the switch.
			int methodId = intent.getExtras().getInt("METHOD_EXTRA");
			String exceptionResult = (String) intent.getExtras().get("EXCEPTION_RESULT_EXTRA");
			if (exceptionResult != null) {
				Log.printLog(Log.LOG_TYPE_ERROR, "MyTaskActivity.class", exceptionResult);
			}
			System.out.println("mytasksactivity - methodId - " + methodId);
			switch (methodId) {
				// On method id 1 the list is redrawn from local data and the stale timer is reset,
				// even when the call failed. Only on success does it go on to download templates,
				// parts and forms that depend on the new task list, each gated by the user's
				// capabilities.
				case 1:
					TaskStaleHelper.setAllServerCallTime();
					myTasksViewHandler.loadTasks(null);
					if (exceptionResult != null) {
						ExceptionUtil.showErrorAlert(MyTasksActivity.this, getString(R.string.taskService_notavailable));
						return;
					}
					callTemplateService();
					if (TechAuthorizationUtil.hasCapability("myTasksEnterPartsAccess")) {
						DelegatePartsCatalogAPI.getInstance().downloadPartcatalogAndStoreInDB(getApplicationContext());
						DelegateTaskAPI.getInstance().getPartsForTasksService(getApplicationContext());
					}
					if (TechAuthorizationUtil.hasCapability("myTasksAttachFormsAccess")) {
						DelegateTaskAPI.getInstance().getMasterFormsService(getApplicationContext());
					}
					// Starts an event sync only when none is already running, so repeated
					// broadcasts do not start overlapping syncs.
					if (ServiceUtils.isTaskSyncRunning == false && ServiceHelper.isInternetConnectionAvailable()) {
						DelegateTaskAPI.getInstance().syncTaskEvents(-1, 0);
					}
					break;
				case DelegateTaskAPI.BackgroundMethods.SEND_TASK_PROGRESSION:
					Log.printLog(this, "progress task successful");
					break;
				case DelegateTemplateAPI.BackgroundMethods.SEND_FORM_DATA:
					// The form id arrives only after sendFormDataToServer, which onActivityResult
					// calls with the RETURN_ACTION_FORMS delegate. The id is linked to currentTask
					// on the server.
					String formId = (String) intent.getExtras().get("FORMID_RESULT");
					if (formId != null) {
						DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI.getInstance();
						List<String> formIds = new ArrayList<String>();
						formIds.add(formId);
						if (currentTask != null) {
							delegateTaskAPI.sendFormIDSToServer(currentTask.getTaskId(), formIds);
						}
					}
					break;
				default:
					Log.printLog(this, "invalid method Id - methodId - " + methodId);
					break;
			}
		}
	};
 	     
	@Override
	protected void onStart() {
		super.onStart();
    	// Registering the same receiver object under two filters makes it receive both actions;
    	// the single unregisterReceiver in onStop removes it for both.
    	registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
    	registerReceiver(mBroadcastReceiver, mFilter_forms, Context.RECEIVER_NOT_EXPORTED);
    	registerTaskProgressionStatusReceiver();
    	// onCreate already registers this receiver, so the null check skips a second registration
    	// on the first start. After onStop unregisters it and sets it to null, the next onStart
    	// registers a fresh one.
    	if (taskhoursUnSyncStatusBrodcastReceiver == null) {
    		IntentFilter taskHoursUnSyncStatusFilter = new IntentFilter("com.welvavex.task.taskhoursunsync");
    		taskHoursUnSyncStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		taskhoursUnSyncStatusBrodcastReceiver = new TaskhoursUnSyncStatusBrodcastReceiver();
    		registerReceiver(taskhoursUnSyncStatusBrodcastReceiver, taskHoursUnSyncStatusFilter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	// Uses a local reference to the shared tracker instance; the gpsTracker field is assigned
    	// separately in onCreate. Tracking restarts here and in onResume and is scheduled to stop
    	// in onPause.
    	GPSTracker gpsTracker = GPSTracker.getInstance();
        gpsTracker.startTracking();		
        
	}
	
	private void callWhetherIsNightShiftEmployee(){
		// Fetch the customer configuration again if it was never fetched or is older than 8 minutes
		long customerConfigStaleTime = preference.getLong(MainMenuActivity.customerConfigStaleTimePreference,0);
		// 1000*60*8 is 480,000 ms. For example, a stamp from 479,000 ms ago skips the fetch, while
		// one from 480,000 ms ago or a missing stamp (0) triggers it.
		if(customerConfigStaleTime == 0 || System.currentTimeMillis() - customerConfigStaleTime >= (1000*60*8)){
			System.out.println("**MyTaskActivity gettting customer configuration");
			// The request is asynchronous; its callbacks write the configuration and the
			// workingOverMidnight flag into preferences later.
			callCustomerConfigAndKnowISEmpMidnight();
			{
				// short delay
				try {
					// Blocks the calling thread for one second after the request is queued.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}	
	}
	
	/**
	 * Chains two requests: when the customer configuration arrives it is stored, and only then are
	 * today's working hours requested. The boolean returned is whatever getCustomerConfiguration
	 * returns for queuing the first call. Failures in either request leave the stored values
	 * unchanged.
	 */
	private boolean callCustomerConfigAndKnowISEmpMidnight() {
		VollyServerCallHelper vollyServerCallHelper = new VollyServerCallHelper();
		return vollyServerCallHelper.getCustomerConfiguration(new VolleyCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				getCustomerConfigurationResult(result);
				
				// Today's date uses the device's default time zone, in the yyyy-MM-dd form passed
				// to the working-hours call.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				new VollyServerCallHelper().getWorkingHoursForADay(format.format(new Date()), new VolleyCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						try {
							SharedPreferences preference = new ObscuredSharedPreferences(
						    			ApplicationContextProvider.getContext(),PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
				    		// Only the first element of the result array is read, and its
				    		// workingOverMidnight value is stored under the same key that onCreate
				    		// reads.
				    		JSONObject jsonObject = result.getJSONArray("result").getJSONObject(0);
				    		boolean workingOverMidnight = (Boolean)jsonObject.get("workingOverMidnight");
				    		SharedPreferences.Editor editor = preference.edit();
				    		editor.putBoolean("workingOverMidnight", workingOverMidnight);
				    		editor.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onError(VolleyError error, String serviceName) {
						
					}
				});
				
				
			}

			@Override
			public void onError(VolleyError error, String serviceName) {
				
			}
		});
	}
	
	/**
	 * Copies selected keys from the server's result object into preferences.
	 * TASK_REJECTION_ENABLED and ALLOW_HISTORICAL_WORK_START are read with getString, so if either
	 * is missing a JSONException ends the method before anything is written. The other keys are
	 * copied only when present.
	 */
	private void getCustomerConfigurationResult(JSONObject result) {
		 
		  CustomConfig customConfig = new CustomConfig();
	  	  
	  	  try {
	  		  
	  		  JSONObject jsonObject  = result.getJSONObject("result");
				    		  
				  customConfig.setTaskRejectionEnabled(jsonObject.getString("TASK_REJECTION_ENABLED"));
				  customConfig.setAllowHistoricalWorkStart(jsonObject.getString("ALLOW_HISTORICAL_WORK_START"));
				  if(jsonObject.has("WM_SIGNATURE_MANDATORY_ON_COMPLETE"))
						  customConfig.setSignatureMandatoryOnComplete(jsonObject.getString("WM_SIGNATURE_MANDATORY_ON_COMPLETE"));
				  if(jsonObject.has("WM_MIN_NB_PHOTOS_ON_CLOSURE"))
					  customConfig.setMinPhotosOnTaskClosure(jsonObject.getString("WM_MIN_NB_PHOTOS_ON_CLOSURE"));
				  if(jsonObject.has("WM_FORCE_ACCEPT_OUTSTANDING_TASK"))
					  customConfig.setWmforAcceptOutstandingTask(jsonObject.getString("WM_FORCE_ACCEPT_OUTSTANDING_TASK"));
				  if(jsonObject.has("RECORD_LOCAL_TIME_FOR_TASK_HOURS"))
                      customConfig.setRecordLocaltimeForTaskHours(jsonObject.getString("RECORD_LOCAL_TIME_FOR_TASK_HOURS"));
		       	  if(jsonObject.has("RECORD_LOCAL_TIME_FOR_TIMESHEET"))
		       		 customConfig.setRecordLocaltimeForTimesheet(jsonObject.getString("RECORD_LOCAL_TIME_FOR_TIMESHEET"));
		       	  if(jsonObject.has("ALLOW_MULTI_DAY_TASK_HOURS"))
		       		  customConfig.setAllowMultidayTaskHours(jsonObject.getString("ALLOW_MULTI_DAY_TASK_HOURS"));
		       	  if(jsonObject.has("SUPPORT_FOR_WORKING_OVER_MIDNIGHT"))
			       		  customConfig.setSupportForWorkingOverMidnight(jsonObject.getString("SUPPORT_FOR_WORKING_OVER_MIDNIGHT"));
				  
		     SharedPreferences preference = new ObscuredSharedPreferences(
						ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		     SharedPreferences.Editor editor = preference.edit();
			 // Only ever writes true; a later "false" from the server does not clear a previously
			 // stored true value.
			 if(customConfig.getAllowHistoricalWorkStart() != null && customConfig.getAllowHistoricalWorkStart().equalsIgnoreCase("true")) {
			    editor.putBoolean("isAllowHistoricalWorkStart", true);
				editor.commit();
			
			}
			 
			 // Rejection is disabled only for an explicit "N" (in any case); a null or any other
			 // value stores "Y".
			 if(customConfig.getTaskRejectionEnabled() != null && customConfig.getTaskRejectionEnabled().equalsIgnoreCase("N")){
				 editor.putString("taskRejectEnabled", "N");
				 editor.commit();
			}
			 else{
				 editor.putString("taskRejectEnabled", "Y");
				 editor.commit();
			}
			 
			 // Like the local-time flags below, this is stored only when the value is "Y"; any
			 // other value leaves the earlier stored value in place.
			 if(customConfig.getSignatureMandatoryOnComplete() != null && customConfig.getSignatureMandatoryOnComplete().equalsIgnoreCase("Y")){
				 
				 editor.putString("taskSignatureMandatory", "Y");
				 editor.commit();
			 }
			 if(customConfig.getRecordLocaltimeForTaskHours() !=null && customConfig.getRecordLocaltimeForTaskHours().equalsIgnoreCase("Y")){
                    editor.putString("localtimeForTaskHour", "Y");
                    editor.commit();
	              }
		           if(customConfig.getRecordLocaltimeForTimesheet() !=null && customConfig.getRecordLocaltimeForTimesheet().equalsIgnoreCase("Y")){
		               editor.putString("localtimeForTimesheet", "Y");
                       editor.commit();
	                 }
			// These settings are stored as the raw server strings whenever the key was present,
			// with no validation.
			if(customConfig.getMinPhotosOnTaskClosure() != null){
				editor.putString("taskMinPhotosOnClosure", customConfig.getMinPhotosOnTaskClosure());
				editor.commit();
			}
			
			if(customConfig.getWmforAcceptOutstandingTask() != null){
				editor.putString("wm_forceaccept_outstanding_task", customConfig.getWmforAcceptOutstandingTask());
				editor.commit();
			}
			if(customConfig.getAllowMultidayTaskHours() !=null){
				editor.putString("allow_multiday_taskhours", customConfig.getAllowMultidayTaskHours());
				editor.commit();
			}
			if(customConfig.getSupportForWorkingOverMidnight() !=null){
			   editor.putString("support_for_working_over_midnight", customConfig.getSupportForWorkingOverMidnight());
			   editor.commit();
			}	 
		
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
   }
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the current tab before the receivers go away, so onBackPressed and onResume can
		// restore it from "selectedTaskTab".
		saveTabSelectedState();
		
		try {
			// A single call removes both filters registered for this receiver in onStart; any
			// exception from unregistering is caught below so onStop still completes.
			if (mBroadcastReceiver != null)
				MyTasksActivity.this.unregisterReceiver(mBroadcastReceiver);
			if (taskProgressionStatusreceiver != null) {
				unregisterReceiver(taskProgressionStatusreceiver);
				// Cleared to null so the next onStart knows it must register again.
				taskProgressionStatusreceiver = null;
			}
			if(taskhoursUnSyncStatusBrodcastReceiver != null) {
				unregisterReceiver(taskhoursUnSyncStatusBrodcastReceiver);
				taskhoursUnSyncStatusBrodcastReceiver=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	// When Orientation change,it will call initialize again,so should get all shared preference data again and update UI
	
	public void initialize(){
		
		prefs = new ObscuredSharedPreferences(
    			ApplicationContextProvider.getContext(),  PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		 // The empty default means neither "list" nor "map", and onCreate treats that case
		 // differently in each orientation.
		 toggle = prefs.getString("toggle", "");
		 isToggleClicked = prefs.getBoolean("isToggleClicked", false);
		 			  
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the layout choice below, because that choice reads the static toggle
        // loaded here.
        initialize();
        afterClose = false;
        afterClone = false;
 		prefs = new ObscuredSharedPreferences(
    			ApplicationContextProvider.getContext(),  PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        
 		 // Runs before the night-shift check below, but the server reply arrives asynchronously,
 		 // so the check reads whatever values are already stored.
 		 callWhetherIsNightShiftEmployee();
 		 
  		 // True only when the customer supports working over midnight ("Y", any case) and the
  		 // working-hours call stored workingOverMidnight as true.
  		 if(prefs.getString("support_for_working_over_midnight", null)!= null && prefs.getString("support_for_working_over_midnight", null).equalsIgnoreCase("Y")
 				 && prefs.getBoolean("workingOverMidnight", false) ==true )
  			 isNightShiftEmp = true;
        
        orientation = getResources().getConfiguration().orientation;
        setTitle(R.string.mytasks);
        SharedPreferences.Editor editor = prefs.edit();
			
				// Without Google Play services the map cannot be used, so toggle is forced to
				// "list" and both orientation branches below choose the list layout.
				if (!TechAppContextProvider.isGooglePlayServicesAvailable()) {					
					isToggleClicked = true;
					toggle = "list";
					isToastShownInThisLaunch = true;					
				}
				
              // Landscape shows the map only for an explicit "map" and otherwise falls back to the
              // list. Portrait shows the list only for an explicit "list" and otherwise falls back
              // to the map. The chosen value is written back so preferences always hold "list" or
              // "map".
              if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
              	
                if(toggle.equals("map")){
                 	editor.putString("toggle", "map");
                 	editor.commit();
                	 myTasksViewHandler = new MyTasksLandscapeViewHandler(this);
                     setContentView(R.layout.activity_task_map);
                     isListShown = false;
                 }else{	
                	 
                  	 editor.putString("toggle", "list");
	                 editor.commit();
	                 myTasksViewHandler = new MyTasksPortraitViewHandler(this);
	                 setContentView(R.layout.activity_task_list);
	                 isListShown = true;
                 
                  }
               
              }else{
            	  
            	  if (!isToastShownInThisLaunch) {
            		  isToastShownInThisLaunch = true;
				  }
            	  
                  if(toggle.equals("list")){
                  	editor.putString("toggle", "list");
	                  editor.commit();
	                  myTasksViewHandler = new MyTasksPortraitViewHandler(this);
	                  setContentView(R.layout.activity_task_list);
	                  isListShown = true;
                  }else {
                  	editor.putString("toggle", "map");
	                  editor.commit();
	                  myTasksViewHandler = new MyTasksLandscapeViewHandler(this);
	                  setContentView(R.layout.activity_task_map);
	                  isListShown = false;
                  }
                 
            }
            // Create class object
            gpsTracker = GPSTracker.getInstance();
            
            // Order matters: the UI components must exist before the selected task is restored and
            // before the tabs are built on them.
            myTasksViewHandler.initializeUIComponents();
            myTasksViewHandler.initSelectedTask();
            myTasksViewHandler.setupTabs();
            
           // If eventdefinition is not exist in preference,then get eventdefinition from server
            SharedPreferences preference = new ObscuredSharedPreferences(
					ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
           SharedPreferences eventdefinitionPrefrence = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				ApplicationContextProvider.getContext().getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE));
            String eventDefinisionJsonString = eventdefinitionPrefrence.getString("eventDefinition", null);
            // Downloads the timesheet event definitions only when none are stored. This needs a
            // stored Employee JSON to supply the client and resource ids.
            if(eventDefinisionJsonString ==null || (eventDefinisionJsonString !=null && eventDefinisionJsonString.length() <= 0)){
            	Employee employee = new Gson().fromJson(preference.getString("Employee", ""), Employee.class);
       	 	 	 DelegateTimeSheetAPI.getInstance(RETURN_ACTION).syncTimeSheetDefinition(employee.getClientId(),employee.getResourceId());
       	 	 	  
            }
            
            //Defaulting toggle clicked as false
            SharedPreferences.Editor toggleEditor = prefs.edit();
            // Only the stored flag is reset here; the static isToggleClicked keeps the value read
            // in initialize for this instance.
            toggleEditor.putBoolean("isToggleClicked", false);
            toggleEditor.commit();
            
            //Register Task Hours UnSync Status Receiver
            IntentFilter taskHoursUnSyncStatusFilter = new IntentFilter("com.welvavex.task.taskhoursunsync");
            taskHoursUnSyncStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered here and again in onStart only while the field is null, so each start
            // cycle keeps a single live registration.
            taskhoursUnSyncStatusBrodcastReceiver = new TaskhoursUnSyncStatusBrodcastReceiver();
            this.registerReceiver(taskhoursUnSyncStatusBrodcastReceiver,taskHoursUnSyncStatusFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    
  
    
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences eventdefinitionPrefrence = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				ApplicationContextProvider.getContext().getSharedPreferences("eventDefinitions", Context.MODE_PRIVATE));
        
         // After a task close, or when the task data is stale and the device is online, the list
         // view is returned to its top level with the tab bar visible. The map selection is
         // cleared and the menu rebuilt.
         if (afterClose == true || (TaskStaleHelper.isAllServerCallNeeded() && ServiceHelper.isInternetConnectionAvailable())) {
                if (prefs.getString("toggle", "").equals("list")) {
                    myTasksViewHandler.closePortraitTaskDetail();
                    myTasksViewHandler.actionBar
                            .setTitle(R.string.mytasks);
                    myTasksViewHandler.tabLayout
                            .setVisibility(View.VISIBLE);
              }
                int current = prefs.getInt("selectedTaskTab", -1);
               
                MapInfoFragment.selectedId = -1;
              
                invalidateOptionsMenu();
                afterClose = false;
            }

            // Refreshes from the server after a clone when online, or when no task detail is open
            // and the data is stale and online. Checking the detail container first avoids closing
            // a detail the user is reading.
            if ((afterClone == true && ServiceHelper.isInternetConnectionAvailable())
                    || ((myTasksViewHandler.tasksDetailContainer == null || myTasksViewHandler.tasksDetailContainer
                    .getVisibility() == View.GONE) && TaskStaleHelper.isAllServerCallNeeded()
                    && ServiceHelper.isInternetConnectionAvailable())) {
                myTasksViewHandler.closePortraitTaskDetail();
                myTasksViewHandler.refreshTasks();
                afterClone = false;
            }
            if(ServiceUtils.isTaskSyncRunning == false && ServiceHelper.isInternetConnectionAvailable()){
        	    DelegateTaskAPI.getInstance().syncTaskEvents(-1,0);
            }
        	// Start tracking GPS
            GPSTracker gpsTracker = GPSTracker.getInstance();
            gpsTracker.startTracking();
       
    }
    
 	// Whether the employee works over midnight, as set in onCreate from the customer configuration
 	public boolean isNightShiftEmp() {
 		
 		return isNightShiftEmp;
 	}

    
	@Override
	public void onNewIntent(Intent intent) {
		// Only intents flagged as coming from a notification clear the stored notification list;
		// other new intents are ignored.
		boolean isNotificationFlag = intent.getBooleanExtra("isNotification",
				false);
		if (isNotificationFlag) {
			// clear the stored notification list
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("notificationList", null);
			editor.commit();

		}
	}
	

	/**
	 * Creates a new status receiver each time it is called; onStop unregisters it and sets it to
	 * null, so the registrations stay paired across start/stop cycles.
	 */
	private void registerTaskProgressionStatusReceiver() {
		// Register for background Service Broadcast Receiver
		IntentFilter taskProgressionStatusFilter = new IntentFilter(
				"com.welvavex.task.taskprogressionstatus");
		taskProgressionStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
		taskProgressionStatusreceiver = new taskProgressionStatusBrodcastReceiver();
		
		registerReceiver(taskProgressionStatusreceiver, taskProgressionStatusFilter, Context.RECEIVER_NOT_EXPORTED);
		
		IntentFilter taskProgressionToTimeSheetFilter = new IntentFilter(
				"com.welvavex.task.taskprogressionstimesheet");
		taskProgressionToTimeSheetFilter.addCategory(Intent.CATEGORY_DEFAULT);
		}
	
	 @Override
	    protected void onPause() {
	        super.onPause();
	        // Stops the handler's background loads so they do not update a paused screen; GPS is
	        // scheduled to stop rather than stopped at once, and onResume starts it again.
	        myTasksViewHandler.cancelAllTasks();
	        GPSTracker gpsTracker = GPSTracker.getInstance();
            gpsTracker.scheduleStopGPSTracking();
	        
	    }

				@Override
				public boolean onOptionsItemSelected(MenuItem item) {
				
					switch (item.getItemId()) {
						case REFRESH:
							// Without a connection an error alert is shown and no refresh starts.
							if(ServiceHelper.isInternetConnectionAvailable()){
			        			myTasksViewHandler.refreshTasks();
			        			break;
		        			}else
		        			{
		        				ExceptionUtil.showErrorAlert(this, "NO_NETWORK_CONNECTION");
		        			}
							break;
							
						case SORTBY:
							sortByBuilder();
							
							break;
						case NEWTASK:
							if (ServiceHelper.isInternetConnectionAvailable()) {
								Intent intent = new Intent(MyTasksActivity.this, CloneTaskActivity.class);
								startActivity(intent);
							} else {
								ExceptionUtil.showErrorAlert(MyTasksActivity.this, getString(R.string.nodataforcratetask));
							}
							break;

						// Respond to the action bar's Up/Home button
					case android.R.id.home:
						// In map mode the handler is always the landscape one (onCreate pairs
						// them), so the cast holds. The marker is cleared and the superclass back
						// is used, skipping this class's tab handling; in list mode this class's
						// onBackPressed closes the detail instead.
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							if (toggle.equals("map")) {
								((MyTasksLandscapeViewHandler) myTasksViewHandler).clearMarkerSelection();
								super.onBackPressed();
							} else {
								onBackPressed();
							}
						} else {
							if (toggle.equals("list")) {
								onBackPressed();
							} else {
								((MyTasksLandscapeViewHandler) myTasksViewHandler).clearMarkerSelection();
								super.onBackPressed();
							}
						}

						break;
					default:
						return super.onOptionsItemSelected(item);
					}
					return true;
				}

				
	    /**
	     * Uses a non-cancelable dialog: tapping an entry only records its index in selectedSortBy,
	     * and the list is reloaded only when OK is pressed, so the order the handler loads with
	     * follows the last tapped entry.
	     */
	    private void sortByBuilder() {
	    	
	    	CharSequence[] entries = { getText(R.string.sortby_default),getText(R.string.sortby_distance),getText(R.string.sortby_importance) };
	        
	        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.WelvavexDialog));
	        b.setTitle(getText(R.string.sortby));
	        b.setCancelable(false);
	        b.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	myTasksViewHandler.loadTasks(null);
	           	}

	        });
	        
	        b.setSingleChoiceItems(entries, selectedSortBy, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	selectedSortBy = which;
	            }
	            
	        });
	       
	        regionDialog = b.create();
	        regionDialog.show();

	    }


	    /** Broad cast receiver to receive task progression status from back ground service
	     * to refresh task list view.
	     * 
	     */
	    public class taskProgressionStatusBrodcastReceiver extends BroadcastReceiver {

	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	
	        	Log.printLog(this, "TaskProgressioinStatusActivity broadcastreceiver - intent.getExtras() - "+intent.getExtras());
	        	// The list reloads only when there is no list container or it is visible, so a
	        	// progression broadcast does not redraw a hidden list.
	        	long taskId = intent.getLongExtra("taskId",-1);
            	
            	//Refresh Task List
                	if (myTasksViewHandler.tasksListContainer == null || myTasksViewHandler.tasksListContainer.getVisibility() == View.VISIBLE) {
                    	myTasksViewHandler.loadTasks(null);
                 	  }
	        }
	    }
	    
	    /* Receiver that shows the unassigned tasks of unsynced task hours, or the unassigned templates */
		public class TaskhoursUnSyncStatusBrodcastReceiver extends BroadcastReceiver {

	        @SuppressWarnings("unchecked")
			@Override
	        public void onReceive(Context context, Intent intent) {
	        	
	        	Log.printLog(this, "myTaskActivity TaskhoursUnSyncStatusBrodcastReceiver - intent.getExtras() - "+intent.getExtras());
	        	// Both maps map an id to a name; either may be absent from the intent and so be
	        	// null.
	        	Map<String,String> idVsTask = (HashMap<String, String>) intent.getSerializableExtra("taskhours");
	        	Map<String,String> idVsTemplate = (HashMap<String, String>) intent.getSerializableExtra("templates");
	        	String message = getString(R.string.unassingedtask_for_taskhour_message)+"\n";
	        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(MyTasksActivity.this,R.style.WelvavexDialog));
	        	 // Task entries take precedence: templates are listed only when no task entries
	        	 // were sent. Each entry is the id and the name on separate lines, with no
	        	 // trailing newline; for example {"101":"Pump check"} yields the message, a blank
	        	 // line, then "101" and "Pump check".
	        	 if(idVsTask != null && idVsTask.size()>0){
	        	   StringBuilder taskInfo = new StringBuilder();
	        		for(Iterator<Map.Entry<String, String>> iterator = idVsTask.entrySet().iterator(); iterator.hasNext();){
	        			
	        			Map.Entry<String, String> idVsTaskName = iterator.next();
	        			taskInfo.append(idVsTaskName.getKey()+"\n"+idVsTaskName.getValue()+(iterator.hasNext()?"\n":""));
	        		}
	        		alertDialogBuilder.setCancelable(false);
	        		alertDialogBuilder.setMessage(message+"\n"+taskInfo.toString()).setTitle(getString(R.string.alert));
	        	 }else if(idVsTemplate != null && idVsTemplate.size()>0){
	        		 
	        		 StringBuilder templateInfo = new StringBuilder();
	        		 String templatesName = getString(R.string.unassingedtask_for_templates_message)+"\n";
	        		 
	 	        	for(Iterator<Map.Entry<String, String>> iterator = idVsTemplate.entrySet().iterator(); iterator.hasNext();){
	 	        			
	 	        			Map.Entry<String, String> idVsTemplateName = iterator.next();
	 	        			// Template entries go on one line each as "id : name"; the hasNext
	 	        			// check keeps a newline off the last entry.
	 	        			templateInfo.append(idVsTemplateName.getKey()+" : "+idVsTemplateName.getValue()+(iterator.hasNext()?"\n":""));
	 	        		}
	 	        	alertDialogBuilder.setCancelable(false);
	        		alertDialogBuilder.setMessage(templatesName+templateInfo.toString()).setTitle(getString(R.string.alert));
	        	 }
	        	 
	        	 // No dialog is shown when both maps are null or empty. Because the dialog is not
	        	 // cancelable, the OK button, whose listener does nothing, is the only way to
	        	 // dismiss it.
	        	 if((idVsTask != null && idVsTask.size()>0) || (idVsTemplate != null && idVsTemplate.size()>0)){
	        		
	        		 alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {   
				        
				            public void onClick(DialogInterface arg0, int arg1) { 
				            	
				            }
				        });
	        	
	        	AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
	        	 }
				
	        	
	        }
	    }

		
		
	 @Override
	    public void onBackPressed() {

	    	// In portrait only the list mode needs special handling; the map mode uses the default
	    	// back behaviour.
	    	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				 if (toggle.equals("list")) {
				 
	            	((MyTasksPortraitViewHandler)myTasksViewHandler).setTabsPortraitOnBack();
	            	// A false result means there was no open detail, so back leaves the activity.
	            	// Otherwise the saved tab is removed and re-added, selected, at the same
	            	// index, which makes that tab current again and redraws its content.
	            	if (myTasksViewHandler.closePortraitTaskDetail() == false) {
	            	      super.onBackPressed();

	                } else {

	            	      int selectedTab = prefs.getInt("selectedTaskTab", -1);
	            	      System.out.println("OnBack seleced tab from pref: "+selectedTab);
	            	      if (selectedTab != -1) {
	            	    	  String tabTitle = myTasksViewHandler.tabLayout.getTabAt(selectedTab).getText().toString();
	            	    	  myTasksViewHandler.tabLayout.removeTabAt(selectedTab);
	        				  myTasksViewHandler.tabLayout.addTab(myTasksViewHandler.tabLayout.newTab().setText(tabTitle), selectedTab, true);
	            	   }
	                }
				// Runs after either branch, so the map selection is cleared and the menu rebuilt
				// even when the activity is finishing.
				MapInfoFragment.selectedId = -1;
				invalidateOptionsMenu();
			     }else {
			    	  super.onBackPressed();
			      }
			} else {
		       // In landscape only the list mode (the portrait handler) needs the detail and tab
		       // handling; the cast below holds because onCreate pairs a non-map toggle with the
		       // portrait handler there.
		       if (toggle.equals("map")) {
		      	super.onBackPressed();
			} else {
			   ((MyTasksPortraitViewHandler)myTasksViewHandler).setTabsPortraitOnBack();
	           
			    if (((MyTasksPortraitViewHandler)myTasksViewHandler).closePortraitTaskDetail() == false) {
		              super.onBackPressed();
				   } else {

					int selectedTab = prefs.getInt("selectedTaskTab", -1);
					if (selectedTab != -1) {
						String tabTitle = myTasksViewHandler.tabLayout.getTabAt(selectedTab).getText().toString();
						myTasksViewHandler.tabLayout.removeTabAt(selectedTab);
						myTasksViewHandler.tabLayout.addTab(myTasksViewHandler.tabLayout.newTab().setText(tabTitle), selectedTab, true);
						// The tab listener is set again after the tab is rebuilt.
						myTasksViewHandler.tabLayout.setOnTabSelectedListener(myTasksViewHandler.tasksTabListener);
					   
					}
				}
			    MapInfoFragment.selectedId = -1;
		        invalidateOptionsMenu();
			  }
		   }

	    }

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Each invalidateOptionsMenu call in this class leads here, so the handler rebuilds
			// the menu for the current mode.
			return myTasksViewHandler.createOptionsMenu(menu);
			
		}
	    
	 	@Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }
	 	
	 	public void saveTabSelectedState(){
			SharedPreferences prefs = new ObscuredSharedPreferences(
	   				ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
	    	SharedPreferences.Editor editor = prefs.edit();
	        Integer selectedTab = (Integer)TasksTabsListener.getSelectedTabPosition();
	        // Only positions 0, 1 and 2 are stored; any other position, such as -1 or 3, leaves
	        // the previously saved tab unchanged.
	        if(selectedTab == 0 || selectedTab == 1 || selectedTab == 2){
	            editor.putInt("selectedTaskTab", selectedTab);
	            editor.commit();
	        }
		}
	 	
	 	@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Form results are handled only when the list fragment holds tasks, and the task is
	        // chosen by the position recorded in TaskInfoFragment.
	        if (TaskListFragment.currentTaskList != null && TaskListFragment.currentTaskList.size() > 0 ) {

	            if (resultCode == 2) {
	                Task task = TaskListFragment.currentTaskList.get(TaskInfoFragment.position);
	                DelegateTemplateAPI delegateTemplateAPI = DelegateTemplateAPI.getInstance();

	                // Reloads the task from storage rather than using the list copy, so the uuid
	                // is added to current stored data before it is written back.
	                currentTask = DelegateTaskAPI.getInstance().getTask(task.getTaskId());
	                if (resultCode == 2 && data != null) {
	                    String uuid = data.getStringExtra("uuid");
	                    // A task with no meta info gets a new one that holds only the form uuid.
	                    if(currentTask.getMetaInfo() == null)
	                    {
	                    	MetaInfo metaInfo = new MetaInfo();
	                    	metaInfo.setUuid(uuid);
	                    	currentTask.setMetaInfo(metaInfo);
	                    }else
	                    currentTask.getMetaInfo().setUuid(uuid);
	                    
	                    // The form's saved data is tied to the task id locally before any upload,
	                    // so the link survives when the device is offline.
	                    TemplateDataInfo templateDataInfo = delegateTemplateAPI.getTemplateDataInfo(data.getStringExtra("uuid"));
	                    templateDataInfo.setTaskId(task.getTaskId());
	                    delegateTemplateAPI.updateTemplateDataInfo(templateDataInfo);
	                    DelegateTaskAPI.getInstance().updateTask(currentTask);
	                    
	                    if(ServiceHelper.isInternetConnectionAvailable())
					      {	
	                	
	                    // This delegate uses RETURN_ACTION_FORMS, so the upload result returns to
	                    // mBroadcastReceiver as SEND_FORM_DATA, which then sends the form id for
	                    // currentTask.
	                    DelegateTemplateAPI delegateTemplateFormsAPI = DelegateTemplateAPI.getInstance(RETURN_ACTION_FORMS);
	                    try {
						  if(templateDataInfo != null) {
						   delegateTemplateFormsAPI.sendFormDataToServer(templateDataInfo, task.getTaskId());
					       }
					      } catch (Exception e) {
						   e.printStackTrace();
					     }
                       }
	                }
	            }
	        }
	        // A progression arrives under request code 3 or result code 3. With the detail open it
	        // goes through progressTask; otherwise it is sent directly, the stored task is marked
	        // "RET" and inactive, and the list is refreshed from the server.
	        if(requestCode == 3 || resultCode == 3){
	        	if (data != null) {
		        	TaskProgression taskProgression  = data.getParcelableExtra("taskProgression");
					
					if (myTasksViewHandler.tasksDetailContainer != null && myTasksViewHandler.tasksDetailContainer.getVisibility()==View.VISIBLE) {
						progressTask(taskProgression);
					}else{
						sendTaskProgressionWithOutReturnAction(taskProgression);
						Task task = DelegateTaskAPI.getInstance().getTask(taskProgression.getTaskId());
	        			task.setTaskStatus("RET");
	        			task.setActive(0);
	        			DelegateTaskAPI.getInstance().updateTask(task);
	        			refreshAllTasks();
					}
	        	     
					} 
	        	}
	    
	    }

	 	/**
	 	 * Does nothing when offline or when no resource id is stored (0). Otherwise it shows
	 	 * progress and starts a list sync whose result broadcast carries RETURN_ACTION, which
	 	 * mBroadcastReceiver receives while the activity is started.
	 	 */
	 	public void refreshAllTasks() {
				if (ServiceHelper.isInternetConnectionAvailable()) {
					
				long resourceId = prefs.getLong("resourceId", 0);
				 if (resourceId != 0) {
					 myTasksViewHandler.showProgress(true);
					 	DelegateTaskAPI.getInstance(RETURN_ACTION).syncTaskList(resourceId);
	        		}
				}
	    }
	 	
	    public void progressTask(TaskProgression taskProgression) {
	    	String method = taskProgression.getMethod();
	        DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI.getInstance();
	    	Task task = delegateTaskAPI.getTaskById(taskProgression.getTaskId());
	        // For a rejection the stored task is deactivated and marked "RET" before anything is
	        // sent, so the local list drops it at once.
	        if ("rejectTask".equals(method)) {
	            task.setActive(0);
	            task.setTaskStatus("RET");         
	            delegateTaskAPI.updateTask(task);  
	        }
	        task = delegateTaskAPI.getTaskById(taskProgression.getTaskId());
	        
	        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long timeinMilliSec = calendar.getTimeInMillis();
			// getTimeInMillis is independent of the calendar's zone; for example 1,700,000,123,456
			// ms becomes 1,700,000,123 seconds by integer division.
			long timeinSec = timeinMilliSec / 1000;

	        DelegateTaskAPI delegateTaskAPI1 = DelegateTaskAPI.getInstance(RETURN_ACTION);
	        taskProgression.setResourceId(prefs.getLong("resourceId", 0));
	        taskProgression.setProgressionTime(timeinSec);
	        taskProgression.setOccuredTime(calendar.getTime());

	        // The timesheet event is written before the progression is sent, and it reads the task
	        // from storage, so it sees the status set above for a rejection.
	        createTimeSheetForTaskProgression(taskProgression);
	        delegateTaskAPI1.sendTaskProgression(taskProgression);
	        Log.printLog(this, "progress task method - "+method);
	        // Compared case-insensitively with the onRoute string resource; only that method
	        // starts the location service.
	        if(taskProgression.getMethod().equalsIgnoreCase(getString(R.string.onRoute))) {
				 FieldLocate.StartLocationService();
				
			}
	        
	        myTasksViewHandler.showProgress(false);
	        
	        // Terminal methods clear both selection indexes and refresh from the server. A
	        // rejection leaves through onBackPressed, while a close only closes the detail view.
	        if ("rejectTask".equals(method) || "closeTaskIncomplete".equals(method) || "closeTaskComplete".equals(method)) {
				MapInfoFragment.selectedId = -1;
				TaskInfoFragment.position = -1;
				if ("rejectTask".equals(method)) {
					onBackPressed();
				} else {
					myTasksViewHandler.closePortraitTaskDetail();
				}

				refreshAllTasks();
			}else{
				System.out.println("restarting task progression activity - method - "+method);
	        }
	    }
	    
	    /**
	     * Builds a status-change timesheet event from the progression. It looks up the task's
	     * external reference through a content-provider helper, and if the helper cannot be built
	     * the reference stays null. It then takes the person and device from the stored Employee
	     * and the position from the gpsTracker field set in onCreate, before handing the event to
	     * the timesheet delegate.
	     */
	    public void createTimeSheetForTaskProgression(TaskProgression taskProgression) {
	    	
			TimeSheet timeSheet = new TimeSheet();
			HashMap<Integer, String> eventAttributesVsValues = new HashMap<Integer, String>();
			
			TaskContentProviderHelper helper = null;
			try {
				helper = new TaskContentProviderHelper();
			} catch (Exception e) {
				e.printStackTrace();	
			}
			Task task = null;
			if(helper != null){
				task = helper.getTask(taskProgression.getTaskId()); 
			}
			
			String taskReference = null;
			if(task != null && task.getExternalTaskReference() != null){
				taskReference = task.getExternalTaskReference();
			}
			eventAttributesVsValues.put(3009, taskReference);							// 3009-External Work Order Reference
			eventAttributesVsValues.put(3010, getTaskStatusForTimesheetEvent(taskProgression.getMethod()));	// 3010-Task Status
			String method = taskProgression.getMethod();
		// Progression notes are recorded only for the two close methods; every other method
		// records an empty comment.
		if ("closeTaskIncomplete".equals(method) || "closeTaskComplete".equals(method)) {
			eventAttributesVsValues.put(3001, taskProgression.getNotes()); // 3001-Event WO Comment
		} else {
		    eventAttributesVsValues.put(3001, ""); // 3001-Event WO Comment
		    }
		
	    					
	    	timeSheet.setStartAttributes(eventAttributesVsValues);
	    	
	    	Calendar calendar = Calendar.getInstance();
	    	// Occurred and observed times are both the current moment in the device's default
	    	// zone, unlike the UTC calendar used for the progression itself.
	    	timeSheet.setEventOccuredStartDt(calendar.getTime());
	    	timeSheet.setEventObservedStartDt(calendar.getTime());
			timeSheet.setEventDefinitionId(2017);								// 2017-Task Status Changed
	
			
			SharedPreferences preference = new ObscuredSharedPreferences(
					ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
			GsonBuilder builder = new GsonBuilder();
	    	Gson gson = builder.create();
	    	String json = preference.getString("Employee", null);
	    	Employee employee = gson.fromJson(json, Employee.class);
	    	
	    	timeSheet.setPersonId(employee.getResourceId());			
			timeSheet.setSensorId(employee.getDeviceId());
			
			timeSheet.setStartLatitude(gpsTracker.getLatitude());
			timeSheet.setStartLongitude(gpsTracker.getLongitude());
			
			DelegateTimeSheetAPI.getInstance().updateTimeSheetDetail(timeSheet); 			
	    }
	    
		/**
		 * Does the same stamping as progressTask (resource id, UTC seconds, occurred time), but
		 * through the default delegate instance rather than the RETURN_ACTION one, and without any
		 * UI follow-up. It also starts location before writing the timesheet.
		 */
		public void sendTaskProgressionWithOutReturnAction(TaskProgression taskProgression) {
			
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long timeinMilliSec = calendar.getTimeInMillis();
			long timeinSec = timeinMilliSec / 1000;
			
			DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI.getInstance();
			taskProgression.setResourceId(prefs.getLong("resourceId", 0));
			taskProgression.setProgressionTime(timeinSec);
			taskProgression.setOccuredTime(calendar.getTime());

			if(taskProgression.getMethod().equalsIgnoreCase(getString(R.string.onRoute))) {
				 FieldLocate.StartLocationService();
				
			}
			
			createTimeSheetForTaskProgression(taskProgression);
			delegateTaskAPI.sendTaskProgression(taskProgression);
			System.out.println("sendTaskProgression completed");
		}
		
		/**
		 * Maps a task progression method to the task status code used in timesheet events.
		 */
		private String getTaskStatusForTimesheetEvent(String method) {
			// Matching ignores case, so "ONSITE" maps to "INP". acceptTask and onRouteAborted both
			// map to "DIS", and any unlisted method returns null, which is stored as the 3010
			// attribute.
			String taskStatus = null;
			if (method.equalsIgnoreCase("acceptTask")) {
				taskStatus = "DIS";
			} else if (method.equalsIgnoreCase("rejectTask")) {
				taskStatus = "RET";
			} else if (method.equalsIgnoreCase("onRoute")) {
				taskStatus = "ONR";
			} else if (method.equalsIgnoreCase("onRouteAborted")) {;
				taskStatus = "DIS";
			} else if (method.equalsIgnoreCase("onsite")) {
				taskStatus = "INP";
			} else if (method.equalsIgnoreCase("closeTaskComplete")) {
				taskStatus = "COM";
			} else if (method.equalsIgnoreCase("closeTaskIncomplete")) {
				taskStatus = "INC";
			} else {
				taskStatus = null;
			}
			return taskStatus;
		}
		  
		  class TaskScheduledDateComparator implements Comparator<Task> {
				@Override
				public int compare(Task task, Task anotherTask) {
					// Orders tasks by scheduled date, earliest first.
					return task.getScheduledDateTime().compareTo(anotherTask.getScheduledDateTime());
				}
		  }
		  
		  
			/**
			 * Collects the distinct template ids named by the resource's active tasks and
			 * downloads them in one call. For example, tasks with [A,B] and [B,C] give {A,B,C}. No
			 * download is made when no task names a template.
			 */
			private void callTemplateService() {
				SharedPreferences preference = new ObscuredSharedPreferences(
						ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
				
				GsonBuilder builder = new GsonBuilder();
				Gson gson = builder.create();
				String json = preference.getString("Employee", "");
				Employee employee = gson.fromJson(json, Employee.class);

				DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI.getInstance();
				List<Task> taskList = delegateTaskAPI.getActiveTaskList(employee.getResourceId());
				Set<String> templateIds = new HashSet<String>();
				for (Task task : taskList) {
					if (task.getMetaInfo() != null && task.getMetaInfo().getTemplateIdArray() != null)
						templateIds.addAll(Arrays.asList(task.getMetaInfo().getTemplateIdArray()));
				}
				if (templateIds.size() > 0) {
					DelegateTemplateAPI delegateTemplateApi = DelegateTemplateAPI.getInstance();
					delegateTemplateApi.downloadTemplatesAndStoreInDB(templateIds);
				}
			}
            
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				// Only items titled "list" or "map" switch the view; any other item is still
				// reported as handled.
				if (item.getTitle().equals("list")  || item.getTitle().equals("map") ) {
					SharedPreferences.Editor editor = prefs.edit();
					// This flag is committed together with the toggle by the commit in either
					// branch below.
					editor.putBoolean("isToggleClicked", true);
					
					Intent intent = new Intent(MyTasksActivity.this , MyTasksActivity.class);
					if (item.getTitle().equals("list")) {
						editor.putString("toggle", "list");
						editor.commit();
					} else {
						editor.putString("toggle", "map");
						editor.commit();
					}
					// The tab is saved before finishing, and a fresh instance is started so its
					// onCreate chooses the layout from the new toggle.
					saveTabSelectedState();
					finish();
					startActivity(intent);

				} 
				return true;
		
			}

			/** Broadcast receiver that creates a timesheet entry for a received task progression.
			  */
			 public class taskProgressionTimeSheetBrodcastReceiver extends BroadcastReceiver {

			      @Override
			      public void onReceive(Context context, Intent intent) {

			          TaskProgression taskProgression = intent.getParcelableExtra("taskProgression");
			          // Progressions without the parcel extra are ignored; otherwise only a
			          // timesheet event is recorded, and nothing is sent to the task service.
			          if(taskProgression != null){
			        	     Log.printLog(this,"MyTaskActivity broadcastreceiver - taskProgression - "+intent.getExtras());
			              
				             createTimeSheetForTaskProgression(taskProgression);
			          }
			      }        
			  } 
}
