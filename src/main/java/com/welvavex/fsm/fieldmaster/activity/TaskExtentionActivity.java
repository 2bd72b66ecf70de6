/*
 * Lets the user set one of three times for a task: estimated arrival, service restore or expected
 * completion. The "from" extra chooses which, and the chosen time is stored as a request for the
 * server. On create, the date and time fields are filled with the current time. They are then
 * overwritten from the stored extension record for that task and mode, or from the task itself.
 * Saving checks the entry, builds a JSON request, stores it through DelegateTaskAPI and, when
 * online, sends it in the background. The result returns as a broadcast on RETURN_ACTION, and the
 * receiver registered between onStart and onStop turns it into the synced or unsynced icon.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskExtentionActivity extends AppCompatActivity {
	/**
	 * Parcelable task from the "task" extra; every lookup and payload dereferences it, so the
	 * activity needs it present.
	 */
	Task task=null;
	/**
	 * Mode selector: "arrival", "restore" or "adjust", matched case-insensitively everywhere; any
	 * other value sets no title or label and makes save build no request.
	 */
	String from=null;
	Button taskExtentionButton;
	TextView taskExtentionText;
	EditText taskExtentionDate;
	EditText taskExtentionTime;
	Date startTime;
	/**
	 * Only timeType 1 makes setTimeEvents prefill from the field and write the picked time back;
	 * the time listeners always pass this value.
	 */
	int startTimeType=1;
	Calendar mcurrentTime=Calendar.getInstance();
	/**
	 * Static so the static date-picker fragment can write it and the next selectDate call opens on
	 * the last picked day; while it is null the picker opens on today.
	 */
	static Date selectedStartDate;
	ImageView taskExtentioinStatusImage;
	ImageView taskSyncImage=null;
	ImageView taskUnSyncImage=null;
	View task_progress_view=null;
	View mProgressFormView;
	private static final String RETURN_ACTION="com.welvavex.taskextention.ActionResult";
	/**
	 * Matches the action DelegateTaskAPI is given in callServer, so results of sends started there
	 * reach mBroadcastReceiver.
	 */
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	/**
	 * Last stored value for each mode, refreshed by getExistingRecord; save compares the new
	 * payload against it and skips storing and sending when they are equal. Arrival and adjust
	 * hold UTC "yyyy-MM-dd HH:mm:ss" text, restore holds epoch seconds as text.
	 */
	String estimatedArrivalTime=null;
	String expectedCompletionTime=null;
	String serviceRestoreTimeInEpochSeconds=null;
	/**
	 * Parses the stored UTC strings in the device's default zone; gMTtoLocal then reinterprets the
	 * wall-clock fields as UTC.
	 */
	SimpleDateFormat	formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Device locale time format, used to write the time chosen in the time dialog.
	 */
	java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
	Toolbar toolBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

       super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taskextentions);

		 toolBar = (Toolbar)findViewById(R.id.trimbletoolbar);
		 setSupportActionBar(toolBar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);



		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			task=extras.getParcelable("task");
			from = (String) extras.get("from");
		}
		// Title and label both follow the mode; a missing or unknown mode keeps the defaults.
		if(from!=null){
			if("arrival".equalsIgnoreCase(from)){
				setTitle(R.string.update_arrival_time);
			}else if("restore".equalsIgnoreCase(from)){
				setTitle(R.string.update_servicerestore_time);
			}else if("adjust".equalsIgnoreCase(from)){
				setTitle(R.string.adjust_completion_time);
			}

		}


		taskExtentionDate = (EditText) findViewById(R.id.taskExtentionDate);
		taskExtentionTime = (EditText) findViewById(R.id.taskExtentionTime);
		taskExtentionText=(TextView)findViewById(R.id.taskExtentionText);
		taskExtentionButton=(Button)findViewById(R.id.taskExtentionButton);
		task_progress_view=findViewById(R.id.taskExtentionProgressionStatus);
		taskSyncImage = (ImageView) findViewById(R.id.taskExtentionSyncImage);
		taskUnSyncImage = (ImageView) findViewById(R.id.taskExtentionUnSyncImage);

		taskExtentionDate.setBackgroundResource(android.R.drawable.editbox_background);
		taskExtentionTime.setBackgroundResource(android.R.drawable.editbox_background);
		if("arrival".equalsIgnoreCase(from)){
			taskExtentionText.setText(R.string.update_arrival_time);
		}else if("restore".equalsIgnoreCase(from)){
			taskExtentionText.setText(R.string.update_servicerestore_time);
		}else if("adjust".equalsIgnoreCase(from)){
			taskExtentionText.setText(R.string.adjust_completion_time);
		}

		taskExtentionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// Order matters: the listener setup prefills both fields with the current time, and the
		// load that follows overwrites them only when a stored record or task time exists, so
		// restore mode with no record keeps the current time.
		setServiceRestoreTimeListeners();
		getTaskExtentionAndUpdateStatusIcon();
    }

	/**
	 * Loads the stored extension for this task and mode, caches its time value, shows it in the
	 * fields and sets the sync icon; with no record it falls back to the task's own arrival time.
	 */
	private void getTaskExtentionAndUpdateStatusIcon() {
		//getting task extention details
		TaskExtention taskExtentionVO=new TaskExtention();
		taskExtentionVO.setTask_id(task.getTaskId());
		java.text.DateFormat mediumDateFormat = DateFormat.getMediumDateFormat(this.getApplicationContext());
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this.getApplicationContext());
		
		// The data type is the lookup key and matches the request method name createJsonString
		// writes; an unknown mode leaves it unset.
		if("arrival".equalsIgnoreCase(from)){
			taskExtentionVO.setDataType("updateTaskETA");
		}else if("restore".equalsIgnoreCase(from)){
			taskExtentionVO.setDataType("updateTaskMinimumDetails");
		}else if("adjust".equalsIgnoreCase(from)){
			taskExtentionVO.setDataType("updateExecutingTaskECTAndPropagate");
		}
		TaskExtention taskExtention=DelegateTaskAPI.getInstance().getTaskExtention(taskExtentionVO);
		if(taskExtention!=null){
			String data=taskExtention.getData();
			try {
				JSONObject taskDataObject=new JSONObject(data);
				if("arrival".equalsIgnoreCase(from)){
					JSONObject paramObject = taskDataObject.getJSONObject("params");
					estimatedArrivalTime=(String) paramObject.get("estimatedArrivalTime");
					// Sync status 1 is treated as synced and 0 as pending; both write paths in
					// this class use these values.
					if(taskExtention.getSyncStatus()==1){
						// gMTtoLocal reads the stored UTC wall time as UTC, so a match means the
						// stored value equals the task's arrival time. The next check parses the
						// same string as local time, which is earlier only when the device zone is
						// ahead of UTC: at UTC+2 a stored 08:00:00 gives 08:00 local against a
						// task time of 10:00 local.
						if(gMTtoLocal(formatter.parse(estimatedArrivalTime)).equals(task.getEstimatedArrivalTime())){
							if(formatter.parse(estimatedArrivalTime).before(task.getEstimatedArrivalTime())){
								
								// In that case the record is rewritten from the task's arrival
								// time, converted to a UTC string with sync status 1, and the
								// fields show the task time.
								JSONObject taskExtentionDataObject = new JSONObject();
								JSONObject extentionParamObject = new JSONObject();
								try {
									extentionParamObject.put("taskId", task.getTaskId());
									extentionParamObject.put("timeZoneID", "0");
									extentionParamObject.put("estimatedArrivalTime", localToGMTTime(task.getEstimatedArrivalTime()));
									taskExtentionDataObject.put("service","/ScheduleManagementService");
									taskExtentionDataObject.put("method","updateTaskETA");
									taskExtentionDataObject.put("id","1");
									taskExtentionDataObject.put("params",extentionParamObject);
									TaskExtention taskExtentionObject=new TaskExtention();
									taskExtentionObject.setTask_id(task.getTaskId());
									taskExtentionObject.setDataType("updateTaskETA");
									taskExtentionObject.setData(taskExtentionDataObject.toString());
									taskExtentionObject.setSyncStatus(1);
									DelegateTaskAPI.getInstance().storeOrUpdateTaskExtention(taskExtentionObject);
									taskExtentionDate.setText(mediumDateFormat.format(task.getEstimatedArrivalTime().getTime()));
									taskExtentionTime.setText(timeFormat.format(task.getEstimatedArrivalTime().getTime()));
									updateTaskExtentionProgressionIcon(true);
								} catch (Exception e) {
								}

								// Runs even when building the record failed, so on this path the
								// fields always show the task's arrival time.
								taskExtentionDate.setText(mediumDateFormat.format(task.getEstimatedArrivalTime().getTime()));
								taskExtentionTime.setText(timeFormat.format(task.getEstimatedArrivalTime().getTime()));
							}else{
								// Otherwise the stored UTC value is shown converted to local time,
								// and the icon follows the record's sync status.
								taskExtentionDate.setText(mediumDateFormat.format(gMTtoLocal(formatter.parse(estimatedArrivalTime)).getTime()));
								taskExtentionTime.setText(timeFormat.format(gMTtoLocal(formatter.parse(estimatedArrivalTime)).getTime()));
								updateTaskExtentionProgressionIcon(taskExtention.getSyncStatus() == 1);
							}
							
						}else{
							taskExtentionDate.setText(mediumDateFormat.format(gMTtoLocal(formatter.parse(estimatedArrivalTime)).getTime()));
							taskExtentionTime.setText(timeFormat.format(gMTtoLocal(formatter.parse(estimatedArrivalTime)).getTime()));
							updateTaskExtentionProgressionIcon(taskExtention.getSyncStatus() == 1);
						}
					}else{
						taskExtentionDate.setText(mediumDateFormat.format(gMTtoLocal(formatter.parse(estimatedArrivalTime)).getTime()));
						taskExtentionTime.setText(timeFormat.format(gMTtoLocal(formatter.parse(estimatedArrivalTime)).getTime()));
						updateTaskExtentionProgressionIcon(taskExtention.getSyncStatus() == 1);
					}
					
				}else if("adjust".equalsIgnoreCase(from)){
					JSONObject paramObject = taskDataObject.getJSONObject("params");
					expectedCompletionTime=(String) paramObject.get("expectedCompletionTime");
					// A missing or non-positive scheduled finish means there is no schedule to
					// compare against. Every branch here shows the time chosen by setDateAndTime
					// and an icon matching the record's sync status.
					if(null!= task.getScheduledFinishDateTime() && task.getScheduledFinishDateTime().getTime()>0){
						if(taskExtention.getSyncStatus()==1){
							if(gMTtoLocal(formatter.parse(expectedCompletionTime)).equals(task.getScheduledFinishDateTime())){
								setDateAndTime(mediumDateFormat, timeFormat);
								updateTaskExtentionProgressionIcon(true);
							}else{
								setDateAndTime(mediumDateFormat, timeFormat);
								updateTaskExtentionProgressionIcon(taskExtention.getSyncStatus() == 1);
							}
						}else{
							setDateAndTime(mediumDateFormat, timeFormat);
							updateTaskExtentionProgressionIcon(taskExtention.getSyncStatus() == 1);
						}
					}else{
						setDateAndTime(mediumDateFormat, timeFormat);
						updateTaskExtentionProgressionIcon(taskExtention.getSyncStatus() == 1);
					}
				}else{
					//for service restore time
					serviceRestoreTimeInEpochSeconds=String.valueOf(taskDataObject.getJSONObject("params").get("serviceRestoreTimeInEpochSeconds"));
					// Restore times are stored as epoch seconds, so they are scaled to
					// milliseconds, e.g. 90 becomes 90000.
					Date date = new Date(Long.parseLong(serviceRestoreTimeInEpochSeconds) * 1000L);
					taskExtentionDate.setText(mediumDateFormat.format(date.getTime()));
					taskExtentionTime.setText(timeFormat.format(date.getTime()));
					updateTaskExtentionProgressionIcon(taskExtention.getSyncStatus() == 1);
				}
			} catch (Exception e) {
				// Malformed JSON, a missing key or an unparseable time ends here, leaving the
				// fields as they were when it threw.
				e.printStackTrace();
			}

		}else if(null != task.getEstimatedArrivalTime() && task.getEstimatedArrivalTime().getTime()>0){
			// With no stored record but a positive task arrival time, arrival mode seeds a pending
			// record (sync status 0) from the task's time, so a later save has a value to compare
			// against. The icon is still set to synced. Adjust mode only fills the fields, and
			// restore mode does nothing here.
			JSONObject taskExtentionDataObject = new JSONObject();
			JSONObject extentionParamObject = new JSONObject();
			if("arrival".equalsIgnoreCase(from)){
				try {
					extentionParamObject.put("taskId", task.getTaskId());
					extentionParamObject.put("timeZoneID", "0");
					extentionParamObject.put("estimatedArrivalTime", localToGMTTime(task.getEstimatedArrivalTime()));
					taskExtentionDataObject.put("service","/ScheduleManagementService");
					taskExtentionDataObject.put("method","updateTaskETA");
					taskExtentionDataObject.put("id","1");
					taskExtentionDataObject.put("params",extentionParamObject);
					TaskExtention taskExtentionObject=new TaskExtention();
					taskExtentionObject.setTask_id(task.getTaskId());
					taskExtentionObject.setDataType("updateTaskETA");
					taskExtentionObject.setData(taskExtentionDataObject.toString());
					taskExtentionObject.setSyncStatus(0);
					DelegateTaskAPI.getInstance().storeOrUpdateTaskExtention(taskExtentionObject);
					taskExtentionDate.setText(mediumDateFormat.format(task.getEstimatedArrivalTime().getTime()));
					taskExtentionTime.setText(timeFormat.format(task.getEstimatedArrivalTime().getTime()));

					updateTaskExtentionProgressionIcon(true);
				} catch (JSONException e) {
				}
				
				
			}else if("adjust".equalsIgnoreCase(from)){
				setDateAndTime(mediumDateFormat, timeFormat);
			}
		}
	}

	/**
	 * Picks the completion time to show. When the scheduled finish has passed, a stored expected
	 * completion still in the future wins; otherwise the current time with seconds set to 59 is
	 * shown. When the finish is still ahead it is shown as is. A null scheduled finish throws
	 * inside the try and leaves the fields unchanged.
	 */
	private void setDateAndTime(java.text.DateFormat mediumDateFormat, java.text.DateFormat timeFormat) {
		Date presentDate=new Date(System.currentTimeMillis());
		try {
			if(task.getScheduledFinishDateTime().before(presentDate)){
				// expectedCompletionTime is UTC text, so it goes through gMTtoLocal before being
				// compared with the device clock.
				if(expectedCompletionTime !=null  && gMTtoLocal(formatter.parse(expectedCompletionTime)).after(presentDate)){
					taskExtentionDate.setText(mediumDateFormat.format(gMTtoLocal(formatter.parse(expectedCompletionTime))));
					taskExtentionTime.setText(timeFormat.format(gMTtoLocal(formatter.parse(expectedCompletionTime))));
				}else{	
					Calendar cal=Calendar.getInstance();
					cal.set(Calendar.SECOND, 59);
					//setting present date of device
					taskExtentionDate.setText(mediumDateFormat.format(cal.getTime()));
					taskExtentionTime.setText(timeFormat.format(cal.getTime()));
				}
			}else{	
				taskExtentionDate.setText(mediumDateFormat.format(task.getScheduledFinishDateTime().getTime()));
				taskExtentionTime.setText(timeFormat.format(task.getScheduledFinishDateTime().getTime()));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onStart() {
		// The receiver is registered here and removed in onStop, so results update the icons only
		// while the screen is visible; RECEIVER_NOT_EXPORTED keeps other apps from delivering to
		// it.
		super.onStart();
		//registering the broadcast Reciever to listen for notifications from bussiness Layer
		registerReceiver(mBroadcastReceiver, mFilter, RECEIVER_NOT_EXPORTED);

	}


	/**
	 * Broadcast reciever for notifying the presentation layer with the result passed from bussiness layer
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			Log.printLog(this, "taskcloseactivity - intent.getExtras() - "+intent.getExtras());
			// METHOD_EXTRA names the background call that finished; an exception extra marks the
			// unsynced icon before the switch runs.
			int methodId = intent.getExtras().getInt("METHOD_EXTRA");
			String exceptionResult = (String)intent.getExtras().get("EXCEPTION_RESULT_EXTRA");
			if(exceptionResult != null){
				Log.printLog(Log.LOG_TYPE_ERROR, "TaskExtentioinActivity.class", exceptionResult);
				updateTaskExtentionProgressionIcon(false);
			}
			switch(methodId){
			case DelegateTaskAPI.BackgroundMethods.SEND_TASK_EXTENTIONS : 
				String taskExtentionResult = (String)intent.getExtras().get("TASK_EXTENTION_RESULT_PARAM");
				// Only the text "true", in any case, marks success; null or any other value leaves
				// the icon as it is.
				if(taskExtentionResult != null && taskExtentionResult.equalsIgnoreCase("true")){
					updateTaskExtentionProgressionIcon(true);
				}
				break;
			default : System.out.println("invalid method Id - methodId - "+methodId);
			break;
			}
		}
	};

	/**
	 * unregistering the receiver 
	 */
	@Override
	protected void onStop() {
		super.onStop();	
		// Must pair with the registration in onStart, since unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(mBroadcastReceiver);
	}


	/**
	 * Checks the entered date and time, builds the request for the current mode, and stores and
	 * sends it only when it differs from the stored value.
	 */
	private void  save(){
		Date currentTime= Calendar.getInstance().getTime();
		// Refreshes the cached stored values first, so the comparison below sees the record as it
		// is now, including one seeded on load.
		getExistingRecord();
		Date prevDate=null;
		// If either field is empty, prevDate stays null and the past-time check is skipped.
		if(taskExtentionDate.getText().toString().length() >0 && taskExtentionTime.getText().toString().length()>0){
			prevDate=getDate(taskExtentionDate.getText().toString(), taskExtentionTime.getText().toString());
		}
		String errorMsg=null;
		// Arrival and adjust reject an entry more than a minute in the past; restore has no such
		// check. With the clock at 10:05:30, arrival 10:04 parses to 10:04:00, which is before
		// 10:04:30, so it fails, while adjust 10:04 becomes 10:04:59 and passes.
		if("arrival".equalsIgnoreCase(from) && null != prevDate && prevDate.getTime() < currentTime.getTime()-60000){
			errorMsg=getString(R.string.arrival_time_shouldnotpast);
		}
		if("adjust".equalsIgnoreCase(from) && null != prevDate && prevDate.getTime() < currentTime.getTime()-60000){
			errorMsg=getString(R.string.adjust_time_shouldnotpast);
		}
		if(null != errorMsg){
			ExceptionUtil.showErrorAlert(TaskExtentionActivity.this, errorMsg);
		}else{
			TaskExtention taskExtentionObject=createJsonString();
			if(null != taskExtentionObject){
				
				// With no stored value the request is always stored and sent; otherwise it is sent
				// only when the new parameter text differs, compared case-insensitively, so saving
				// an unchanged time does nothing.
				if("arrival".equalsIgnoreCase(from)) {
					if(null == estimatedArrivalTime){
						DelegateTaskAPI.getInstance().storeOrUpdateTaskExtention(taskExtentionObject);
						callServer(taskExtentionObject);
					}else{
						JSONObject taskExtentionDataObject;
						try {
							taskExtentionDataObject = new JSONObject(taskExtentionObject.getData());
							JSONObject paramObject = taskExtentionDataObject.getJSONObject("params");
							if(!((String)paramObject.get("estimatedArrivalTime")).equalsIgnoreCase(estimatedArrivalTime)){
								DelegateTaskAPI.getInstance().storeOrUpdateTaskExtention(taskExtentionObject);
								callServer(taskExtentionObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}else if("adjust".equalsIgnoreCase(from)){
					if(null == expectedCompletionTime){
						DelegateTaskAPI.getInstance().storeOrUpdateTaskExtention(taskExtentionObject);
						callServer(taskExtentionObject);
					}else{
						JSONObject taskExtentionDataObject;
						try {
							taskExtentionDataObject = new JSONObject(taskExtentionObject.getData());
							JSONObject paramObject = taskExtentionDataObject.getJSONObject("params");
							if(!((String)paramObject.get("expectedCompletionTime")).equalsIgnoreCase(expectedCompletionTime)){
								DelegateTaskAPI.getInstance().storeOrUpdateTaskExtention(taskExtentionObject);
								callServer(taskExtentionObject);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else{
					if(null == serviceRestoreTimeInEpochSeconds){
						DelegateTaskAPI.getInstance().storeOrUpdateTaskExtention(taskExtentionObject);
						callServer(taskExtentionObject);
					}else{
						JSONObject taskExtentionDataObject;
						try {
							taskExtentionDataObject = new JSONObject(taskExtentionObject.getData());
							JSONObject paramObject = taskExtentionDataObject.getJSONObject("params");
							// Restore values are JSON numbers, so both sides are compared as text
							// through String.valueOf.
							if(!((String.valueOf(paramObject.get("serviceRestoreTimeInEpochSeconds"))).equalsIgnoreCase(serviceRestoreTimeInEpochSeconds))){
								DelegateTaskAPI.getInstance().storeOrUpdateTaskExtention(taskExtentionObject);
								callServer(taskExtentionObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					
				}
			}
			
		}
	
	}

	/**
	 * When online, the request goes to the background sender tagged with RETURN_ACTION, so its
	 * result returns to mBroadcastReceiver, and the progress view replaces both icons. When
	 * offline, nothing is sent and only the unsynced icon shows. The icon click handlers are
	 * rebound either way.
	 */
	private void callServer(TaskExtention taskExtentionObject) {
		 if(ServiceHelper.isInternetConnectionAvailable()){
				//passing response to broadcast Listerner
				DelegateTaskAPI.getInstance(RETURN_ACTION).sendTaskExtentions(taskExtentionObject);
			 task_progress_view.setVisibility(View.VISIBLE);
				taskSyncImage.setVisibility(View.GONE);
				taskUnSyncImage.setVisibility(View.GONE);
			}else{
				 task_progress_view.setVisibility(View.GONE);
				taskSyncImage.setVisibility(View.GONE);
				taskUnSyncImage.setVisibility(View.VISIBLE);
			}
		 callingTaskSyncPage(this.task);
		
	}

	/**
	 * Builds the pending request for the current mode: a JSON envelope with service, method, id
	 * "1" and a params object holding the task id, a zone id "0" and the new time, with sync
	 * status 0. Returns null for an unknown mode or when a JSON put fails.
	 */
	private TaskExtention createJsonString() {
		JSONObject taskExtentionDataObject = new JSONObject();
		JSONObject extentionParamObject = new JSONObject();
		TaskExtention taskExtentionObject = null;
		
		 if("arrival".equalsIgnoreCase(from)){
			try {
				extentionParamObject.put("taskId", task.getTaskId());
				extentionParamObject.put("timeZoneID", "0");
 				// Arrival and adjust send the entered local time as UTC wall-clock text through
 				// localToGMTTime.
 				extentionParamObject.put("estimatedArrivalTime", localToGMTTime(getDate(taskExtentionDate.getText().toString(), taskExtentionTime.getText().toString())));
				taskExtentionDataObject.put("service","/ScheduleManagementService");
				taskExtentionDataObject.put("method","updateTaskETA");
				taskExtentionDataObject.put("id","1");
				taskExtentionDataObject.put("params",extentionParamObject);
				taskExtentionObject=new TaskExtention();
				taskExtentionObject.setTask_id(task.getTaskId());
				taskExtentionObject.setDataType("updateTaskETA");
				taskExtentionObject.setData(taskExtentionDataObject.toString());
				taskExtentionObject.setSyncStatus(0);
			} catch (JSONException e) {
			}
			
		}else if("adjust".equalsIgnoreCase(from)){
			try {
				extentionParamObject.put("taskId", task.getTaskId());
				extentionParamObject.put("timeZoneID", "0");
				extentionParamObject.put("expectedCompletionTime", localToGMTTime(getDate(taskExtentionDate.getText().toString(), taskExtentionTime.getText().toString())));
				taskExtentionDataObject.put("service","/ScheduleManagementService");
				taskExtentionDataObject.put("method","updateExecutingTaskECTAndPropagate");
				taskExtentionDataObject.put("id","1");
				taskExtentionDataObject.put("params",extentionParamObject);
				taskExtentionObject=new TaskExtention();
				taskExtentionObject.setTask_id(task.getTaskId());
				taskExtentionObject.setDataType("updateExecutingTaskECTAndPropagate");
				taskExtentionObject.setData(taskExtentionDataObject.toString());
				taskExtentionObject.setSyncStatus(0);
			} catch (JSONException e) {
			}
			
		}else if("restore".equalsIgnoreCase(from)){
			try {
				extentionParamObject.put("taskId", task.getTaskId());
				extentionParamObject.put("timezoneId", "0");
				// Restore sends epoch seconds instead: the entered time in milliseconds divided by
				// 1000, e.g. 90000 ms becomes 90.
				extentionParamObject.put("serviceRestoreTimeInEpochSeconds", getDate(taskExtentionDate.getText().toString(), taskExtentionTime.getText().toString()).getTime() / 1000L);
				taskExtentionDataObject.put("service","/JobManagementJSONService");
				taskExtentionDataObject.put("method","updateTaskMinimumDetails");
				taskExtentionDataObject.put("id","1");
				taskExtentionDataObject.put("params",extentionParamObject);
				taskExtentionObject=new TaskExtention();
				taskExtentionObject.setTask_id(task.getTaskId());
				taskExtentionObject.setDataType("updateTaskMinimumDetails");
				taskExtentionObject.setData(taskExtentionDataObject.toString());
				taskExtentionObject.setSyncStatus(0);
			} catch (JSONException e) {
			}
			
		}
		return taskExtentionObject;
	}


	/**
	 * Formats an instant as its UTC wall-clock text; on a UTC+2 device a local 10:00:00 comes out
	 * as 08:00:00.
	 */
	private String localToGMTTime(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String myDate = formatter.format(date);

		return myDate;
	}

	/**
	 * Reads a date's local wall-clock fields as if they were UTC and returns that instant; on a
	 * UTC+2 device 08:00 local becomes 10:00 local. The final step formats and reparses in the
	 * default zone, which keeps that instant, with both steps dropping milliseconds.
	 */
	private Date gMTtoLocal(Date date) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat arrivalFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date myDate=formatter.parse(arrivalFormatter.format(date));
		formatter.setTimeZone(TimeZone.getDefault());
		return formatter.parse(arrivalFormatter.format(myDate));
	}

	/**
	 * Joins the medium-date text and the locale time text into one local Date, or returns null if
	 * either fails to parse.
	 */
	private Date getDate(String date, String time) {
		Date myDate=null;
		java.text.DateFormat mediumDateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		try {
			
			Date prevStartDate=mediumDateFormat.parse(date);
			Date timeValue=timeFormat.parse(time);
			Calendar cal=Calendar.getInstance();
			cal.setTime(prevStartDate);
			// getHours is 0 to 23 but goes into the 12-hour HOUR field; since the parsed date sits
			// at midnight (AM) and Calendar is lenient, "1:30 PM" gives HOUR 13 and resolves to
			// 13:30. Seconds stay 0 from the parsed date except in adjust mode.
			cal.set(Calendar.HOUR, timeValue.getHours());
			cal.set(Calendar.MINUTE, timeValue.getMinutes());
			//expected completion time is set to 59 seconds
			if("adjust".equalsIgnoreCase(from)){
				cal.set(Calendar.SECOND, 59);
			}
			
			myDate=cal.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return myDate;
	}

	/**
	 * Prefills both fields with the current time and opens the matching picker on focus or click;
	 * the focus listener covers the tap that first focuses a field, and the click listener covers
	 * the taps after that.
	 */
	private void setServiceRestoreTimeListeners() {
		java.text.DateFormat mediumDateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		Calendar calendar = Calendar.getInstance(); 
		taskExtentionDate.setText(mediumDateFormat.format(calendar.getTime()));
		taskExtentionTime.setText(timeFormat.format(calendar.getTime()));

		taskExtentionDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus){
					// Date type 1 is the only value the fragment acts on.
					selectDate(taskExtentionDate,1,selectedStartDate);
				}
				
			}
		});
		taskExtentionDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDate(taskExtentionDate,1,selectedStartDate);
			}
		});
		taskExtentionTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					setTimeEvents(startTimeType, taskExtentionTime,2);
				}

			}
		});
		taskExtentionTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimeEvents(startTimeType, taskExtentionTime,2);
			}
		});
		
	}


	/**
	 * Opens a time picker preset to the time already in the field, or to the current hour and
	 * minute when the field is empty, using the device's 12/24-hour setting. Any timeType other
	 * than 1 opens at 00:00 in 24-hour mode and ignores the result.
	 */
	public void setTimeEvents(final int timeType, EditText textView, int from)  {
		mcurrentTime = Calendar.getInstance();
		int hour = 0;
		int minute = 0;
		boolean is24HourFormat=true;
		if(timeType==1){
			is24HourFormat=DateFormat.is24HourFormat(this);
			String startdateTimeString=null;
			//STARTTIMEEDITEXT
			if(timeType==1 && taskExtentionTime.getText().length()>0 ){
				startdateTimeString=taskExtentionTime.getText().toString();
			}
			if(null != startdateTimeString  ){
				int[] time=getHourMinute(startdateTimeString);
				if(null != time){
					hour = time[0];
					minute = time[1];
				}
			}else{
				hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				minute = mcurrentTime.get(Calendar.MINUTE);
			}
		}
		
		TimePickerDialog mTimePicker;
		mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				Calendar dateTimeCal=null;
				if(timeType==1){
					dateTimeCal=GregorianCalendar.getInstance();
					// The picked time is put on today's date with seconds and milliseconds
					// cleared; only its formatted time text is kept, and getDate later joins it
					// with the date field.
					dateTimeCal.setTime(new Date());
					dateTimeCal.set(Calendar.HOUR_OF_DAY, selectedHour);
					dateTimeCal.set(Calendar.MINUTE,selectedMinute);
					dateTimeCal.set(Calendar.SECOND, 0);
					dateTimeCal.set(Calendar.MILLISECOND, 0);
					startTime=dateTimeCal.getTime();
					taskExtentionTime.setText(timeFormat.format(startTime));
					
				}

			}
		}, hour, minute, is24HourFormat);
		mTimePicker.setTitle(null);
		mTimePicker.show();
	}

	/**
	 * Parses locale time text and returns {hour of day, minute}, e.g. "2:05 PM" gives {14, 5}; the
	 * date part is ignored.
	 */
	private int[] getHourMinute(String time) {
		Calendar now=Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 01);
		String am = DateFormat.format("aa", now).toString();
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		Date dateTimeVal=null;
		try {
			dateTimeVal = timeFormat.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar timeCalender=Calendar.getInstance();
		timeCalender.setTime(dateTimeVal);
		int[] timeValue={timeCalender.get(Calendar.HOUR_OF_DAY),timeCalender.get(Calendar.MINUTE)};
		return timeValue;
	}

	/**
	 * Builds "HH:mm" text in 24-hour mode, or a zero-padded 12-hour time plus the locale AM or PM
	 * marker, taken by formatting hours 1 and 13. A non-null dateTime overrides hr and min. In
	 * 12-hour mode, 13 and 5 give "01:05" with the PM marker, 12 stays 12, and 0 gives 00 with the
	 * AM marker.
	 */
	private String getTime(int hr, int min,Date dateTime ) {
		Calendar now=Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 01);
		Calendar afternoon=Calendar.getInstance();
		afternoon.set(Calendar.HOUR_OF_DAY, 13);
		String am = DateFormat.format("aa", now).toString();
		String pm = DateFormat.format("aa", afternoon).toString();
		if(null != dateTime){
			Calendar cal=Calendar.getInstance();
			cal.setTime(dateTime);
			hr=cal.get(Calendar.HOUR_OF_DAY);
			min=cal.get(Calendar.MINUTE);
		}
		if(DateFormat.is24HourFormat(this)){
			String timeDateString=(hr<10?"0"+hr:hr)+":"+(min<10?"0"+min:min);
			return timeDateString;
		}else{
			String timeSet=" "+am;
			if (hr >= 12) {
				timeSet=" "+pm;
				if (hr > 12) {
					hr -= 12;
				}
			}
			String timeDateString=(hr<10?"0":"")+hr+":";
			timeDateString=(min<10? timeDateString+"0":timeDateString)+min;
			timeDateString=timeDateString+timeSet;
			return timeDateString;
		}
	}

	//initializing DialogFragment for Date
	public void selectDate(View v,int selectedDateString, Date selectedDate) {
		// Shows the date picker through the platform fragment manager, passing this activity so
		// the chosen day can be written into the date field.
		TaskExtentionSelectDateFragment orderStartDate = new TaskExtentionSelectDateFragment(selectedDateString, selectedDate,this);
		orderStartDate.show(getFragmentManager(), "DatePicker");
	}

	/**
	 * Implements the Action Bar UP button feature.
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the toolbar's Up item is handled here and closes the screen; other items go to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Date dialog that opens on the given date, or on today when it is null. On selection it
	 * stores the day as local midnight in the shared selectedStartDate and writes it to the
	 * activity's date field. Only the three-argument constructor sets the activity it writes to.
	 */
	public static class TaskExtentionSelectDateFragment  extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		int type;
		Date selectedDate=null;
		TaskExtentionActivity taskExtentionActivity=null;

		public TaskExtentionSelectDateFragment() {
		}

		/**
		 * intializing selected date
		 * - type=1 selecting the task extention date
		 */
		public TaskExtentionSelectDateFragment(int dateType,Date selectedDate,TaskExtentionActivity taskExtentionActivity){
			this.type=dateType;
			this.taskExtentionActivity=taskExtentionActivity;
			this.selectedDate=selectedDate;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar calender = Calendar.getInstance();
			if(selectedDate != null){
				calender.setTime(selectedDate);
			}
			int year = calender.get(Calendar.YEAR);
			int month = calender.get(Calendar.MONTH);
			int day = calender.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(this.getActivity(), this, year, month, day);
		}


		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months are zero-based, so March arrives as 2 and becomes 3; single-digit
			// text such as year-3-7 still parses under the yyyy-MM-dd pattern.
			month=month+1;
			if(day < 10)
				day=Integer.parseInt("0"+day);
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
			java.text.DateFormat mediumDateFormat = DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());

			if(type==1){
				try {
					// Parsed in the default zone, so the stored date is local midnight of the
					// chosen day.
					selectedStartDate=format1.parse(year+"-"+month+"-"+day);
					selectedDate=selectedStartDate;
					selectedStartDate=selectedStartDate;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				this.taskExtentionActivity.taskExtentionDate.setText(mediumDateFormat.format(selectedStartDate));
			}
		}
	}

	/**
	 * Re-reads the stored record and looks the three views up again. It shows the synced icon for
	 * true or the unsynced one for false, hiding the progress view in both cases, then rebinds the
	 * click handlers to the same task.
	 */
	private void updateTaskExtentionProgressionIcon(boolean taskExtentionStatus){
		getExistingRecord();
		
		task_progress_view=findViewById(R.id.taskExtentionProgressionStatus);
		taskSyncImage = (ImageView) findViewById(R.id.taskExtentionSyncImage);
		taskUnSyncImage = (ImageView) findViewById(R.id.taskExtentionUnSyncImage);
		if(taskExtentionStatus){
			taskSyncImage.setVisibility(View.VISIBLE);
			taskUnSyncImage.setVisibility(View.GONE);
			task_progress_view.setVisibility(View.GONE);
		}else{
			taskSyncImage.setVisibility(View.GONE);
			taskUnSyncImage.setVisibility(View.VISIBLE);
			task_progress_view.setVisibility(View.GONE);
		}
		callingTaskSyncPage(this.task);
	}

	/**
	 * Both icons lead to the same progression-status screen for this task, with "fromCloseScreen"
	 * set to false.
	 */
	private void callingTaskSyncPage(final Task task) {
		taskSyncImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				Intent taskProgressionActivity = new Intent(
						TaskExtentionActivity.this,
						TaskProgressionStatusActivity.class);
				taskProgressionActivity.putExtra("task", task);
				taskProgressionActivity.putExtra("fromCloseScreen", false);
				TaskExtentionActivity.this.startActivity(taskProgressionActivity);
			}
		});
		taskUnSyncImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				Intent taskProgressionActivity = new Intent(
						TaskExtentionActivity.this,
						TaskProgressionStatusActivity.class);
				taskProgressionActivity.putExtra("task", task);
				taskProgressionActivity.putExtra("fromCloseScreen", false);
				TaskExtentionActivity.this.startActivity(taskProgressionActivity);
			}
		});
	}
	/**
	 * Refreshes the cached value that matches the mode from the stored record; any mode other than
	 * arrival or adjust is looked up as restore. A missing record or bad JSON leaves the cached
	 * values untouched.
	 */
	private void getExistingRecord() {
		TaskExtention taskExtentionVO=new TaskExtention();
		taskExtentionVO.setTask_id(task.getTaskId());
		if("arrival".equalsIgnoreCase(from)){
			taskExtentionVO.setDataType("updateTaskETA");
		}else if("adjust".equalsIgnoreCase(from)){
			taskExtentionVO.setDataType("updateExecutingTaskECTAndPropagate");
		}else{
			taskExtentionVO.setDataType("updateTaskMinimumDetails");
		}
		TaskExtention taskExtention=DelegateTaskAPI.getInstance().getTaskExtention(taskExtentionVO);
		if(taskExtention!=null){
			String data=taskExtention.getData();
			try {
				JSONObject taskDataObject=new JSONObject(data);
				if("arrival".equalsIgnoreCase(from)){
					JSONObject paramObject = taskDataObject.getJSONObject("params");
					estimatedArrivalTime=(String) paramObject.get("estimatedArrivalTime");
				}else if("adjust".equalsIgnoreCase(from)){
					JSONObject paramObject = taskDataObject.getJSONObject("params");
					expectedCompletionTime=(String) paramObject.get("expectedCompletionTime");
				}else{
					serviceRestoreTimeInEpochSeconds=String.valueOf(taskDataObject.getJSONObject("params").get("serviceRestoreTimeInEpochSeconds"));
				}
				
			} catch (Exception e) {
			}
		}
	}


}
