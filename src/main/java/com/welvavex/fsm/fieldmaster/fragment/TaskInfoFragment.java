/*
 * Shows one field-service task's details inside the task list/map screen and moves the task
 * through its status workflow from two footer buttons. setDetails reloads the task by id from the
 * local task store, fills the detail panels and records the task's index in the static position,
 * which the arrow buttons, the progression handlers and the options dialogs all read. Each button
 * maps the current status code (FDS, DIS, ONR, INP, COM, INC) to a progression method, updates and
 * saves the task, passes the progression to the hosting activity, then redraws. The options grid
 * opens related screens; its travel entry builds a timesheet event whose distance comes from
 * progression coordinates or from recorded location events. A broadcast receiver, registered in
 * onResume and unregistered in onPause, refreshes the sync-status icon when another screen reports
 * a progression change.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationDataProviderHelper;
import com.welvavex.fsm.android.indus.locus.ServerSync.LocationEvent;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.AssetMapActivity;
import com.welvavex.fsm.fieldmaster.activity.CloneTaskActivity;
import com.welvavex.fsm.fieldmaster.activity.FileAttachmentActivity;
import com.welvavex.fsm.fieldmaster.activity.FormListActivity;
import com.welvavex.fsm.fieldmaster.activity.HistoricalAttchmentsActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.MyTasksLandscapeViewHandler;
import com.welvavex.fsm.fieldmaster.activity.PartsActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseWorkHours;
import com.welvavex.fsm.fieldmaster.activity.TaskExtentionActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskHistoryActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskPhotoActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskProgressionStatusActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskRejectionReason;
import com.welvavex.fsm.fieldmaster.activity.TaskSiteHistoryActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetGenericActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetTravelActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetSummaryActivity;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderMainActivity;
import com.welvavex.fsm.fieldmaster.adapter.CustomGridViewAdapter;
import com.welvavex.fsm.fieldmaster.adapter.Item;
import com.welvavex.fsm.fieldmaster.adapter.SiteInfoArrayAdapter;
import com.welvavex.fsm.fieldmaster.adapter.TaskCustomFieldArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.ListViewScrollHelper;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.i18n.address.Address;
import com.welvavex.fsm.fieldmaster.i18n.address.AddressFormatter;
import com.welvavex.fsm.fieldmaster.listener.OnClickEmailListener;
import com.welvavex.fsm.fieldmaster.listener.OnClickPhoneListener;
import com.welvavex.fsm.fieldmaster.listener.TaskMapListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.AccessTimeRestriction;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Info;
import com.welvavex.fsm.fieldmaster.service.task.to.Measurements;
import com.welvavex.fsm.fieldmaster.service.task.to.MetaInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.task.to.TemplateFormData;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.formcontrols.FormGenerator;
import com.welvavex.templatelibrary.to.TemplateDataInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <h1>My Tasks Task Detail Fragment</h1> This activity class is used for the My
 * tasks task list/map shared activity/ details fragment
 */
public class TaskInfoFragment extends MapInfoFragment {
	/**
	 * Shown only when the task's meta info carries one or more access time restrictions;
	 * addAccessRestrictions toggles it on each setDetails.
	 */
	LinearLayout accessRestrictionsLayout;
	TextView accessResrictionsTextView;
	RelativeLayout customerNameLayout;
	LinearLayout workOrderReferenceLayout;
	TextView workOrderReferenceTextView;
	/**
	 * Hosting screen, cast in onCreateView, so the fragment only works inside a MyTasksActivity;
	 * its prefs, myTasksViewHandler and progressTask are used throughout.
	 */
	protected MyTasksActivity activity;
	FileAttachmentDialogFragment fileAttachmentDialog = null;
	/**
	 * Static index of the shown task in TaskListFragment.currentTaskList, shared by every
	 * instance. setDetails sets it with indexOf, the arrow buttons step it, and the button
	 * handlers, photo counter and options dialogs read it, so it must stay within the list bounds.
	 */
	public static int position;
	ListView historicalInfoListView = null;

	/**
	 * Name passed to getDir for the app-private folder where photo files are looked up by file
	 * name; getDir creates the folder if it does not exist.
	 */
	private static final String INTERNAL_STORAGE_DIRECTORY = "Technician";
	/**
	 * Rebuilt each time the grid options dialog opens.
	 */
	CustomGridViewAdapter customGridAdapter;
	ActionBar actionBar;

	TaskCustomFieldArrayAdapter taskCustomFieldArrayAdapter = null;
	SiteInfoArrayAdapter siteInfoArrayAdapter = null;

	/**
	 * Overwritten with the current task's custom fields by both setDetails and
	 * showHistoricalAttachmentsLayout.
	 */
	List<CustomField> taskCustomFieldList = null;

	/**
	 * Phone and e-mail rows keep the contact value as their tag for the click listeners;
	 * setDetails clears tag and listener before refilling so a row does not keep the previous
	 * task's contact.
	 */
	TableRow mailTableRow, mobileTableRow, homePhoneTableRow, officePhoneTableRow, map_info_address_table_row;
	protected TextView task_customername;
	/**
	 * The options dialog currently on screen; the item handlers dismiss it through this field.
	 */
	AlertDialog levelDialog = null;
	/**
	 * Obscured wrapper over the default shared preferences, read for the stored work-start date,
	 * the Employee JSON and the force-accept setting.
	 */
	public SharedPreferences prefs = null;
	/**
	 * Set from the IS_MTRACK_ENABLED preference; when true the travel distance also uses location
	 * events recorded between the on-route and on-site times.
	 */
	private boolean isFieldLocateEnabled = false;
	
	/**
	 * Text templates parsed from a raw resource in onCreateView; getAccessDesctiption reads its
	 * accessTimesDescription, days and accessTimesList objects.
	 */
	JSONObject accessRestrictionsJsonObject = null;
	
	/**
	 * When null or "N", a task flagged outstanding (getOutstandingTask() == 1) gets the close and
	 * return actions; with "Y" it follows the normal status flow instead.
	 */
	String wm_forceaccept_outstanding_task = null;
	/**
	 * Chooses the night-shift window rather than the calendar day when looking up today's
	 * work-start timesheet record.
	 */
	boolean isNightshiftEmp = false;
	float x1, x2;
	float y1, y2;
	
	/**
	 * Replaced with a new instance on each resume so onPause unregisters exactly the receiver that
	 * was registered.
	 */
	private taskProgressionStatusBrodcastReceiver taskProgressionStatusreceiver;
	/**
	 * Receives the task progression status broadcast and redraws the sync icon for the task named
	 * in the intent.
	 */
	public class taskProgressionStatusBrodcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.printLog(this, "TaskProgressioinStatusActivity broadcastreceiver - intent.getExtras() - " + intent.getExtras());
			// A missing taskId extra gives -1; the lookup result is passed on as is, and
			// showTaskStatusIcon does nothing for a null task.
			long taskId = intent.getLongExtra("taskId", -1);
			Task task =  DelegateTaskAPI.getInstance().getTask(taskId);
			showTaskStatusIcon(task);
			
		}
	}

	/**
	 * Left empty, so the base class's call to show option controls has no effect here.
	 */
	@Override
	public void showOptions() {}

	/**
	 * Left empty, so the base class's call to hide option controls has no effect here.
	 */
	@Override
	public void hideOptions() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.println("*******TaskInfo fragment inside oncreate");
		activity = (MyTasksActivity) getActivity();
		Log.printLog(this,"TaskInfoFragment - oncreateview - TaskListFragment.currentTaskList - " + TaskListFragment.currentTaskList);

		// Reads go through the obscured wrapper so they match values written through the same
		// wrapper elsewhere.
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		isNightshiftEmp = activity.isNightShiftEmp();
		wm_forceaccept_outstanding_task = prefs.getString("wm_forceaccept_outstanding_task",null);
		// Parsed once per view creation; addAccessRestrictions reuses this object for every task
		// shown.
		accessRestrictionsJsonObject = Utils.parseJsonFromRawFolder(getString(R.string.accessresrictionsjson));
		
		if(prefs.getBoolean("IS_MTRACK_ENABLED", false))
			isFieldLocateEnabled = true;
		
		try {
			initiazeVariables(inflater, container);
			
			// The attachment icon opens the grid-based options dialog rather than a file picker.
			taskAttachment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					openTaskOptionsNewDialog();
				}
			});
			
			// Today's date as yyyy-MM-dd, taken once when the view is created; the click handlers
			// compare the stored workStartedDate against this value, not against the time of the
			// click.
			Date today = new Date();
			final String workStartedDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
			
			// Local midnight today, the start of the lookup window for technicians who do not work
			// nights.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			
			// Bounds of the current night-shift window from Utils, used only when isNightshiftEmp
			// is true.
			Date nightShiftStartDatetime = Utils.getNightshiftDay(1);
			Date nightShiftNextDateStartDatetime = Utils.getNightshiftDay(2);
			
			// Timesheet records of event definition 2015 in today's window: from midnight with no
			// end for day staff, or between the two night-shift bounds. Fetched once here and
			// captured by both button handlers.
			final List<TimeSheet> workShitRecord = DelegateTimeSheetAPI.getInstance().getTimeSheetDetailsByDate(new int[] {2015},!isNightshiftEmp ? calendar.getTime() : nightShiftStartDatetime,isNightshiftEmp ? nightShiftNextDateStartDatetime : null, 0L);
			
			// Before progressing, asks whether to start work when no work-start record exists for
			// today (empty list or no start time on the first record) and the work-start date
			// stored in preferences is not today. FDS tasks whose button reads reject, return or
			// accept skip the question.
			taskProgressionButton1.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Reloads the task by id so the status checks see the stored status, not the
					// possibly older list copy.
					Task taskfromlist = TaskListFragment.currentTaskList.get(position);
					final Task finalTask = DelegateTaskAPI.getInstance().getTask(taskfromlist.getTaskId());
					
					if ( workShitRecord == null || (workShitRecord != null && workShitRecord.size() == 0) || (workShitRecord != null && workShitRecord.size() != 0 && workShitRecord.get(0).getEventOccuredStartDt() == null)) {
						
						if((prefs.getString("workStartedDate", "") != null && !prefs.getString("workStartedDate", "").equalsIgnoreCase(workStartedDate))){
							// Accepting, rejecting or returning a freshly dispatched task does not
							// need the work-start question.
							if( finalTask.getTaskStatus().equalsIgnoreCase("FDS") && ((taskProgressionButton1.getText().toString().equalsIgnoreCase(getString(R.string.reject_task))) || (taskProgressionButton1.getText().toString().equalsIgnoreCase(getString(R.string.return_task))) || (taskProgressionButton1.getText().toString().equalsIgnoreCase(getString(R.string.accept_task))) )) {
								taskProgressionButton1(finalTask);
							} else {
								// "Later" is the positive button: it stores today as the
								// work-start date, so the question is not asked again today, and
								// then progresses the task. "Yes" opens the generic timesheet
								// screen and leaves the task unchanged.
								new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.WelvavexDialog)).setMessage(getString(R.string.work_notstarted_alertmessage)).setTitle(getString(R.string.alert))
								   .setPositiveButton(getResources().getText(R.string.later), new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   storingWorkStartedInPreferences();
										   taskProgressionButton1(finalTask);
										   dialog.cancel();
									   }

								   })
								   .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									   public void onClick(DialogInterface dialog, int id) {
										   startTimesheetGenericActivity();
										   dialog.cancel();
									   }
								   })
								.show();
							}
						} else {
							taskProgressionButton1(finalTask);
						}
                    } else {
                    	taskProgressionButton1(finalTask);
                    }
				}
			});
						
			// Same work-start question as the first button, but the exemption depends only on the
			// button text (reject, return or accept), whatever the task status.
			taskProgressionButton2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					System.out.println("taskProgressionButton2 - onclick");
					Task taskfromlist = TaskListFragment.currentTaskList.get(position);
					final Task finalTask = DelegateTaskAPI.getInstance().getTask(taskfromlist.getTaskId());
					System.out.println("TaskInfoFragment workstartdate from pref: " + prefs.getString("workStartedDate", ""));
						
					if ( workShitRecord == null || (workShitRecord != null && workShitRecord.size() == 0) || (workShitRecord != null && workShitRecord.size() != 0 && workShitRecord.get(0).getEventOccuredStartDt() == null )) {
					
						if( (prefs.getString("workStartedDate", "") != null && !prefs.getString("workStartedDate", "").equalsIgnoreCase(workStartedDate) ) && !(taskProgressionButton2.getText().toString().equalsIgnoreCase(getString(R.string.reject_task)) || taskProgressionButton2.getText().toString().equalsIgnoreCase(getString(R.string.return_task)) || taskProgressionButton2.getText().toString().equalsIgnoreCase(getString(R.string.accept_task))) ) {
							new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.WelvavexDialog)).setMessage(getResources().getText(R.string.work_notstarted_alertmessage)).setTitle(getResources().getText(R.string.alert))
							   .setPositiveButton(getResources().getText(R.string.later), new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   // Here the progression runs before today's date is stored;
									   // both happen before the dialog closes.
									   taskProgressionButton2(finalTask);
									   storingWorkStartedInPreferences();
									   
									   dialog.cancel();
								   }

							   })
							   .setNegativeButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   
									   startTimesheetGenericActivity();
									   dialog.cancel();
								   }
							   })
							.show();	
							
						} else {
							taskProgressionButton2(finalTask);
						}
						
					} else {
                    	taskProgressionButton2(finalTask);
                    }
				}
			});
			// Steps back one task; at index 0 it redraws the first task and hides the left arrow.
			// setDetails then recomputes both arrows from the new position.
			leftArrowImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (position > 0){
						position--;
						leftArrowImage.setEnabled(true);
						leftArrowImage.setClickable(true);
						leftArrowImage.setVisibility(View.VISIBLE);
						rightArrowImage.setVisibility(View.VISIBLE);
						setDetails(TaskListFragment.currentTaskList.get(position));
					}else if (position == 0){
						setDetails(TaskListFragment.currentTaskList.get(position));
						leftArrowImage.setVisibility(View.GONE);
					}
					// In map mode the map is reloaded so its selection follows the shown task; the
					// cast assumes the map toggle is only used with the landscape view handler.
					if(activity.prefs.getString("toggle", "").equals("map")) {
						((MyTasksLandscapeViewHandler) activity.myTasksViewHandler).loadTaskMap(activity,TaskListFragment.currentTaskList);
					}
				}

				

			});
			rightArrowImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Steps forward while a next task exists; at the last index it redraws that
					// task and hides the right arrow.
					if (position >= 0 && position < TaskListFragment.currentTaskList.size() - 1) {
						position++;
						rightArrowImage.setEnabled(true);
						rightArrowImage.setClickable(true);
						rightArrowImage.setVisibility(View.VISIBLE);
						leftArrowImage.setVisibility(View.VISIBLE);
						setDetails(TaskListFragment.currentTaskList.get(position));
					} else if (position == TaskListFragment.currentTaskList.size() - 1) {
						rightArrowImage.setVisibility(View.GONE);
						setDetails(TaskListFragment.currentTaskList.get(position));
					}
					if(activity.prefs.getString("toggle", "").equals("map")) {
						((MyTasksLandscapeViewHandler) activity.myTasksViewHandler).loadTaskMap(activity,TaskListFragment.currentTaskList);
					}
				}

			});
			// Starts the detail scroll view at the top after the view is wired.
			scroll.smoothScrollTo(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AndroidRuntimeException(e.getMessage());
		}
		return view;

	}
	
	/**
	 * Builds a timesheet event for definition 2015 from the stored Employee JSON and opens the
	 * generic timesheet screen. The work-start date is stored before launching, so coming back
	 * does not ask the question again today.
	 */
	private void startTimesheetGenericActivity() {
		TimeSheet timesheetEvent = new TimeSheet();
		final String employeeJson = prefs.getString("Employee", "");
		// The Employee preference must hold JSON; Gson returns null for an empty string, and the
		// getter calls that follow would then throw.
		Employee employeeObject = new Gson().fromJson(employeeJson, Employee.class);
		timesheetEvent.setPersonId(employeeObject.getResourceId());
		timesheetEvent.setSensorId(employeeObject.getDeviceId());
		timesheetEvent.setTenantId(employeeObject.getClientId());
		timesheetEvent.setEventDefinitionId(2015);
		Intent intent = new Intent(activity,TimeSheetGenericActivity.class);
		intent.putExtra("timesheet", timesheetEvent);
		storingWorkStartedInPreferences();
		startActivity(intent);
	}
	
	
    /**
     * Writes today's yyyy-MM-dd date under workStartedDate through a fresh obscured wrapper, which
     * both button handlers compare against.
     */
    private void storingWorkStartedInPreferences() {
	   	 	SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
			Date today = new Date();
			final String workStartedDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
			prefs.edit();
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("workStartedDate", workStartedDate);
			// commit writes synchronously, so the value is in place before any screen started next
			// reads it.
			prefsEditor.commit();
   }
	
	/**
	 * Both buttons are switched together so neither can start a second progression while one is
	 * running.
	 */
	private void enableDisableTaskProgressionButtons(final boolean status) {
		taskProgressionButton2.setEnabled(status);
		taskProgressionButton1.setEnabled(status);
		taskProgressionButton2.setClickable(status);
		taskProgressionButton1.setClickable(status);
	}
	
	/**
	 * Second-button action. An outstanding task (force-accept null or "N") or an FDS task maps to
	 * rejectTask; DIS to onSite; ONR or INP to onRouteAborted. Rejecting and suspending an INP
	 * task go through a confirmation in alerTaskDialog with no local change here. Otherwise the
	 * status is changed, saved, sent to the activity and redrawn. Example: a DIS task maps to
	 * onSite, becomes INP, and its buttons then read closure info and suspend.
	 */
	private void taskProgressionButton2(Task task){
		DelegateTaskAPI delegateTapiObject = DelegateTaskAPI.getInstance();
		
		enableDisableTaskProgressionButtons(false);
		
		Task taskfromlist = TaskListFragment.currentTaskList.get(position);
		System.out.println("taskProgressionButton2 taskfromlist - " + taskfromlist);
		System.out.println("taskProgressionButton2 task - " + task);
		
		String taskStatus = task.getTaskStatus();
		String taskAction = null;
		
		// Outstanding tasks take the reject branch before any status check, unless force-accept is
		// "Y".
		if (task.getOutstandingTask() == 1 && (wm_forceaccept_outstanding_task == null || (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task.equalsIgnoreCase("N")))){
			taskAction = getString(R.string.rejectTask);
		} else if (taskStatus.equalsIgnoreCase("FDS")) {
			taskAction = getString(R.string.rejectTask);
		} else if (taskStatus.equalsIgnoreCase("DIS")) {
			taskAction = getString(R.string.onSite);
		} else if (taskStatus.equalsIgnoreCase("ONR")
				|| taskStatus.equalsIgnoreCase("INP")) {
			taskAction = getString(R.string.onRouteAborted);
		}
		// Other statuses (COM, INC) leave the method null, so nothing is sent; only the delayed
		// re-enable below runs.
		TaskProgression tp = new TaskProgression();
		tp.setTaskId(task.getTaskId());
		tp.setMethod(taskAction);
		if (tp.getMethod() != null) {
			// An INP task maps to onRouteAborted, which constructAlert carries out on "Yes" as a
			// suspend back to DIS.
			if (tp.getMethod().equalsIgnoreCase(getString(R.string.rejectTask)) || taskStatus.equalsIgnoreCase("INP")) {
				alerTaskDialog(tp, task);
			} else {
				if (tp.getMethod().equals(getString(R.string.onSite))) {
					task.setTaskStatus("INP");
				} else if (tp.getMethod().equals(getString(R.string.onRouteAborted))) {
						// Quitting travel records the quit text in the progression's meta info and
						// returns the task to DIS.
						MetaInfo metaInfo = new MetaInfo();
						metaInfo.setTaskProgressionString(getString(R.string.quit_task));
						tp.setMetaInfo(metaInfo);
						task.setTaskStatus("DIS");
				} else if (tp.getMethod().equals(getString(R.string.rejectTask))) {
						task.setTaskStatus("RET");
						task.setActive(0);
				}
				// Saved locally before the activity sends the progression, then the list entry at
				// position is replaced so navigation shows the new status.
				delegateTapiObject.updateTask(task);
				activity.progressTask(tp);
				final Task currentTask = task;
				setDetails(currentTask);
				if (TaskListFragment.currentTaskList != null && position >= 0)
					TaskListFragment.currentTaskList.set(position, currentTask);
			}
		}
		
		// Buttons come back after 3000 ms, so repeated taps within three seconds do not start a
		// second progression.
		taskProgressionButton2.postDelayed(new Runnable(){
            public void run(){
            	enableDisableTaskProgressionButtons(true);
            }
        }, 3000);
	}
	
	/**
	 * First-button action. An outstanding task (force-accept null or "N") or an INP task opens the
	 * close screen with the list's copy of the task. Otherwise FDS maps to acceptTask and becomes
	 * DIS, DIS to onRoute and becomes ONR, ONR to onSite and becomes INP; the task is saved, sent
	 * and redrawn. Example: accepting an FDS task leaves it DIS with buttons reading travel and
	 * on-site.
	 */
	private void taskProgressionButton1(Task task){
		DelegateTaskAPI delegateTapiObject = DelegateTaskAPI.getInstance();
		
		enableDisableTaskProgressionButtons(false);
		Task taskfromlist = TaskListFragment.currentTaskList.get(position);
		System.out.println("taskProgressionButton1 taskfromlist - " + taskfromlist);
		System.out.println("taskProgressionButton1 task - " + task);
		
		String taskStatus = task.getTaskStatus();
		if (task.getOutstandingTask() == 1  && (wm_forceaccept_outstanding_task == null || (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task.equalsIgnoreCase("N")))){
			Intent intent = new Intent(activity, TaskCloseActivity.class);
			// Stored task start and end dates and times are removed so the close screen starts
			// without values left from another task.
			clearingTaskDatePref();
			intent.putExtra("closeTaskObject", TaskListFragment.currentTaskList.get(position));
			startActivity(intent);
		} else if (taskStatus.equalsIgnoreCase("INP")) {
			Intent intent = new Intent(activity, TaskCloseActivity.class);
			clearingTaskDatePref();
			intent.putExtra("closeTaskObject", TaskListFragment.currentTaskList.get(position));
			startActivity(intent);
		
		} else {
			String taskAction = null;
				// Only FDS, DIS and ONR are mapped here; COM and INC tasks have their buttons
				// hidden by setDetails.
				if (taskStatus.equalsIgnoreCase("FDS")) {
					taskAction = getString(R.string.acceptTask);
				} else if (taskStatus.equalsIgnoreCase("DIS")) {
					taskAction = getString(R.string.onRoute);
				} else if (taskStatus.equalsIgnoreCase("ONR")) {
					taskAction = getString(R.string.onSite);
				}
				TaskProgression tp = new TaskProgression();
				tp.setTaskId(task.getTaskId());
				tp.setMethod(taskAction);
					if (tp.getMethod().equals(getString(R.string.acceptTask))) {
						task.setTaskStatus("DIS");
					} else if (tp.getMethod().equals(getString(R.string.onRoute))) {
						task.setTaskStatus("ONR");
					} else if (tp.getMethod().equals(getString(R.string.onSite))) {
						task.setTaskStatus("INP");
					}
					
				delegateTapiObject.updateTask(task);
			    if (tp.getMethod() != null) {
					activity.progressTask(tp);
				}
				final Task currentTask = task;
				setDetails(currentTask);
				if (TaskListFragment.currentTaskList != null && position >= 0){
					TaskListFragment.currentTaskList.set(position, currentTask);	
				}
		}
				
		// Re-enables both buttons after 3000 ms, the same lock used by the second button.
		taskProgressionButton1.postDelayed(new Runnable(){
            public void run(){
            	enableDisableTaskProgressionButtons(true);
            }
        }, 3000);

	}
	

	/**
	 * Removes the four task date and time keys, each with its own synchronous commit.
	 */
	private void clearingTaskDatePref() {
		prefs.edit().remove("taskStartDate").commit();
		prefs.edit().remove("taskEndDate").commit();
		prefs.edit().remove("taskStartTime").commit();
		prefs.edit().remove("taskEndTime").commit();
	}

	/**
	 * Shows a stored photo from the private photo folder in a dialog titled with the file name;
	 * used for closed tasks, whose photos are not opened for editing.
	 */
	public void showImage(FileUpload fileUpload){
			File imgFile = new  File(new ContextWrapper(activity.getApplicationContext()).getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE), fileUpload.getFileName());
			System.out.println(" imgFile -- " + imgFile.exists());
			Uri imageuri =	Uri.fromFile(imgFile);

			final Dialog mProgressdialog = new Dialog(activity);
			mProgressdialog.setTitle(fileUpload.getFileName());
			mProgressdialog.setContentView(activity.getLayoutInflater().inflate(R.layout.photo_layout, null));
			ImageView image = (ImageView) mProgressdialog.findViewById(R.id.photo_image);
			Button buttonCloseIcon = (Button) mProgressdialog.findViewById(R.id.photo_image_close);	    
			image.setImageURI(imageuri);
			buttonCloseIcon.setOnClickListener(new  OnClickListener() {

				@Override
				public void onClick(View v) {
					mProgressdialog.dismiss();
				}
			});
			mProgressdialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the field holds the receiver registered by the
		// last resume.
		activity.unregisterReceiver(taskProgressionStatusreceiver);
    }
	
	/**
	 * Rebuilds the photo strip from the task's jpg Image uploads: each row has a thumbnail, the
	 * upload's label and a delete icon. For COM or INC tasks tapping shows the photo read-only and
	 * delete is hidden; otherwise tapping opens the photo screen and delete asks for confirmation.
	 * An empty or null upload list hides the section.
	 */
	private void loadPhotos(final Task currentTask) {

		String fileName;
		File imgFile;
		File imgDirectory = new ContextWrapper(activity.getApplicationContext()).getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE);
				
		// Found through the activity rather than this fragment's view, so it depends on
		// innerphotolayout being in the activity's current hierarchy.
		final LinearLayout mainLayout = (LinearLayout) activity.findViewById(R.id.innerphotolayout);
		// Old rows are removed first so switching tasks does not pile up thumbnails.
		if (mainLayout.getChildCount() > 0){
			mainLayout.removeAllViews();
		}
		List<FileUpload> fileUploadlist = DelegateFileUploadAPI.getInstance().getFileUploadList(currentTask.getTaskId(), "jpg", "Image");
		if(fileUploadlist != null && fileUploadlist.size() > 0){
		for(final FileUpload finalFileUpload : fileUploadlist){
			fileName = finalFileUpload.getFileName();
			imgFile = new  File(imgDirectory, fileName);
			
			// The section is shown once any listed file exists on disk; rows are still added for
			// uploads whose file is missing.
			if(imgFile.exists() && photoLayout.getVisibility() != View.VISIBLE){
				photoLayout.setVisibility(View.VISIBLE);
			}
			 View view = activity.getLayoutInflater().inflate(R.layout.file_layout, null);
		        ImageView imageViewImage =  (ImageView) view.findViewById(R.id.thumbnailImage);
		        TextView textViewAttachmentDescription =  (TextView) view.findViewById(R.id.attachmentdescription);
		        final ImageView imageViewdeleteAttachment    =  (ImageView) view.findViewById(R.id.deleteattachmentIcon);
		        // getBitmap returns null for uploads whose location starts with /data, and the
		        // thumbnail then keeps its layout default.
		        Bitmap bitmap1 = getBitmap(finalFileUpload);
		        
		        if(bitmap1 != null){
		        	imageViewImage.setImageBitmap(bitmap1);
		        }
		        textViewAttachmentDescription.setText(finalFileUpload.getLabel());
		        imageViewImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(currentTask.getTaskStatus().equalsIgnoreCase("COM") || currentTask.getTaskStatus().equalsIgnoreCase("INC")){
							showImage(finalFileUpload);
						}else{
							Intent intent = new Intent(activity, TaskPhotoActivity.class);
							intent.putExtra("fileUploadObject",  finalFileUpload);
							intent.putExtra("taskObject", currentTask);
							startActivity(intent);
						}
					}
				});
		        
		        if(currentTask.getTaskStatus().equalsIgnoreCase("COM") || currentTask.getTaskStatus().equalsIgnoreCase("INC")){
		        	imageViewdeleteAttachment.setVisibility(View.GONE);
		        }else{
		        	imageViewdeleteAttachment.setOnClickListener(new OnClickListener() {
		        		@Override
		        		public void onClick(View v) {
		        			try {
		        				new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.WelvavexDialog)).setMessage(activity.getString(R.string.doyouwant_to_delete) + finalFileUpload.getLabel() + " ?").setTitle(activity.getString(R.string.alert))
		        				.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
		        					public void onClick(DialogInterface dialog, int id) {

		        						// Deleting removes the file from the private folder, the
		        						// row from the strip and the upload record by file name,
		        						// in that order.
		        						File  imageFile = new  File(new ContextWrapper(activity.getApplicationContext()).getDir(INTERNAL_STORAGE_DIRECTORY, Context.MODE_PRIVATE), finalFileUpload.getFileName());
		        						if(imageFile.exists()){
		        							imageFile.delete();
		        						}

		        						// Relies on the delete icon being a direct child of the
		        						// row's RelativeLayout root in file_layout.
		        						RelativeLayout itemToRemove  = (RelativeLayout) imageViewdeleteAttachment.getParent();
		        						mainLayout.removeView(itemToRemove);
		        						DelegateFileUploadAPI.getInstance().deleteByFileName( finalFileUpload.getFileName());
		        						// When the last row goes, the whole photo section is
		        						// hidden.
		        						if (mainLayout.getChildCount() <= 0){
		        							System.out.println("No photos available");
		        							photoLayout.setVisibility(View.GONE);
		        						}
		        					}
		        				})
		        				.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
		        					public void onClick(DialogInterface dialog, int id) {
		        						dialog.cancel();
		        					}
		        				})
		        				.show();
		        			} catch (Exception e1) {
		        				e1.printStackTrace();
		        			}
		        		}
		        	});
		        }
			mainLayout.addView(view);
			}
		}else{
			photoLayout.setVisibility(View.GONE);

		}
	}
		
	/**
	 * Makes a 125x125 thumbnail. A location not starting with /data is treated as a getDir folder
	 * name; the decoded image is scaled into the square without keeping its aspect ratio. For
	 * example, a 1000x750 photo is squeezed to 125x125. A failed decode still returns a blank
	 * 125x125 bitmap; a /data location returns null.
	 */
	private Bitmap getBitmap(FileUpload fileUpload){
		String filePath = fileUpload.getFileLocation();
		String fileName = fileUpload.getFileName();
		if(!filePath.startsWith("/data")){
			File directory = new ContextWrapper(activity).getDir(fileUpload.getFileLocation(), Context.MODE_PRIVATE);
			File imgFile = new  File(directory, fileName);
			Uri fileuri =	Uri.fromFile(imgFile);
			BitmapFactory.Options options= new BitmapFactory.Options();
	    	Bitmap bitmap = Bitmap.createBitmap(125,125, Bitmap.Config.ARGB_8888);
	    	Canvas c = new Canvas(bitmap);
	    	Bitmap b = BitmapFactory.decodeFile(fileuri.getPath(),options);
	   if(b != null){
	    	c.drawBitmap(b, new Rect( 0, 0,b.getWidth(), b.getHeight()), new Rect(0, 0, 125, 125), null);
	   }
	    	return bitmap;
		}

		return null;

	}
	
	/**
	 * Builds two option lists and shows one in a grid dialog: gridViewArray for open tasks and
	 * gridViewArray1, which replaces it for COM or INC tasks. Capability checks through
	 * TechAuthorizationUtil gate most entries. The click handler finds the action by comparing the
	 * tapped item's title with the string resources, so each option is identified by its displayed
	 * text.
	 */
	public void openTaskOptionsNewDialog() {
		ArrayList<Item> gridViewArray = new ArrayList<>();
		ArrayList<Item> gridViewArray1 = new ArrayList<>();
		ArrayList<Item> gridViewArray2 = new ArrayList<>();
		
		final Resources resources = activity.getResources();
		Task taskfromlist = TaskListFragment.currentTaskList.get(position);
		// Reloaded by id so the status used to build and run the options is the stored one.
		final Task task = DelegateTaskAPI.getInstance().getTask(taskfromlist.getTaskId());
		
		Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.chargeble_travel_option);
		Bitmap icon1 = BitmapFactory.decodeResource(getResources(),R.drawable.attach_sitehistroy_option);
		Bitmap icon2 = BitmapFactory.decodeResource(getResources(),R.drawable.attach_clonetask_option);
		Bitmap icon3 = BitmapFactory.decodeResource(getResources(),R.drawable.time_options);
		Bitmap icon4 = BitmapFactory.decodeResource(getResources(),R.drawable.attach_photo_option);
		Bitmap icon5 = BitmapFactory.decodeResource(getResources(),R.drawable.attach_forms_option);
		Bitmap icon6 = BitmapFactory.decodeResource(getResources(),R.drawable.parts_yellow_option);
		Bitmap icon7 = BitmapFactory.decodeResource(getResources(),R.drawable.fuel_options);
		Bitmap icon8 = BitmapFactory.decodeResource(getResources(),R.drawable.team_contacts_navoptioins_icon);
		Bitmap icon9 = BitmapFactory.decodeResource(getResources(),R.drawable.closure_attributes);
		Bitmap icon10 = BitmapFactory.decodeResource(getResources(),R.drawable.work_order2);
		Bitmap icon11 = BitmapFactory.decodeResource(getResources(),R.drawable.baseline_list1);
		

		// An FDS task that is not outstanding, or any FDS task when force-accept is "Y", gets only
		// navigate before the common entries below. Example: an FDS task with outstanding 1 and
		// force-accept null falls to the full list in the else branch.
		if ( task.getTaskStatus().equalsIgnoreCase("FDS") && task.getOutstandingTask() == 0 || ( task.getTaskStatus().equalsIgnoreCase("FDS") && wm_forceaccept_outstanding_task!= null && wm_forceaccept_outstanding_task.equalsIgnoreCase("Y"))) {
			gridViewArray.add(new Item(icon8, getText(R.string.navigate).toString()));
			
		} else {
		
			gridViewArray.add(new Item(icon, getText(R.string.enter_travel_task).toString()));
			gridViewArray.add(new Item(icon8, getText(R.string.navigate).toString()));
			// Arrival time can be entered only while travelling (ONR) and with the matching
			// capability.
			if (task.getTaskStatus().equalsIgnoreCase("ONR")){
				if(TechAuthorizationUtil.hasCapability("myTasksEnterEstimatedArrivalTimeAccess")){
					gridViewArray.add(new Item(icon3, getText(R.string.enter_arrival_time).toString()));
				}
			}
			
			gridViewArray.add(new Item(icon3, getText(R.string.enter_task_hours).toString()));
			if (TechAuthorizationUtil.hasCapability("myTasksEnterPartsAccess")) {
				gridViewArray.add(new Item(icon6, getText(R.string.select_part).toString()));
			}
			if (TechAuthorizationUtil.hasCapability("myTasksAttachPhotosAccess")) {
				gridViewArray.add(new Item(icon4, getText(R.string.attach_photos).toString()));
			}
			if (TechAuthorizationUtil.hasCapability("myTasksAttachFormsAccess")) {
				gridViewArray.add(new Item(icon5, getText(R.string.attach_files).toString()));
			}
			if (task.getTaskStatus().equalsIgnoreCase("INP") && TechAuthorizationUtil.hasCapability("myTasksAdjustCompletionTime")) {
				gridViewArray.add(new Item(icon3, getText(R.string.adjust_completion_time).toString()));
			}
			if (TechAuthorizationUtil.hasCapability("myTasksEnterServiceRestoredTimeAccess")) {
				gridViewArray.add(new Item(icon3, getText(R.string.enter_servicerestore_time).toString()));
			}
			// Closure attributes appear only when the task has at least one template id to fill
			// in.
			if (TechAuthorizationUtil.hasCapability("myTasksEnterClosureAttributesAccess")) {
				if (task.getMetaInfo() != null
						&& task.getMetaInfo().getTemplateIdArray() != null
						&& task.getMetaInfo().getTemplateIdArray().length > 0)
					gridViewArray.add(new Item(icon9, getText(R.string.closureattributes).toString()));
			}
			if (TechAuthorizationUtil.hasCapability("timesheetSummaryViewTimesheetSummary")) {
				gridViewArray.add(new Item(icon11, getText(R.string.TS_1009).toString()));
			}
		}
		
		// Fuel stations is offered on both lists only when the platform's play services are
		// available.
		if(TechAppContextProvider.isGooglePlayServicesAvailable()){
			gridViewArray.add(new Item(icon7, getText(R.string.fuel_stations).toString()));
			gridViewArray1.add(new Item(icon7, getText(R.string.fuel_stations).toString()));
		}
	
		// Closed tasks always get navigate, travel and work hours, plus the capability-gated
		// entries below.
		gridViewArray1.add(new Item(icon8, getText(R.string.navigate).toString()));
		gridViewArray1.add(new Item(icon, getText(R.string.enter_travel_task).toString()));
		gridViewArray1.add(new Item(icon, getText(R.string.work_hours).toString()));
		if (TechAuthorizationUtil.hasCapability("myTasksViewSiteHistoryAccess")) {
			// Site history, clone, work-order approval and fuel stations are added to both lists,
			// so they also follow the restricted FDS list.
			gridViewArray.add(new Item(icon1, getText(R.string.site_history).toString()));
			gridViewArray1.add(new Item(icon1, getText(R.string.site_history).toString()));
		}

		if (TechAuthorizationUtil.hasCapability("myTasksCloneTaskAccess") || TechAuthorizationUtil.hasCapability("myTasksCloneTaskSelfAssignmentAccess") ) {
			gridViewArray.add(new Item(icon2, getText(R.string.clone_task).toString()));
			gridViewArray1.add(new Item(icon2, getText(R.string.clone_task).toString()));
		}
		if (TechAuthorizationUtil.hasCapability("myTasksEnterPartsAccess")) {
			gridViewArray1.add(new Item(icon6, getText(R.string.parts).toString()));
		}
		if (TechAuthorizationUtil.hasCapability("myTasksEnterClosureAttributesAccess")) {
			gridViewArray1.add(new Item(icon9, getText(R.string.closureattributes).toString()));
		}
		
		if (TechAuthorizationUtil.hasCapability("timesheetSummaryViewTimesheetSummary")) {
			gridViewArray1.add(new Item(icon11, getText(R.string.TS_1009).toString()));
		}
		
		if(task.getWorkOrderReference() != null && TechAuthorizationUtil.hasCapability("myTasksWOTimesheetApproval")){
			gridViewArray.add(new Item(icon10, getText(R.string.workorder_timesheet_approval).toString()));
			gridViewArray1.add(new Item(icon10, getText(R.string.workorder_timesheet_approval).toString()));
		}

		// For closed tasks the grid shows the second list; the handler's copy below points to the
		// same list.
		if (task.getTaskStatus().equalsIgnoreCase("COM")
				|| task.getTaskStatus().equalsIgnoreCase("INC")) {
			gridViewArray = gridViewArray1;
		}
		final ArrayList<Item> finalGridViewArray = gridViewArray;
		Builder dBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.WelvavexDialog));

		View view = activity.getLayoutInflater().inflate(R.layout.task_options_popup_layout, null);

		GridView taskOptioinsGridView = (GridView) view.findViewById(R.id.taskOptionsGridView);
		customGridAdapter = new CustomGridViewAdapter(activity,R.layout.row_gridview, gridViewArray);
		taskOptioinsGridView.setAdapter(customGridAdapter);
		// The handler's position parameter is the grid index and hides the static task position
		// inside this listener.
		taskOptioinsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				// Travel entry: builds a new travel event (definition 2018, priority 8) from the
				// stored Employee JSON. A closed task puts the external task reference and "1"
				// under keys 3012 and 3011 in the start attributes; an open task puts them in the
				// end attributes and adds a distance under 3015.
				if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.enter_travel_task).toString())){
					TimeSheet unfinishedTimesheet = getUnfinishedTimesheetEvent();
					Intent intent = new Intent(activity, TimeSheetTravelActivity.class);
					TimeSheet timesheetEvent = new TimeSheet();
					final String employeeJson = prefs.getString("Employee", "");
					Employee employeeObject = new Gson().fromJson(employeeJson, Employee.class);
					timesheetEvent.setPersonId(employeeObject.getResourceId());
					timesheetEvent.setSensorId(employeeObject.getDeviceId());
					timesheetEvent.setTenantId(employeeObject.getClientId());
					timesheetEvent.setEventName(resources.getString(R.string.TS_2018));
					timesheetEvent.setEventDefinitionId(2018);
					timesheetEvent.setPriority(8);

					Map<Integer, String> startAttributes = new HashMap<Integer, String>();
					Map<Integer, String> endAttributes = new HashMap<Integer, String>();
					String taskStatus = task.getTaskStatus();
					if(taskStatus.equalsIgnoreCase("COM") || taskStatus.equalsIgnoreCase("INC") ){
						startAttributes.put(3012, task.getExternalTaskReference());
						startAttributes.put(3011, "1");
						timesheetEvent.setStartAttributes(startAttributes);
					}else{
						endAttributes.put(3012, task.getExternalTaskReference());
						endAttributes.put(3011, "1");
						timesheetEvent.setEndAttributes(endAttributes);

						DelegateTaskAPI  delegateTaskAPI = DelegateTaskAPI.getInstance();
						// The loop keeps the last onRoute and last onSite progressions: their
						// times become the event's start and end and their coordinates feed the
						// distance. Coordinates stay -1 when the matching progression is missing.
						List<TaskProgression> taskProgression = delegateTaskAPI.getTaskProgressionForTaskId(task.getTaskId());
						if(taskProgression != null && taskProgression.size() >0){
							long onRouteTimestamp = 0;
							long onSiteTimestamp = 0;
							double onRouteLatitude = -1,onRouteLongitude = -1, onSiteLatitude = -1, onSiteLongitude = -1;
							for(int i=0;i<taskProgression.size();i++){
								TaskProgression tp = taskProgression.get(i);
								String method = taskProgression.get(i).getMethod();
								if(method.equalsIgnoreCase("onRoute")){
									timesheetEvent.setEventOccuredStartDt(tp.getOccuredTime());
									onRouteTimestamp = tp.getOccuredTime().getTime();
									onRouteLatitude = tp.getLatitude();
									onRouteLongitude = tp.getLongitude();

								}else if(method.equalsIgnoreCase("onSite")){
									timesheetEvent.setEventOccuredEndDt(tp.getOccuredTime());
									onSiteLatitude = tp.getLatitude();
									onSiteLongitude = tp.getLongitude();
									onSiteTimestamp = tp.getOccuredTime().getTime();
								}
							}
							// With location tracking on, the larger of the tracked distance and
							// the coordinate distance is stored. Example: tracked 12.0 and
							// coordinate 9 store "12.0"; tracked 3.0 and coordinate 9 store "9",
							// because the coordinate value is cast to long first.
							if(isFieldLocateEnabled){
								double distance = calculateDistanceFromFieldLocate(onRouteTimestamp, onSiteTimestamp);
								double calculatedDistFromGPS = 0;
								if(onRouteLatitude != -1 && onRouteLongitude != -1 && onSiteLatitude != -1 && onSiteLongitude != -1){
									calculatedDistFromGPS = distance(onRouteLatitude, onRouteLongitude, onSiteLatitude, onSiteLongitude);
								}
								if(distance > calculatedDistFromGPS)
									endAttributes.put(3015, String.valueOf(distance));
								else
									endAttributes.put(3015, String.valueOf((long)calculatedDistFromGPS));
							}else{
								// Without tracking, a distance is stored only when both
								// progressions supplied coordinates.
								if(onRouteLatitude != -1 && onRouteLongitude != -1 && onSiteLatitude != -1 && onSiteLongitude != -1){
									double distance = distance(onRouteLatitude, onRouteLongitude, onSiteLatitude, onSiteLongitude);
									endAttributes.put(3015, String.valueOf((long)distance));
								}
							}
						}
					}
					// An open travel event (started, not ended) is resumed only when its 3012
					// start or end attribute equals this task's id as a string; an open event for
					// anything else blocks a new one with an error alert.
					if (unfinishedTimesheet != null) {
						System.out.println("unfinishedTimesheet ==>>>> " + unfinishedTimesheet);
						if ((unfinishedTimesheet.getStartAttributes() != null 
								&& unfinishedTimesheet.getStartAttributes().get(3012) != null 
								&& unfinishedTimesheet.getStartAttributes().get(3012).equalsIgnoreCase(String.valueOf(task.getTaskId())))
								|| (unfinishedTimesheet.getEndAttributes() != null
										&&  unfinishedTimesheet.getEndAttributes().get(3012) != null
										&&  unfinishedTimesheet.getEndAttributes().get(3012).equalsIgnoreCase(String.valueOf(task.getTaskId())))) {

							intent.putExtra("timesheet", unfinishedTimesheet);
							intent.putExtra("action", "init");
							intent.putExtra("taskId",String.valueOf(task.getExternalTaskReference()));
							startActivity(intent);
						} else {
							ExceptionUtil
							.showErrorAlert(
									activity,
									activity.getString(R.string.unfinished_travelevent_msg));
						}
					} else {
						intent.putExtra("timesheet", timesheetEvent);
						intent.putExtra("action", "init");
						intent.putExtra("taskId",String.valueOf(task.getExternalTaskReference()));
						startActivity(intent);
					}
					levelDialog.dismiss();
				}else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.site_history).toString())){
					// Site history and cloning need a connection; offline the user gets an error
					// alert and the dialog closes.
					if (ServiceHelper.isInternetConnectionAvailable()) {
						Intent intent = new Intent(activity, TaskSiteHistoryActivity.class);
						intent.putExtra("task", task);
						activity.startActivity(intent);
					} else {
						ExceptionUtil.showErrorAlert(getActivity(), getResources().getText(R.string.nodataforsitehistory).toString());
					}
					levelDialog.dismiss();
				}else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.clone_task).toString())){
					if (ServiceHelper.isInternetConnectionAvailable()) {
						Intent intent = new Intent(activity, CloneTaskActivity.class);
						intent.putExtra("task", task);
						activity.startActivity(intent);
					} else {
						ExceptionUtil.showErrorAlert(activity, getString(R.string.nodataforcratetask));
					}
					levelDialog.dismiss();

				}else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.work_hours).toString()) || finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.enter_task_hours).toString())){
					Intent intent = new Intent(activity, TaskCloseWorkHours.class);
					intent.putExtra("task", task);
					startActivity(intent);
					levelDialog.dismiss();
				}else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.attach_photos).toString())){
					// getPhotoIndex returns -1 once the task has five photos; below that a new
					// upload named taskId_currentMillis.jpg is prepared, for example 42_ followed
					// by the clock's milliseconds for task 42.
					int index = getPhotoIndex();
					if (index != -1) {
						Intent intent = new Intent(activity, TaskPhotoActivity.class);
						FileUpload fileUpload = new FileUpload();
						fileUpload.setFileName(task.getTaskId() + "_" + System.currentTimeMillis() + ".jpg");
						fileUpload.setReferenceId(task.getTaskId());
						intent.putExtra("fileUploadObject",  fileUpload);
						intent.putExtra("taskObject", task);
						startActivity(intent);
					} else {
						ExceptionUtil.showErrorAlert(activity,
								activity.getResources().getString(R.string.task_photo_limit));
					}
					
					levelDialog.dismiss();
				}else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.attach_files).toString())){
					Intent intent = new Intent(activity, FileAttachmentActivity.class);
					intent.putExtra("task", task);
					startActivity(intent);
					levelDialog.dismiss();
					
				}else if (finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.parts).toString()) || finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.select_part).toString())) {
					Intent intent = new Intent(activity, PartsActivity.class);
					intent.putExtra("task", task);
					startActivity(intent);
					levelDialog.dismiss();
					
				}else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.fuel_stations).toString())){
						// Uses the first address; both coordinates must be non-zero. A geo URI
						// with the query Fuel Stations at zoom 16 is opened, and a failed launch
						// shows a toast.
						if(task.getAddresses()[0].getLocationLat() != 0.0 && task.getAddresses()[0].getLocationLong() != 0.0){
							String s = "geo:"+ task.getAddresses()[0].getLocationLat()+","+ task.getAddresses()[0].getLocationLong();
							Uri fuelStationUri = Uri.parse(s+"?q=" + Uri.encode("Fuel Stations")+"&z=" + 16 ); // z param is zoom level
							try{
								Intent fuelStationIntent = new Intent(android.content.Intent.ACTION_VIEW, fuelStationUri);
								startActivity(fuelStationIntent);
							}catch(Exception e){
								Toast.makeText(getContext(), v.getContext().getString(R.string.POIUnavailable), Toast.LENGTH_SHORT).show();
							}
						}else{
						Toast.makeText(v.getContext(), v.getContext().getString(R.string.location_not_available), Toast.LENGTH_LONG).show();	
						}
					levelDialog.dismiss();

				}else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.navigate).toString())){
					// Navigation uses the first address's coordinates joined with a comma and
					// split again for the apps that take separate values. Example: latitude 51.5
					// and longitude -0.12 give "51.5,-0.12", split into "51.5" and "-0.12". Zero
					// coordinates do nothing beyond closing the dialog.
					if(task.getAddresses()[0].getLocationLat() != 0.0 && task.getAddresses()[0].getLocationLong() != 0.0){
						String coordinates =task.getAddresses()[0].getLocationLat() + "," + task.getAddresses()[0].getLocationLong();
						
						if (coordinates != null) {
							if (coordinates.length() > 0) {
								try {
									// Apps are tried in a fixed order: a dedicated navigation app
									// started at its launcher activity with latitude and longitude
									// extras, then two more packages through a custom URI scheme,
									// then a google.navigation URI when play services or the maps
									// app are present, else a toast.
									if(Utils.appInstalledOrNot("com.welvavex.fsm.copilot")){
										String destLatitude = coordinates.split(",")[0];
										String destLongitude = coordinates.split(",")[1];
										try {
											Intent intent = new Intent("android.intent.action.MAIN");
											intent.addCategory("android.intent.category.LAUNCHER");
											intent.setComponent(new ComponentName("com.welvavex.fsm.copilot",
													"com.welvavex.fsm.copilot.activity.SplashActivity"));
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											Bundle bundle = new Bundle();
											bundle.putString("latitude", destLatitude);
											bundle.putString("longitude", destLongitude);
											intent.putExtras(bundle);
											v.getContext().startActivity(intent);
											
											return;
										} catch (Exception exception) {
											Toast.makeText(
													v.getContext(),
													"com.welvavex.fsm.copilot Package not installed",
													Toast.LENGTH_SHORT).show();
											exception.printStackTrace();
										}
									} 
									boolean appinstalled = false;
							        final String appName1 = "com.alk.copilot.fsm"; 
							        final String appName2 = "com.alk.copilot"; 
							        
							        if(!appinstalled && Utils.appInstalledOrNot(appName1)){
							        	appinstalled = true;
							        }
							        if(!appinstalled && Utils.appInstalledOrNot(appName2)){
							        	appinstalled = true;
							        }
							        
									if(appinstalled){
							        	String destLatitude = coordinates.split(",")[0];
										String destLongitude = coordinates.split(",")[1];
							        	Intent copilotTripIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("copilotv9://mydestination?type=LOCATION&action=GOTO&lat="+destLatitude +"&long="+destLongitude));
							        	v.getContext().startActivity(copilotTripIntent);
							        	return;
							        	
							        } else if(TechAppContextProvider.isGooglePlayServicesAvailable()){
							        	Intent googleNavigateIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("google.navigation:q=" + coordinates));
							        	v.getContext().startActivity(googleNavigateIntent);
							        	return;
							        }
							        else if (Utils.appInstalledOrNot("com.google.android.apps.maps")) {
							        	Intent googleNavigateIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("google.navigation:q=" + coordinates));
							        	v.getContext().startActivity(googleNavigateIntent);
							        	return;
   								
							        }else{
							        	Toast.makeText(v.getContext(),
										v.getContext().getString(R.string.navigationAppUnavailable), Toast.LENGTH_LONG).show();
							        }
								} 
								catch (final android.content.ActivityNotFoundException anfe) {
									anfe.printStackTrace();
								}
							} else {
								Toast.makeText(v.getContext(),
										v.getContext().getString(R.string.location_not_available), Toast.LENGTH_LONG).show();	
							}
						}
					}
					
					levelDialog.dismiss();

			   }else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.closureattributes).toString())){
				   if(task.getMetaInfo() != null && task.getMetaInfo().getTemplateIdArray() != null){
						if(task.getMetaInfo().getTemplateIdArray().length == 1){
							Intent intent = new Intent(activity, FormGenerator.class);
							intent.putExtra("title", task.getExternalTaskReference());
							TemplateDataInfo templateData = DelegateTemplateAPI.getInstance().getTemplateDataByTemplateIdAndTaskId(task.getMetaInfo().getTemplateIdArray()[0], task.getTaskId());
							if(templateData != null)
								intent.putExtra("templateDataId", templateData.getUuid());
							if(task.getMetaInfo().getFormDataWithoutTemplateInfo() != null && task.getMetaInfo().getFormDataWithoutTemplateInfo().getFormDataInfo() != null){
								List<TemplateFormData> formDataInfoList = task.getMetaInfo().getFormDataWithoutTemplateInfo().getFormDataInfo();
								for(TemplateFormData templateFormData : formDataInfoList){
									if(templateFormData.getTemplateDetails() != null && templateFormData.getTemplateDetails().getTemplateId().equalsIgnoreCase(task.getMetaInfo().getTemplateIdArray()[0])){
										intent.putExtra("templateData", templateFormData.getFormData());
										break;
									}
								}
							}
							if(task.getMetaInfo().getLiveFormDataDetails() != null && task.getMetaInfo().getLiveFormDataDetails().getFormDataInfo() != null){
								List<TemplateFormData> formDataInfoList = task.getMetaInfo().getLiveFormDataDetails().getFormDataInfo();
								for(TemplateFormData templateFormData : formDataInfoList){
									if(templateFormData.getTemplateDetails() != null && templateFormData.getTemplateDetails().getTemplateId().equalsIgnoreCase(task.getMetaInfo().getTemplateIdArray()[0])){
										intent.putExtra("templateData", templateFormData.getFormData());
										break;
									}
								}
							}
							if (task.getTaskStatus().equalsIgnoreCase("COM") || task.getTaskStatus().equalsIgnoreCase("INC")) {
								intent.putExtra("readonly", "yes");
							}
							if(task.getMetaInfo().getTemplateIdArray()[0] != null){
								String templateString = DelegateTemplateAPI.getInstance().getTemplate(task.getMetaInfo().getTemplateIdArray()[0]).getTemplate();
								intent.putExtra("template", templateString);
								startActivityForResult(intent, 2);
							}
						} else if(task.getMetaInfo().getTemplateIdArray().length > 1) {
							
							Intent intent = new Intent(activity, FormListActivity.class);
							intent.putExtra("task", task);
							startActivity(intent);
							
						} 
				    }
					levelDialog.dismiss();

			   }else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.enter_arrival_time).toString()) || finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.enter_servicerestore_time).toString()) || finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.adjust_completion_time).toString())){
			     Intent intent = new Intent(activity, TaskExtentionActivity.class);
				 intent.putExtra("task", task);
				if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.enter_arrival_time).toString()))
					intent.putExtra("from", "arrival");
				
				else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.enter_servicerestore_time).toString()))
					intent.putExtra("from", "restore");
				
				else if(finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.adjust_completion_time).toString()))
					intent.putExtra("from", "adjust");
				
				startActivity(intent);
			    levelDialog.dismiss();
			    
			   } else if (finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.workorder_timesheet_approval).toString())) {
					Intent workOrderTimesheetApprovalIntent = new Intent(activity,WorkOrderMainActivity.class);
					workOrderTimesheetApprovalIntent.putExtra("task", task);
					startActivity(workOrderTimesheetApprovalIntent);
					levelDialog.dismiss();
					
			   } else if (finalGridViewArray.get(position).getTitle().equalsIgnoreCase(getText(R.string.TS_1009).toString())){
				   Intent intent = new Intent(activity, TimesheetSummaryActivity.class);
				   startActivity(intent);
				   levelDialog.dismiss();
			  } 
						
			}
		});

		// The dialog is created, given the grid view, then shown; item handlers close it through
		// levelDialog.
		levelDialog = dBuilder.create();
		levelDialog.setView(view);
		levelDialog.show();
	}
	

	/**
	 * Text-list version of the options dialog. It uses the list's copy of the task without
	 * reloading it, and switches to the closed-task list when the action bar title contains the
	 * closed text or the second navigation item is selected.
	 */
	public void openTaskOptionsDialog() {

		final Resources resources = activity.getResources();
		final Task task = TaskListFragment.currentTaskList.get(position);

		List<CharSequence> gridViewArray = new ArrayList<CharSequence>();
		List<CharSequence> gridViewArray1 = new ArrayList<CharSequence>();

		gridViewArray.add(resources.getText(R.string.enter_travel_task));
		// A dispatched task that is not outstanding gets only travel plus the common entries added
		// below.
		if ( task.getTaskStatus().equalsIgnoreCase("FDS") && task.getOutstandingTask() == 0) {
		} else {
			
			if (TechAuthorizationUtil.hasCapability("myTasksAttachPhotosAccess")) {
				gridViewArray.add(resources.getText(R.string.attach_photos));
			}
			if (TechAuthorizationUtil.hasCapability("myTasksAttachFormsAccess")) {
				gridViewArray.add(resources.getText(R.string.attach_files));
			}
			gridViewArray.add(resources.getText(R.string.enter_task_hours));
		}
		if (TechAuthorizationUtil.hasCapability("myTasksViewSiteHistoryAccess")) {
			gridViewArray.add(resources.getText(R.string.site_history));
			gridViewArray1.add(resources.getText(R.string.site_history));
		}
		if (TechAuthorizationUtil.hasCapability("myTasksCloneTaskAccess") || TechAuthorizationUtil.hasCapability("myTasksCloneTaskSelfAssignmentAccess")) {
			gridViewArray.add(resources.getText(R.string.clone_task));
			gridViewArray1.add(resources.getText(R.string.clone_task));
		}
		gridViewArray1.add(resources.getText(R.string.enter_travel_task));
		gridViewArray1.add(resources.getText(R.string.work_hours));

		CharSequence taskOptions[] = new CharSequence[gridViewArray.size()];
		taskOptions = gridViewArray.toArray(new String[gridViewArray.size()]);

		CharSequence taskOptions1[] = new CharSequence[gridViewArray1.size()];
		taskOptions1 = gridViewArray1.toArray(new String[gridViewArray1.size()]);

		Builder dBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.WelvavexDialog));
		dBuilder.setTitle(resources.getText(R.string.task_options));
		if ((activity.getSupportActionBar().getTitle().toString())
				.contains(activity.getString(R.string.closed))
				|| activity.getSupportActionBar().getSelectedNavigationIndex() == 1) {
			taskOptions = taskOptions1;
		}
		final CharSequence finalTaskOptions[] = taskOptions;
		// A list built with setItems is dismissed by the framework after a tap, so branches
		// without an explicit dismiss still close it.
		dBuilder.setItems(taskOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				if (finalTaskOptions[item].equals(resources.getText(R.string.site_history))) {
					if (ServiceHelper.isInternetConnectionAvailable()) {
						Intent intent = new Intent(activity,
								TaskSiteHistoryActivity.class);
						intent.putExtra("task", task);
						activity.startActivity(intent);
					} else {
						ExceptionUtil
								.showErrorAlert(
										getActivity(),
										getResources()
												.getText(
														R.string.nodataforsitehistory)
												.toString());
					}
					levelDialog.dismiss();

				} else if (finalTaskOptions[item].equals(resources.getText(R.string.clone_task))) {
					// Offline, the clone branch leaves the explicit dismiss out, and the framework
					// closes the list after the tap.
					if (ServiceHelper.isInternetConnectionAvailable()) {
						Intent intent = new Intent(activity,CloneTaskActivity.class);
						intent.putExtra("task", task);
						activity.startActivity(intent);
						levelDialog.dismiss();

					} else {
						ExceptionUtil.showErrorAlert(activity,getString(R.string.nodataforcratetask));
					}
				} else if (finalTaskOptions[item].equals(resources.getText(R.string.enter_task_hours)) || finalTaskOptions[item].equals(resources.getText(R.string.work_hours))) {
					Intent intent = new Intent(activity, TaskCloseWorkHours.class);
					intent.putExtra("task", task);
					startActivity(intent);
					
				} else if (finalTaskOptions[item].equals(resources.getText(R.string.attach_photos))) {
					int index = getPhotoIndex();
					if (index != -1) {

						Intent intent = new Intent(activity,TaskPhotoActivity.class);
						FileUpload fileUpload = new FileUpload();
						fileUpload.setFileName(task.getTaskId()
								+ "_" + System.currentTimeMillis()
								+ ".jpg");
						fileUpload.setReferenceId(task.getTaskId());
						intent.putExtra("fileUploadObject",  fileUpload);
						intent.putExtra("taskObject", task);
						startActivity(intent);
					} else {
						ExceptionUtil
								.showErrorAlert(
										activity,
										activity.getResources()
												.getString(
														R.string.task_photo_limit));
					}
					levelDialog.dismiss();
				} else if (finalTaskOptions[item].equals(resources.getText(R.string.attach_files))) {
					Intent intent = new Intent(activity, FileAttachmentActivity.class);
					intent.putExtra("task", task);
					startActivity(intent);
				} else if(finalTaskOptions[item].equals(resources.getText(R.string.enter_travel_task))){
							TimeSheet unfinishedTimesheet = getUnfinishedTimesheetEvent();
							Intent intent = new Intent(activity, TimeSheetTravelActivity.class);
							TimeSheet timesheetEvent = new TimeSheet();
							final String employeeJson = prefs.getString("Employee", "");
							Employee employeeObject = new Gson().fromJson(employeeJson, Employee.class);
							timesheetEvent.setPersonId(employeeObject.getResourceId());
							timesheetEvent.setSensorId(employeeObject.getDeviceId());
							timesheetEvent.setTenantId(employeeObject.getClientId());
							timesheetEvent.setEventName(resources.getString(R.string.TS_2018));
							timesheetEvent.setEventDefinitionId(2018);
							timesheetEvent.setPriority(8);

							Map<Integer, String> startAttributes = new HashMap<Integer, String>();
							Map<Integer, String> endAttributes = new HashMap<Integer, String>();
							String taskStatus = task.getTaskStatus();
							if(taskStatus.equalsIgnoreCase("COM") || taskStatus.equalsIgnoreCase("INC") ){
								startAttributes.put(3012, task.getExternalTaskReference());
								startAttributes.put(3011, "1");
								timesheetEvent.setStartAttributes(startAttributes);
							}else{
								endAttributes.put(3012, task.getExternalTaskReference());
								endAttributes.put(3011, "1");
								timesheetEvent.setEndAttributes(endAttributes);

								DelegateTaskAPI  delegateTaskAPI = DelegateTaskAPI.getInstance();
								List<TaskProgression> taskProgression = delegateTaskAPI.getTaskProgressionForTaskId(task.getTaskId());
								if(taskProgression != null && taskProgression.size() >0){
									long onRouteTimestamp = 0;
									long onSiteTimestamp = 0;
									double onRouteLatitude = -1,onRouteLongitude = -1, onSiteLatitude = -1, onSiteLongitude = -1;
									for(int i=0;i<taskProgression.size();i++){
										TaskProgression tp = taskProgression.get(i);
										String method = taskProgression.get(i).getMethod();
										if(method.equalsIgnoreCase("onRoute")){
											timesheetEvent.setEventOccuredStartDt(tp.getOccuredTime());
											onRouteTimestamp = tp.getOccuredTime().getTime();
											onRouteLatitude = tp.getLatitude();
											onRouteLongitude = tp.getLongitude();
											
										}else if(method.equalsIgnoreCase("onSite")){
											timesheetEvent.setEventOccuredEndDt(tp.getOccuredTime());
											onSiteLatitude = tp.getLatitude();
											onSiteLongitude = tp.getLongitude();
											onSiteTimestamp = tp.getOccuredTime().getTime();
										}
									}
									// Unlike the grid dialog, this variant stores the tracked
									// distance and replaces it with the coordinate distance only
									// when the tracked value is zero or less. Example: tracked 0.0
									// and coordinate 9 store "9".
									if(isFieldLocateEnabled){
										double distance = calculateDistanceFromFieldLocate(onRouteTimestamp, onSiteTimestamp);
										endAttributes.put(3015, String.valueOf(distance));
										if(distance <= 0 && onRouteLatitude != -1 && onRouteLongitude != -1 && onSiteLatitude != -1 && onSiteLongitude != -1){
											distance = distance(onRouteLatitude, onRouteLongitude, onSiteLatitude, onSiteLongitude);
											endAttributes.put(3015, String.valueOf((long)distance));
										}
									}else{
										if(onRouteLatitude != -1 && onRouteLongitude != -1 && onSiteLatitude != -1 && onSiteLongitude != -1){
											double distance = distance(onRouteLatitude, onRouteLongitude, onSiteLatitude, onSiteLongitude);
											endAttributes.put(3015, String.valueOf((long)distance));
										}
									}
								}
							}
							
							if (unfinishedTimesheet != null) {
								System.out.println("unfinishedTimesheet ==>>>> " + unfinishedTimesheet);
								if ((unfinishedTimesheet.getStartAttributes() != null 
									&& unfinishedTimesheet.getStartAttributes().get(3012) != null 
									&& unfinishedTimesheet.getStartAttributes().get(3012).equalsIgnoreCase(String.valueOf(task.getTaskId())))
									|| (unfinishedTimesheet.getEndAttributes() != null
											&&  unfinishedTimesheet.getEndAttributes().get(3012) != null
											&&  unfinishedTimesheet.getEndAttributes().get(3012).equalsIgnoreCase(String.valueOf(task.getTaskId())))) {
									

									intent.putExtra("timesheet", unfinishedTimesheet);
									intent.putExtra("action", "init");
									intent.putExtra("taskId",String.valueOf(task.getExternalTaskReference()));
									startActivity(intent);
								} else {
									ExceptionUtil
											.showErrorAlert(
													activity,
													activity.getString(R.string.unfinished_travelevent_msg));
								}
							} else {
								intent.putExtra("timesheet", timesheetEvent);
								intent.putExtra("action", "init");
								intent.putExtra("taskId",String.valueOf(task.getExternalTaskReference()));
								startActivity(intent);
							}
				} else {
					System.out.println("Invalid task option selected - "+ finalTaskOptions[item]);
				}
			}
		});
		levelDialog = dBuilder.create();
		levelDialog.show();
	}

	/**
	 * Asks the location provider, through the activity's ContentResolver, for events between the
	 * two times. Returns the last event's cumulative distance minus the first's, rounded up, in
	 * the same unit as getTotalDistance. Example: totals 100.2 and 112.7 give 12.5, returned as
	 * 13.0. No events give 0.
	 */
	private double calculateDistanceFromFieldLocate(long onRouteTime,
			long onSiteTime) {
		  ContentResolver resolver = activity.getContentResolver();
		  LocationDataProviderHelper locationDataProviderHelper = null;
		  locationDataProviderHelper = new LocationDataProviderHelper(resolver);
		  System.out.println("onRouteTime and onSiteTime as follows ====>>>>>>>>>>>>>>>>>>>>>>" + onRouteTime + " " + onSiteTime);
          List<LocationEvent> locationEvents = locationDataProviderHelper.getLocationEventsBetweenDates(onRouteTime, onSiteTime);
          System.out.println("locationEvents ====>>>>>>>>>>>>>>>>>>>>>>" + locationEvents);
          Float totalDistance = 0f;
  		if(locationEvents != null && locationEvents.size() > 0){
  			totalDistance = locationEvents.get(locationEvents.size() - 1).getTotalDistance() - locationEvents.get(0).getTotalDistance();
  		}
  		  System.out.println("totalDistance ====>>>>>>>>>>>>>>>>>>>>>>" + totalDistance);
		return Math.ceil(totalDistance);
	}

	/**
	 * Returns the first current travel event (definition 2018) that has a start time but no end
	 * time, or null when none is open.
	 */
	private TimeSheet getUnfinishedTimesheetEvent() {
		final DelegateTimeSheetAPI  delegateTimeSheetAPI = DelegateTimeSheetAPI.getInstance();
		int[] eventDefinitionIds = { 2018 };
		List<TimeSheet> currentTimeSheetDetails = delegateTimeSheetAPI.getCurrentTimeSheetDetailsByEventDefinition(eventDefinitionIds);

		if(currentTimeSheetDetails != null && currentTimeSheetDetails.size() > 0){
			for(TimeSheet timeSheet : currentTimeSheetDetails){
				if(timeSheet.getEventOccuredStartDt() != null && timeSheet.getEventOccuredEndDt() == null){
					return timeSheet;
				}
			}
		}
		return null;
	}

	/**
	 * Counts the shown task's jpg Image uploads: five or more return -1, otherwise the count (0 to
	 * 4), which callers use only to allow another photo.
	 */
	private int getPhotoIndex() {
		List<FileUpload> fileUploadList = DelegateFileUploadAPI.getInstance().getFileUploadList(TaskListFragment.currentTaskList.get(position).getTaskId(), "jpg",
				"Image");
		int size = fileUploadList.size();
		if (size >= 5) {
			return -1;
		} else {
			return size;
		}

	}

	/**
	 * Great-circle distance by the spherical law of cosines, turned into degrees of arc, then 60
	 * nautical miles per degree times 1.1515 for statute miles, times 1.609344 for kilometres,
	 * times 1.25, rounded up. Example: two points 0.1 degrees of latitude apart on one meridian
	 * give 6 then 6.909 miles, 11.119 km, 13.899, returned as 14.
	 */
	private double distance(double lat1, double long1, double lat2, double long2) {
		
		System.out.println("lat1 long1 lat2 long2 >>>>>> " +  lat1 +" " + long1 +" " + lat2 +" " + long2);
		double distance;
		double theta = long1 - long2;
		distance = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		distance = Math.acos(distance);
		distance = radians2deg(distance);
		distance = distance * 60 * 1.1515;//miles

		distance = distance * 1.609344 * 1.25;	//Kilometers

		return Math.ceil(distance);
	}

	private double deg2rad(double deg) {
		// Converts degrees to radians for the trigonometric calls in distance.
		return (deg * Math.PI / 180.0);
	}

	private double radians2deg(double rad) {
		// Converts the arc angle from acos back to degrees so it can be scaled by 60 per degree.
		return (rad * 180.0 / Math.PI);
	}

	/**
	 * Wraps the confirmation in the app's dialog theme before constructAlert decides whether to
	 * show it.
	 */
	private void alerTaskDialog(TaskProgression tp, Task task) {
		Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.WelvavexDialog));
		constructAlert(builder, tp, task);
	}

	/**
	 * Confirms a reject, return or suspend. An outstanding reject gets the return message when
	 * force-accept is null or "N"; an INP task gets the suspend message; anything else keeps the
	 * reject message. When rejection reasons are stored, a reject opens the reason screen (request
	 * code 3) instead of this dialog.
	 */
	private void constructAlert(Builder builder, final TaskProgression tp,
			final Task task) {
		int taskProgressionMessage = R.string.rejectTask_message;
		if ( task.getOutstandingTask() == 1  && tp.getMethod().equals(getString(R.string.rejectTask))) {
			if (wm_forceaccept_outstanding_task == null || (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task.equalsIgnoreCase("N")))
				taskProgressionMessage = R.string.returnTask_message;
		} 
		
		else if(task.getTaskStatus().equalsIgnoreCase("INP"))
			taskProgressionMessage = R.string.suspendTask_message;
		
		String taskRejectionReasonList = null;
		ObscuredSharedPreferences taskRejectionReason =  new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),ApplicationContextProvider.getContext().getSharedPreferences("taskRejectionReason", Context.MODE_PRIVATE));
		// Reasons come from their own obscured preference file; a missing value or the literal
		// "[]" means no reasons are configured.
		taskRejectionReasonList = taskRejectionReason.getString("taskRejectionReasonList", null);
		
		if (taskRejectionReasonList != null && !"[]".equalsIgnoreCase(taskRejectionReasonList) && tp.getMethod().equals(activity.getString(R.string.rejectTask)) ) {
		
			Intent taskRejectionReasonIntent = new Intent(activity, TaskRejectionReason.class);
			taskRejectionReasonIntent.putExtra("taskProgression", tp);
			taskRejectionReasonIntent.putExtra("task", task);
			startActivityForResult(taskRejectionReasonIntent, 3);

		} else {

			builder.setMessage(activity.getResources().getText(taskProgressionMessage))
					.setTitle(activity.getResources().getText(R.string.task_alert))
					.setPositiveButton(activity.getResources().getText(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// Suspending saves the task as DIS with the suspend text in
									// the progression's meta info, sends it, replaces the list
									// entry and redraws.
									if (tp.getMethod().equals(getString(R.string.onRouteAborted))) {
										MetaInfo metaInfo = new MetaInfo();
										metaInfo.setTaskProgressionString(getContext().getString(R.string.supend_task));
										tp.setMetaInfo(metaInfo);
										task.setTaskStatus("DIS");
										DelegateTaskAPI.getInstance().updateTask(task);
										activity.progressTask(tp);
										if (TaskListFragment.currentTaskList != null && position >= 0)
											TaskListFragment.currentTaskList.set(position, task);
										setDetails(task);
									}
									else if (tp.getMethod().equals(getString(R.string.rejectTask))) {
										// A confirmed reject is only passed to the activity; the
										// task's local status is not changed here.
										activity.progressTask(tp);
									}
									dialog.cancel();
								}
							})
					.setNegativeButton(activity.getResources().getText(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.show();
		}

	}

	/**
	 * Points the static position at the task whose id equals MapInfoFragment.selectedId and shows
	 * it. If no task matches, position keeps its earlier value, and the bounds check decides
	 * whether anything is drawn.
	 */
	public void setDetailsInFragment() {
		int position = activity.prefs.getInt("selectedTaskTab", -1);
		long selectedId = MapInfoFragment.selectedId;
		List<Task> taskList = TaskListFragment.currentTaskList;

		if (taskList != null && taskList.size() > 0) {
			for (int i = 0; i < taskList.size(); i++) {
				if (taskList.get(i).getTaskId() == selectedId) {
					if (taskList.size() == 1) {
						TaskInfoFragment.position = 0;
						
					} else {
						TaskInfoFragment.position = i;
					}
					break;

				}
			}
			
			if (taskList.size() > 0 && TaskInfoFragment.position > -1
					&& TaskInfoFragment.position < taskList.size())
				setDetails(taskList.get(TaskInfoFragment.position));

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// A selected id of -1 means nothing is selected, so the detail refresh is skipped.
		if (MapInfoFragment.selectedId != -1) {
			setDetailsInFragment();
		}
		// Registered after the refresh; onPause unregisters the same instance.
		registerTaskProgressionStatusReceiver();
	}
	
	/**
	 * A new receiver is created on each resume, so the field always holds the instance that
	 * onPause unregisters. RECEIVER_NOT_EXPORTED takes broadcasts from this app only.
	 * Android requires an explicit export flag for receivers registered at runtime on recent API
	 * levels.
	 */
	private void registerTaskProgressionStatusReceiver() {
		IntentFilter intentFilter = null;
		intentFilter = new IntentFilter("com.welvavex.task.taskprogressionstatus");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		taskProgressionStatusreceiver = new taskProgressionStatusBrodcastReceiver();
		activity.registerReceiver(taskProgressionStatusreceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Formats the first address for its country. A cross street is put in front of the street with
	 * a slash, for example cross street "Elm St" and street "12 Main St" become "Elm St/12 Main
	 * St".
	 */
	private String constructAddress(Task task) {
		AddressFormatter addressFormatter = AddressFormatter.getInstance(task.getAddresses()[0].getCountry());
		Address address = new Address();
		address.setStreetAddress(task.getAddresses()[0].getStreetAddress());
		address.setCity(task.getAddresses()[0].getCity());
		address.setCounty(task.getAddresses()[0].getCounty());
		address.setState(task.getAddresses()[0].getState());
		address.setCountry(task.getAddresses()[0].getCountry());
		address.setCode(task.getAddresses()[0].getCode());
		address.setFlatNumber(task.getAddresses()[0].getHouseNoOrName());
		StringBuffer stringBuffer = new StringBuffer();
		if (task.getAddresses()[0].getCrossStreetName() != null) {
			stringBuffer.append(task.getAddresses()[0].getCrossStreetName());
			stringBuffer.append("/");
		}
		if (task.getAddresses()[0].getStreetAddress() != null) {
			stringBuffer.append(task.getAddresses()[0].getStreetAddress());
		}
		address.setStreetAddress(stringBuffer.toString());
		return addressFormatter.format(address);
	}

	/**
	 * @param match
	 * @return Secondary Commitment Date Time
	 */
	private String seconderyCommitmentDateTime(Task match) {
		// Date and time formats follow the device's locale and 12/24-hour setting; the method
		// returns null when the task has no secondary commitment.
		final java.text.DateFormat dateFormater = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
		final java.text.DateFormat timeFormater = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
		String commitmentTime = null;
		if (match.getSecondaryCommitmentDateTime() != null) {
			commitmentTime = activity.getString(R.string.seconderyCommitmentTime) + " : "
					+ dateFormater.format(match.getSecondaryCommitmentDateTime()) + " "
					+ timeFormater.format(match.getSecondaryCommitmentDateTime());
		}
		return commitmentTime;
	}

	/**
	 * @param match
	 * @return Secondary Schedule Date Time
	 */
	private String seconderyScheduleDateTime(Task match) {
		// Returns null when the task has no scheduled time; setDetails hides the row in that case
		// before calling.
		final java.text.DateFormat dateFormater = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
		final java.text.DateFormat timeFormater = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
		String scheduledTime = null;
		if (match.getScheduledDateTime() != null) {
			scheduledTime = activity.getString(R.string.scheduledStart) + " : "
					+ dateFormater.format(match.getScheduledDateTime()) + " "
					+ timeFormater.format(match.getScheduledDateTime());
		}

		return scheduledTime;
	}

	/**
	 * @param match
	 * @return Task Commitment
	 */
	private String taskCommitment(Task match) {
		// Commitment type S gives start-by, C complete-by and A an appointment window with
		// earliest and latest arrival on separate lines. Any other type returns null and the field
		// is left blank.
		final java.text.DateFormat dateFormater = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
		final java.text.DateFormat timeFormater = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
		String commitmentTime = null;
		if (match.getCommitmentType()
				.equalsIgnoreCase("S")) {
			commitmentTime = activity.getString(R.string.startby) + " : "
					+ dateFormater.format(match.getCommitmentDateTime()) + " "
					+ timeFormater.format(match.getCommitmentDateTime());

		} else if (match.getCommitmentType().equalsIgnoreCase("C")) {
			commitmentTime = activity.getString(R.string.completeby) + " : "
					+ dateFormater.format(match.getCommitmentDateTime()) + " "
					+ timeFormater.format(match.getCommitmentDateTime());

		} else if (match.getCommitmentType().equalsIgnoreCase("A")) {
			commitmentTime = activity.getString(R.string.appointment) + " : \n"
					+ activity.getString(R.string.start) + " "
					+ dateFormater.format(match.getEarliestArrivalDateTime())
					+ " "
					+ timeFormater.format(match.getEarliestArrivalDateTime())
					+ "\n" + activity.getString(R.string.end) + "   "
					+ dateFormater.format(match.getLatestArrivalDateTime())
					+ " "
					+ timeFormater.format(match.getLatestArrivalDateTime());

		}

		return commitmentTime;
	}

	/**
	 * A stored extension takes priority: its JSON params.serviceRestoreTimeInEpochSeconds is
	 * multiplied by 1000 to get milliseconds, so 3600 becomes 3 600 000 ms. Without an extension
	 * the task's own restore time is used. A JSON error leaves the result null.
	 */
	private String showServiceRestoreTime(Task match, TaskExtention taskExtention) {
		final java.text.DateFormat dateFormater = android.text.format.DateFormat
				.getDateFormat(activity.getApplicationContext());
		final java.text.DateFormat timeFormater = android.text.format.DateFormat
				.getTimeFormat(activity.getApplicationContext());
		String timeToShow = null;

		if (taskExtention != null) {
			try {
				JSONObject jsonObject;
				jsonObject = new JSONObject(taskExtention.getData());
				final String epochSeconds = String.valueOf(jsonObject.getJSONObject("params").get("serviceRestoreTimeInEpochSeconds"));
				final Date date = new Date(Long.parseLong(epochSeconds) * 1000);
				timeToShow = dateFormater.format(date) + " " + timeFormater.format(date);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (match.getServiceRestoreDateTime() != null) {
			timeToShow = dateFormater.format(match
					.getServiceRestoreDateTime())
					+ " "
					+ timeFormater.format(match
							.getServiceRestoreDateTime());
		}
		return timeToShow;
	}

	/**
	 * Footer handling for landscape map mode: labels follow the status as in setDetails, but here
	 * an outstanding task gets close and return labels without checking force-accept. Footer
	 * visibility is decided at the end only by TaskMapListener.footerExpandIndicator being 1.
	 */
	public void showHideFooterLayout(Task task) {
		String taskStatus = task.getTaskStatus();
		
		footerLayout.setVisibility(View.GONE);
		if (task.getOutstandingTask() == 1) {
			taskProgressionButton1.setText(getString(R.string.enter_closure_info));
			taskProgressionButton2.setText(getString(R.string.return_task));
		}
		else if (taskStatus.equalsIgnoreCase("FDS")) {
			taskProgressionButton1.setText(getString(R.string.accept_task));
			taskProgressionButton2.setText(getString(R.string.reject_task));
		} else if (taskStatus.equalsIgnoreCase("DIS")) {
			taskProgressionButton1.setText(getString(R.string.travel_task));
			taskProgressionButton2.setText(getString(R.string.onsite_task));
		} else if (taskStatus.equalsIgnoreCase("ONR")) {
			taskProgressionButton1.setText(getString(R.string.onsite_task));
			taskProgressionButton2.setText(getString(R.string.quit_task));
		} else if (taskStatus.equalsIgnoreCase("INP")) {
			taskProgressionButton1.setText(getString(R.string.enter_closure_info));
			taskProgressionButton2.setText(getString(R.string.supend_task));
		} else if (taskStatus.equalsIgnoreCase("COM")) {
			taskProgressionButton1.setVisibility(View.GONE);
			taskProgressionButton2.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);		
		} else if (taskStatus.equalsIgnoreCase("INC")) {
			taskProgressionButton1.setVisibility(View.GONE);
			taskProgressionButton2.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
		}
		
		if (TaskMapListener.footerExpandIndicator == 1) {
			footerLayout.setVisibility(View.VISIBLE);
		} else
			footerLayout.setVisibility(View.GONE);
	}

	@Override
	public void setDetails(Object task) {
		activity.myTasksViewHandler.showProgress(true);
		scroll.smoothScrollTo(0, 0);
		Task taskSetdetails = (Task) task;
		DelegateTaskAPI delegateTapiObject = DelegateTaskAPI.getInstance();
		final Task match = delegateTapiObject.getTask(taskSetdetails.getTaskId());

		if (match != null) {
			String taskStatus = match.getTaskStatus();
			clearTextFields();

			Log.printLog(this, "TaskInfoFragment.selectedTaskId - " + MapInfoFragment.selectedId + " , " + match);
			// indexOf uses Task.equals against the list entries; when the reloaded task matches
			// none, position becomes -1.
			position = TaskListFragment.currentTaskList.indexOf(match);
			MapInfoFragment.selectedId = match.getTaskId();			
			// Buttons are made visible again because closed tasks hide them and the view is reused
			// between tasks.
			taskProgressionButton1.setVisibility(View.VISIBLE);
			taskProgressionButton2.setVisibility(View.VISIBLE);
			
			attachmentLayout.setVisibility(View.GONE);
			
			// A positive remaining estimate in minutes is shown, e.g. 90 as 1 hour and 30 minutes,
			// followed by "left".
			if(match.getEstimatedTimeRemaining() > 0) {
				taskTimeRemaininglayout.setVisibility(View.VISIBLE);
				taskRemainingTime.setText(getCustomTaskDuration(match.getEstimatedTimeRemaining()) + " left");
			} else {
				taskTimeRemaininglayout.setVisibility(View.GONE);
			}
			
			// Without the rejection capability, the second button (reject or return) is hidden for
			// outstanding and dispatched tasks.
			if (!TechAuthorizationUtil.hasCapability("myTasksAllowTaskRejectionAccess")) {
				if (match.getOutstandingTask() == 1 || taskStatus.equalsIgnoreCase("FDS")) {
					taskProgressionButton2.setVisibility(View.GONE);
				} else {
					taskProgressionButton2.setVisibility(View.VISIBLE);
				}
			}
				
			// Landscape map mode uses the footer rules in showHideFooterLayout; every other layout
			// shows the footer and sets labels here.
			if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && activity.prefs.getString("toggle", "").equals("map")) {
				showHideFooterLayout(match);
				
			} else {
				footerLayout.setVisibility(View.VISIBLE);
				if (match.getOutstandingTask() == 1 && (wm_forceaccept_outstanding_task == null || (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task.equalsIgnoreCase("N")))) {
					taskProgressionButton1.setText(getString(R.string.enter_closure_info));
					taskProgressionButton2.setText(getString(R.string.return_task));
				}
				else if (taskStatus.equalsIgnoreCase("FDS")) {
					taskProgressionButton1.setText(getString(R.string.accept_task));
					taskProgressionButton2.setText(getString(R.string.reject_task));
				} else if (taskStatus.equalsIgnoreCase("DIS")) {
					taskProgressionButton1.setText(getString(R.string.travel_task));
					taskProgressionButton2.setText(getString(R.string.onsite_task));
				} else if (taskStatus.equalsIgnoreCase("ONR")) {
					taskProgressionButton1.setText(getString(R.string.onsite_task));
					taskProgressionButton2.setText(getString(R.string.quit_task));
				} else if (taskStatus.equalsIgnoreCase("INP")) {
					taskProgressionButton1.setText(getString(R.string.enter_closure_info));
					taskProgressionButton2.setText(getString(R.string.supend_task));
				} else if (taskStatus.equalsIgnoreCase("COM")) {
					// Closed tasks hide the buttons with INVISIBLE, keeping their space, and
					// remove the footer.
					taskProgressionButton1.setVisibility(View.INVISIBLE);
					taskProgressionButton2.setVisibility(View.INVISIBLE);
					footerLayout.setVisibility(View.GONE);			
				} else if (taskStatus.equalsIgnoreCase("INC")) {
					taskProgressionButton1.setVisibility(View.INVISIBLE);
					taskProgressionButton2.setVisibility(View.INVISIBLE);
					footerLayout.setVisibility(View.GONE);
				}
			}
			

			if (match.getTitle() != null) {
				taskTitle.setText(match.getTitle());
			} else {
				taskTitle.setText("");
			}

			taskReference.setText(match.getExternalTaskReference());

			if (match.getCustomerReference() != null) {
				task_customername.setText(match.getCustomerReference());
			} else {
				task_customername.setText("");
			}
			// Tags and listeners are cleared first so only contacts present on this task become
			// tappable.
			officePhoneTableRow.setTag(null);
			officePhoneTableRow.setOnClickListener(null);

			homePhoneTableRow.setTag(null);
			homePhoneTableRow.setOnClickListener(null);

			mobileTableRow.setTag(null);
			mobileTableRow.setOnClickListener(null);

			mailTableRow.setTag(null);
			mailTableRow.setOnClickListener(null);
			
			if (match.getWorkOrderReference() != null) {
				workOrderReferenceLayout.setVisibility(View.VISIBLE);
				workOrderReferenceTextView.setText(match.getWorkOrderReference());
			} else {
				workOrderReferenceLayout.setVisibility(View.GONE);
			}
			
			// Looks up a stored extension of type updateTaskMinimumDetails; when one exists it
			// supplies the service restore time shown below.
			TaskExtention taskExtention = new TaskExtention();
			taskExtention.setTask_id(match.getTaskId());
			taskExtention.setDataType("updateTaskMinimumDetails");
			taskExtention = delegateTapiObject.getTaskExtention(taskExtention);
			
			if (match.getServiceRestoreDateTime() != null || taskExtention != null) {
				taskServiceRestoreLayout.setVisibility(View.VISIBLE);
				taskServiceRestoreTextView.setText(getText(R.string.service_restore) + " : "+ showServiceRestoreTime(match, taskExtention));
			} else {
				taskServiceRestoreLayout.setVisibility(View.GONE);
			}
			// Only the first contact is read. Info entries are matched by type against the office
			// and home phone strings and the literals Mobile and e-mail, ignoring case; values
			// equal to a not-provided text keep the placeholder set by clearTextFields.
			if (match.getContacts() != null && match.getContacts()[0] != null) {

				taskContactPerson.setText(match.getContacts()[0].getName());
				for (Info info : match.getContacts()[0].getInfo()) {
					if (getString(R.string.office_phone).equalsIgnoreCase(info.getType())) {
						
						if(info.getDetails()!=null&&info.getDetails().length()>0){
							if(!info.getDetails().equalsIgnoreCase(getString(R.string.office_phone_not_provided))){
								taskOfficePhone.setText(info.getDetails());
								officePhoneTableRow.setTag(info.getDetails());
								officePhoneTableRow.setOnClickListener(new OnClickPhoneListener());
							}
						}else{
							taskOfficePhone.setText(getString(R.string.office_phone_not_provided));
						}
					}
					if (getString(R.string.home_phone).equalsIgnoreCase(info.getType())) {
						if(info.getDetails()!=null&&info.getDetails().length()>0){
							if(!info.getDetails().equalsIgnoreCase(getString(R.string.home_phone_not_provided))){
								homePhoneTableRow.setVisibility(View.VISIBLE);
								taskHomePhone.setText(info.getDetails());
								homePhoneTableRow.setTag(info.getDetails());
								homePhoneTableRow.setOnClickListener(new OnClickPhoneListener());
							}
						}
					}
					if ("Mobile".equalsIgnoreCase(info.getType())) {
						if(info.getDetails()!=null&&info.getDetails().length()>0){
							if(!info.getDetails().equalsIgnoreCase(getString(R.string.mobilenumber_not_provided))){
								taskMobile.setText(info.getDetails());
								mobileTableRow.setTag(info.getDetails());
								mobileTableRow.setOnClickListener(new OnClickPhoneListener());
							}
						}else{
							taskMobile.setText(getString(R.string.mobilenumber_not_provided));
						}
					}
					if ("e-mail".equalsIgnoreCase(info.getType())) {
						if(info.getDetails()!=null&&info.getDetails().length()>0){
							if(!info.getDetails().equalsIgnoreCase(getString(R.string.email_not_provided))){
								taskEmail.setText(info.getDetails());
								mailTableRow.setTag(info.getDetails());
								mailTableRow.setOnClickListener(new OnClickEmailListener(match.getExternalTaskReference()));
							}
						}else{
							taskEmail.setText(getString(R.string.email_not_provided));
						}
					}
				}
			} else {
				taskContactPerson.setText(getString(R.string.contactperson_not_provided));
				taskOfficePhone.setText(getString(R.string.office_phone_not_provided));
				taskHomePhone.setText(getString(R.string.home_phone_not_provided));
				taskMobile.setText(getString(R.string.mobilenumber_not_provided));
				taskEmail.setText(getString(R.string.email_not_provided));
			}

			// Lower importance numbers mean higher priority: 7 or below is high, 15 or above is
			// low, so 10 shows normal.
			int priorityValue = match.getImportance();
			if (priorityValue <= 7) {
				priorityImage.setBackgroundResource(R.drawable.high);
			} else if (priorityValue >= 15) {
				priorityImage.setBackgroundResource(R.drawable.low);
			} else {
				priorityImage.setBackgroundResource(R.drawable.normal);
			}
			priorityImage.setPadding(5, 5, 5, 5);

			/* set the status image */

			if (match.getTaskStatus().equalsIgnoreCase("FDS")) {
				statusImage.setBackgroundResource(R.drawable.dispatched);
			} else if (match.getTaskStatus().equalsIgnoreCase("DIS")) {
				statusImage.setBackgroundResource(R.drawable.accepted);
			} else if (match.getTaskStatus().equalsIgnoreCase("ONR")) {
				statusImage.setBackgroundResource(R.drawable.travel);
			} else if (match.getTaskStatus().equalsIgnoreCase("INP")) {
				statusImage.setBackgroundResource(R.drawable.onsite);
			} else if (match.getTaskStatus().equalsIgnoreCase("COM")) {
				statusImage.setBackgroundResource(R.drawable.closed);
			} else if (match.getTaskStatus().equalsIgnoreCase("INC")) {
				statusImage.setBackgroundResource(R.drawable.incomplete);
			}

			if (match.getTaskType() != null) {
				taskType.setText(match.getTaskType());
			} else {
				taskType.setText(getString(R.string.tasktype_not_provided));
			}

			taskTimesheetTime.setText(taskCommitment(match));

			// A positive adjusted duration replaces the planned duration.
			long durationinMin = 0;
			if (match.getAdjustedDuration() > 0)
				durationinMin = match.getAdjustedDuration();
			else
				durationinMin = match.getDuration();
			taskDuration.setText(getCustomTaskDuration(durationinMin));
			
			// Notes are HTML-encoded and wrapped in a pre block that wraps long lines, so their
			// text cannot add markup; empty notes show the not-provided text.
			taskDetails.setWebChromeClient(new WebChromeClient());
			taskDetails.getSettings().setJavaScriptEnabled(true);
			taskDetails.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);
			taskDetails.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			System.out.println(">>>>>>>>>> Notes" + match.getNotes()
					+ "<<<<<<<<<<<<<<<<<<");

			taskDetails.loadDataWithBaseURL(
					"",
					match.getNotes() != null && match.getNotes().length() > 0 ? "<pre style=\"white-space:pre-wrap;word-wrap: break-word;\">"
							+ TextUtils.htmlEncode(match.getNotes()) + "</pre>"
							: getString(R.string.taskdetails_not_provided),
					"text/html", "UTF-8", null);

			if (constructAddress(match) != null && constructAddress(match).length() > 0) {
				taskAddress.setText(constructAddress(match));
			} else {
				taskAddress.setText(getString(R.string.taskaddress_not_provided));

			}

			taskAddress.setOnClickListener(null);
			// The address opens the map only when the first address has non-zero coordinates; the
			// listener is cleared first so a previous task's map is not reused.
			if (match.getAddresses() != null && match.getAddresses()[0].getLocationLat() != 0.0 && match.getAddresses()[0].getLocationLong() != 0.0) {
				taskAddress.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = null;
						intent = new Intent(activity,
								AssetMapActivity.class);
						intent.putExtra("task", match);
						intent.putExtra("address", "task");
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			}
			
			
			// Photos, then attachments, then the sync icon are rebuilt for this task.
			loadPhotos(match);
			
			attachForms(match);

			showTaskStatusIcon(match);
			// Custom fields are listed only when they have a label and a non-blank value that is
			// not a file link; file-link fields feed the historical attachments entry instead.
			if (match.getCustomField() != null && match.getCustomField().length > 0) {
				List<CustomField> confirmedTaskCustomFieldList = new ArrayList<CustomField>();
				List<CustomField> customFieldList = Arrays.asList(match.getCustomField());
				taskCustomFieldList = customFieldList;
				
				if (taskCustomFieldList != null) {
					for (CustomField customField : taskCustomFieldList) {
						if (customField != null
								&& customField.getValue() != null
								&& customField.getValue().trim().length() > 0
								&& customField.getLabel() != null) {
							if (!customField.getValue().contains(
									"apps/servlet/getFile/apimgr/image/dummy.do?")&&!customField.getValue().contains("/files/")) {
								confirmedTaskCustomFieldList.add(customField);
							}
						}
					}
					taskCustomFieldArrayAdapter = new TaskCustomFieldArrayAdapter(
							activity, confirmedTaskCustomFieldList, false,
							null, match);
					customFieldListView.setVisibility(View.VISIBLE);

					customFieldListView.setAdapter(taskCustomFieldArrayAdapter);
					taskCustomFieldArrayAdapter.notifyDataSetChanged();
					// Sizes the list view to its content so it can sit inside the outer scroll
					// view.
					ListViewScrollHelper.getListViewSize(customFieldListView);
				} else {
					customFieldListView.setVisibility(View.GONE);
				}
			} else {
				customFieldListView.setVisibility(View.GONE);
			
			}

			if (match.getSecondaryCommitmentDateTime() != null) {
				seconderyCommitmentDate.setVisibility(View.VISIBLE);
				seconderyCommitmentDateTime.setText(seconderyCommitmentDateTime(match));
			} else {
				seconderyCommitmentDate.setVisibility(View.GONE);
			}

			if (match.getScheduledDateTime() != null) {
				scheduledDateTimeLayout.setVisibility(View.VISIBLE);
				scheduledDateTime.setText(seconderyScheduleDateTime(match));
			} else {
				scheduledDateTimeLayout.setVisibility(View.GONE);
			}
			
			System.out.println("task.getHistoricalSiteInfo() length -  " + (match.getHistoricalSiteInfo() != null ? match.getHistoricalSiteInfo().length : 0));
			if (match.getHistoricalSiteInfo() != null	&& match.getHistoricalSiteInfo().length > 0) {
				
				// Sorts the task's own array in place, newest progression time first, since
				// Arrays.asList writes through to it; the history screen gets the task with this
				// order.
				Collections.sort(Arrays.asList(match.getHistoricalSiteInfo()),new Comparator<HistoricalSiteInfo>() {

					@Override
					public int compare(HistoricalSiteInfo lhs,
							HistoricalSiteInfo rhs) {
						return Long.valueOf(rhs.getProgressionDateTime().getUtc()).compareTo(Long.valueOf(lhs.getProgressionDateTime().getUtc()));
					}

				});
				historicalFieldInfolistLayout.setVisibility(View.VISIBLE);
				historicalFieldInfolistLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(activity,
										TaskHistoryActivity.class);
								intent.putExtra("task", match);
								startActivity(intent);
							}
						});

			} else {
				historicalFieldInfolistLayout.setVisibility(View.GONE);
			}
			showHistoricalAttachmentsLayout(match);

			// The right arrow is hidden on the last task and the left arrow on the first; position
			// -1 also hides the left arrow.
			if (position >= TaskListFragment.currentTaskList.size() - 1) {
				rightArrowImage.setVisibility(View.GONE);
			} else {
				rightArrowImage.setVisibility(View.VISIBLE);
			}
			
			addAssetDetails(match);
			addAccessRestrictions(match);

			if (position <= 0) {
				leftArrowImage.setVisibility(View.GONE);
			} else {
				leftArrowImage.setVisibility(View.VISIBLE);
			}

		}
		activity.myTasksViewHandler.showProgress(false);
	}

	/**
	 * Joins one description per restriction with line breaks and wraps the result in the allowed
	 * or notAllowed template, chosen by the first restriction's flag. A JSON or parse error is
	 * printed and leaves the layout visible with its earlier text.
	 */
	private void addAccessRestrictions(final Task task) {
		
		JSONObject daysJsonObject = null;
		JSONObject accessTimesDescriptionJsonObject = null;
		try {
			accessTimesDescriptionJsonObject = accessRestrictionsJsonObject.getJSONObject("accessTimesDescription");
			daysJsonObject = accessRestrictionsJsonObject.getJSONObject("days");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		if(task.getMetaInfo() != null && task.getMetaInfo().getAccessTimeRestrictions() != null){
			if(task.getMetaInfo().getAccessTimeRestrictions().length > 0){
				accessRestrictionsLayout.setVisibility(View.VISIBLE);
				try {
					JSONObject accessTimesListJsonObject = accessRestrictionsJsonObject.getJSONObject("accessTimesList");
					String accessAllowedDesctiption = "";
					for(int i=0;i<task.getMetaInfo().getAccessTimeRestrictions().length;i++){
							if(i>0)
								accessAllowedDesctiption += "\n";
							accessAllowedDesctiption += getAccessDesctiption(task, task.getMetaInfo().getAccessTimeRestrictions()[i], accessTimesDescriptionJsonObject, daysJsonObject);
					}
					
					String status = task.getMetaInfo().getAccessTimeRestrictions()[0].isAccessAllowed() == true ? "allowed" : "notAllowed";
					accessAllowedDesctiption = MessageFormat.format(accessTimesListJsonObject.getString(status),accessAllowedDesctiption);
					accessResrictionsTextView.setText(accessAllowedDesctiption);
							
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				accessRestrictionsLayout.setVisibility(View.GONE);
			}
		} else {
			accessRestrictionsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the "text" template with three parts: times, weekdays and dates. Times from 0 to 1439
	 * minutes mean all day; otherwise minutes become hour and minute, e.g. 510 gives 08:30 and
	 * 1050 gives 17:30. Dates use singleDay, dateRange, noDateRange (start already passed, no end)
	 * or fromDate. fromDate must be yyyy-MM-dd or parsing throws.
	 */
	private String getAccessDesctiption(Task task, AccessTimeRestriction restriction, JSONObject accessTimesDescriptionJsonObject, JSONObject daysJsonObject) throws JSONException, ParseException {
		final java.text.DateFormat dateFormater = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
		final java.text.DateFormat timeFormater = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
		final DateFormat timesheetDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String[] daysKeys = {"onMonday", "onTuesday", "onWednesday", "onThursday", "onFriday", "onSaturday", "onSunday"};

		// week days on which the restriction applies
		List<String> restrictionWeekDays = new ArrayList<String>();
		if (restriction.isOnMonday()) {
			restrictionWeekDays.add("onMonday");
		}
		if (restriction.isOnTuesday()) {
			restrictionWeekDays.add("onTuesday");
		}
		if (restriction.isOnWednesday()) {
			restrictionWeekDays.add("onWednesday");
		}
		if (restriction.isOnThursday()) {
			restrictionWeekDays.add("onThursday");
		}
		if (restriction.isOnFriday()) {
			restrictionWeekDays.add("onFriday");
		}
		if (restriction.isOnSaturday()) {
			restrictionWeekDays.add("onSaturday");
		}
		if (restriction.isOnSunday()) {
			restrictionWeekDays.add("onSunday");
		}
		
				AccessTimeRestriction pTimeRange = restriction;
				String descriptionToReturn = "";
				if(pTimeRange!=null){
					String sTimesText,sHoursMinutesFrom,sHoursMinutesTo;
					if(pTimeRange.getFromTime() ==0 && pTimeRange.getToTime() == 1439){
						sTimesText = accessTimesDescriptionJsonObject.getString("timesAllDay");
					}else{
						Calendar oDateTime;
						if(task != null && task.getTimezoneName() != null){
							// Hour and minute are set in the task's time zone, while the formatter
							// uses the device's zone, so the shown time is the device-local
							// equivalent.
							oDateTime = GregorianCalendar.getInstance(TimeZone.getTimeZone(task.getTimezoneName()));
						}else{
							oDateTime = GregorianCalendar.getInstance();
						}
						
						int iHours = pTimeRange.getFromTime() / 60;
						int iMinutes = pTimeRange.getFromTime() % 60;
						
						oDateTime.set(Calendar.HOUR_OF_DAY, iHours);
						oDateTime.set(Calendar.MINUTE, iMinutes);
						sHoursMinutesFrom = timeFormater.format(oDateTime.getTime());
						iHours = pTimeRange.getToTime()/ 60;
						iMinutes = pTimeRange.getToTime() % 60;
						oDateTime.set(Calendar.HOUR_OF_DAY, iHours);
						oDateTime.set(Calendar.MINUTE, iMinutes);
						sHoursMinutesTo = timeFormater.format(oDateTime.getTime());
						sTimesText = MessageFormat.format(accessTimesDescriptionJsonObject.getString("times"), sHoursMinutesFrom, sHoursMinutesTo);
					}
					final Date oToday = new Date();
					
					final Date oDateFrom = timesheetDateFormat.parse(pTimeRange.getFromDate());
					String sDatesText;
					boolean oneday = false;
					Date oDateTo = null;
					if(pTimeRange.getToDate() != null && pTimeRange.getToDate().trim().length() > 0){
						oDateTo = timesheetDateFormat.parse(pTimeRange.getToDate());
						if(oDateFrom.getTime() == oDateTo.getTime()){
							sDatesText = MessageFormat.format(accessTimesDescriptionJsonObject.getString("singleDay"),dateFormater.format(oDateFrom));
							oneday = true;
						}else{
							String sDateToString = dateFormater.format(oDateTo);
							sDatesText = MessageFormat.format(accessTimesDescriptionJsonObject.getString("dateRange"),dateFormater.format(oDateFrom), sDateToString);
						}
					}else if(oDateFrom.getTime() <= oToday.getTime()){
						sDatesText = accessTimesDescriptionJsonObject.getString("noDateRange");
					} else {
						//only fromDate
						sDatesText = MessageFormat.format(accessTimesDescriptionJsonObject.getString("fromDate"),dateFormater.format(oDateFrom));
					}
					// Only weekdays that fall inside the date range count: if every one of them is
					// a restriction day the text is every day, or the single weekday for a one-day
					// range.
					List<String> oDaysInRange = getWeekDaysInRange(oDateFrom, oDateTo, daysKeys);  					
					
					List<String> oWeekdays = new ArrayList<String>();
					boolean bEveryDayFlag = true;
					for(int i=0; i<7; ++i){
						if(oDaysInRange.contains(daysKeys[i])){
							if(restrictionWeekDays.contains(daysKeys[i])){
								oWeekdays.add( daysJsonObject.getString(daysKeys[i]));
							}else{
								bEveryDayFlag = false;
							}
						}
					}
					String sDaysText;
					if(bEveryDayFlag){
						sDaysText = oneday ? MessageFormat.format(accessTimesDescriptionJsonObject.getString("weekdaysSingleDay"), oWeekdays.get(0)) : accessTimesDescriptionJsonObject.getString("everyDay");
					}else{
						String sWeekdaysDelimiter = accessTimesDescriptionJsonObject.getString("weekdaysDelimiter");
						String sWeekdaysFinalDelimiter = accessTimesDescriptionJsonObject.getString("weekdaysFinalDelimiter");
						// Builds the weekday list from the list's printed form: brackets are
						// stripped, ", " is replaced by the template delimiter, and the last
						// delimiter is replaced by the final one. With delimiter ", " and final
						// delimiter " and ", [Mon, Wed, Fri] becomes "Mon, Wed and Fri".
						String sWeekdays = "" + oWeekdays;
						sWeekdays = sWeekdays.replaceAll("(^.|.$)","");
						sWeekdays = sWeekdays.replace(", ", accessTimesDescriptionJsonObject.getString("weekdaysDelimiter"));

						int iLast = sWeekdays.lastIndexOf(accessTimesDescriptionJsonObject.getString("weekdaysDelimiter"));
						if( iLast!=-1){
							sWeekdays = sWeekdays.substring(0, iLast) + sWeekdaysFinalDelimiter + sWeekdays.substring(iLast + sWeekdaysDelimiter.length(), sWeekdays.length());
						}
						sDaysText = MessageFormat.format(accessTimesDescriptionJsonObject.getString("weekdays"),sWeekdays);
					}
					descriptionToReturn = MessageFormat.format(accessTimesDescriptionJsonObject.getString("text"),sTimesText, sDaysText, sDatesText);
				}
				return descriptionToReturn;
	}

	/**
	 * Returns the weekday keys covered by the dates. A missing date or a span of seven days or
	 * more gives all seven; shorter spans list each date's weekday. Example: Monday to Wednesday
	 * is 2 days apart, so 3 days: onMonday, onTuesday, onWednesday.
	 */
	private List<String> getWeekDaysInRange(Date fromDate, Date toDate, String[] oDays) {
		List<String> result = new ArrayList<String>();
		boolean bSingleWeek;
		try{
			if(toDate == null || fromDate == null){
				bSingleWeek = true;
			}else{
				// The difference is rounded to int milliseconds, divided by one day with integer
				// division and then 1 is added, so equal dates give 1.
				int wDays = Math.round((float)toDate.getTime()-fromDate.getTime())/(24*60*60*1000)+1;
				if(wDays < 7){
					bSingleWeek = false;
					for(int i=0; i<wDays; ++i){
						Calendar cal = Calendar.getInstance();
						cal.setTime(fromDate);
						cal.add(Calendar.DATE, i);
						Date currentDate = cal.getTime();
						//getDay starts with 0 = Sunday
						int day = currentDate.getDay();
						
						result.add(dayIndexToName(day, oDays));
					}
				}else{
					bSingleWeek = true;
				}
			}
			if(bSingleWeek){
				for(int i=0; i<7; ++i){
					result.add(oDays[i]);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}

	private String dayIndexToName(int dNo, String[] oDays) {
		// Shifts the Sunday-first day number to the Monday-first key array: 1 (Monday) gives index
		// 0 and 0 (Sunday) gives index 6.
		int day = dNo-1;
		if(day <0)day= 6;
		return oDays[day];
	}

	/**
	 * Lists the asset's serial number, make, model and name, skipping empty ones, one per line.
	 * The asset address row appears only when measurements include a street and a non-empty ZIP,
	 * and tapping it opens the asset on the map.
	 */
	private void addAssetDetails(final Task task) {
		
		if (task.getMetaInfo().getAsset() != null) {
			taskAssetLayout.setVisibility(View.VISIBLE);

			StringBuilder assetDeatils = new StringBuilder();
			if (task.getMetaInfo().getAsset().getSerialNumber() != null && !task.getMetaInfo().getAsset().getSerialNumber().equals("")) {
				assetDeatils.append(activity.getString(R.string.serialno)+ " : ");
				assetDeatils.append(task.getMetaInfo().getAsset().getSerialNumber());
				assetDeatils.append("\n");
			}

			if (task.getMetaInfo().getAsset().getMake() != null && !task.getMetaInfo().getAsset().getMake().equals("")) {
				assetDeatils.append(activity.getString(R.string.make) + "  : ");
				assetDeatils.append(task.getMetaInfo().getAsset().getMake());
				assetDeatils.append("\n");
			}

			if (task.getMetaInfo().getAsset().getModel() != null && !task.getMetaInfo().getAsset().getModel().equals("")) {
				assetDeatils.append(activity.getString(R.string.model)+ " : ");
				assetDeatils.append(task.getMetaInfo().getAsset().getModel());
				assetDeatils.append("\n");
			}
			if (task.getMetaInfo().getAsset().getName() != null && !task.getMetaInfo().getAsset().getName().equals("")) {
				assetDeatils.append(activity.getString(R.string.name) + " : ");
				assetDeatils.append(task.getMetaInfo().getAsset().getName());
			}
			
			if (task.getMetaInfo().getAsset().getMeasurements() != null && task.getMetaInfo().getAsset().getMeasurements().getSTREET() != null && task.getMetaInfo().getAsset().getMeasurements().getZIP() != null && !task.getMetaInfo().getAsset().getMeasurements().getZIP().equals("")) {
				assetAddressLayout.setVisibility(View.VISIBLE);
				assetAddressValue.setText(constructAddressForAsset(task));
				assetAddressLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = null;
						intent = new Intent(activity,
								AssetMapActivity.class);
						intent.putExtra("task", task);
						intent.putExtra("address", "asset");
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			
			}else {
				assetAddressLayout.setVisibility(View.GONE);
			}

			taskAssetValue.setText(assetDeatils);

		} else {
			taskAssetLayout.setVisibility(View.GONE);
		}
	}

	private String constructAddressForAsset(Task match) {
		// Builds the asset address from its measurements, formatted for the measurement country;
		// the flat number is taken from the task's first address.
		Measurements measurements = match.getMetaInfo().getAsset().getMeasurements();
		String assetAddress =null;
		if(measurements != null) {
			AddressFormatter addressFormatter = AddressFormatter
					.getInstance(measurements.getCOUNTRY());
			Address address = new Address();
			address.setStreetAddress(measurements.getSTREET());
			address.setCity(measurements.getCITY());
			address.setCounty(measurements.getCOUNTY());
			address.setState(measurements.getSTATE());
			address.setCountry(measurements.getCOUNTRY());
			address.setCode(measurements.getZIP());
			address.setFlatNumber(match.getAddresses()[0].getHouseNoOrName());
			assetAddress = addressFormatter.format(address);
		}
		return assetAddress;
	}

	/**
	 * Shows the historical attachments entry when a custom field's value holds the server file
	 * link. The scan stops at the first document-labelled field (pdf, htm, xls, doc, txt, csv,
	 * ppt) or the first other non-Signature field; Signature-labelled fields are passed over.
	 */
	private void showHistoricalAttachmentsLayout(final Task match) {
		historicalAttachmentsLayout.setVisibility(View.GONE);

		if (match.getCustomField() != null && match.getCustomField().length > 0) {
			List<CustomField> customFieldList = Arrays.asList(match.getCustomField());
			taskCustomFieldList = customFieldList;
			if (taskCustomFieldList != null) {
				boolean isDoc = false;
				boolean isImage = false;
				for (CustomField customField : taskCustomFieldList) {
					if (customField != null
							&& customField.getValue() != null
							&& customField.getValue().trim().length() > 0
							&& customField.getLabel() != null) {
						if ((customField.getLabel().contains(".pdf")
								|| customField.getLabel().contains(".htm")
								|| customField.getLabel().contains(".html")
								|| customField.getLabel().contains(".xls")
								|| customField.getLabel().contains(".xlsx")
								|| customField.getLabel().contains(".doc")
								|| customField.getLabel().contains(".docx")
								|| customField.getLabel().contains(".txt")
								|| customField.getLabel().contains(".csv") 
								|| customField.getLabel().contains(".ppt"))
								&& customField.getValue().contains("apps/servlet/getFile/apimgr/image/dummy.do?"))
							{
							isDoc = true;
							break;
						}
						else if( !customField.getLabel().contains(".pdf")
								&& !customField.getLabel().contains(".xls")
								&& !customField.getLabel().contains(".htm")
								&& !customField.getLabel().contains(".html")
								&& !customField.getLabel().contains(".xlsx")
								&& !customField.getLabel().contains(".doc")
								&& !customField.getLabel().contains(".docx")
								&& !customField.getLabel().contains(".txt")
								&& !customField.getLabel().contains(".csv")
								&& !customField.getLabel().contains(".ppt")
								&& !customField.getLabel().contains("Signature")
								&& customField.getValue().contains("apps/servlet/getFile/apimgr/image/dummy.do?"))
							{
								isImage = true;
								break;
						}
					}
				}
				if (isDoc || isImage) {
					historicalAttachmentsLayout.setVisibility(View.VISIBLE);

					historicalAttachmentsLayout.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity,HistoricalAttchmentsActivity.class);
							intent.putExtra("task", match);
							startActivity(intent);
						}
					});
				}

			} else {
				historicalAttachmentsLayout.setVisibility(View.GONE);
			}

		} else {
			historicalAttachmentsLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Splits minutes into hours and remainder, with singular or plural and an "and" part: 60 gives
	 * 1 hour, 90 gives 1 hour and 30 minutes, 120 gives 2 hours, 45 gives 45 minutes, each
	 * followed by the ofwork text.
	 */
	private String getCustomTaskDuration(long durationinMin) {

		int hrs = (int) durationinMin / 60;
		int remainingMin = (int) durationinMin % 60;

		String acualTaskDuration = null;

		if (hrs > 0) {
			if (hrs == 1 && remainingMin == 0) {
				acualTaskDuration = hrs + " "
						+ activity.getString(R.string.hour) + activity.getString(R.string.ofwork);
			}
			else if (hrs == 1 && remainingMin > 0) {
				acualTaskDuration = hrs + " "
						+ activity.getString(R.string.hour) + " " + activity.getString(R.string.and) 
						+ " " + remainingMin + " "
						+ activity.getString(R.string.minutes) + activity.getString(R.string.ofwork);
			}
			else if (hrs > 1 && remainingMin == 0) {
				acualTaskDuration = hrs + " "
						+ activity.getString(R.string.hours) + activity.getString(R.string.ofwork);
			}
			else if (hrs > 1 && remainingMin > 0) {
				acualTaskDuration = hrs + " "
						+ activity.getString(R.string.hours) + " " + activity.getString(R.string.and) + " " 
						+ remainingMin + " "
						+ activity.getString(R.string.minutes) + activity.getString(R.string.ofwork);
			}
		} else {
			acualTaskDuration = remainingMin + " "
					+ activity.getString(R.string.minutes) + activity.getString(R.string.ofwork);
		}
		return acualTaskDuration;

	}

	/**
	 * Combines three sync states: forms (any template data with sync status 0 is pending),
	 * progressions and task hours, and stored unsynced extensions. Any pending state shows the
	 * unsynced icon; otherwise any synced forms or progressions show the synced icon; with neither
	 * the icon is hidden. Example: one unsaved form gives forms state 1 and the unsynced icon.
	 */
	public void showTaskStatusIcon(Task task) {
		if (task != null) {
			DelegateTaskAPI delegateTapiObject = DelegateTaskAPI.getInstance();
			List<TaskProgression> unsyncedTaskProgressions = delegateTapiObject.getTaskProgressionForTaskIdWithSync(task.getTaskId(), 0);
			List<TaskProgression> syncedTaskProgressions = delegateTapiObject.getTaskProgressionForTaskIdWithSync(task.getTaskId(), 1);
			DelegatePartsCatalogAPI.getInstance().getTaskPartsListByTaskId(task.getTaskId());
			List<TaskExtention> unsyncedTaskExtentions = DelegateTaskAPI.getInstance().getTaskExtentionUnsynchedListForTask(task.getTaskId());
			List<TemplateDataInfo> templateDataList = null;
			if (task.getMetaInfo() != null && task.getMetaInfo().getTemplateIdArray() != null
					&& task.getMetaInfo().getTemplateIdArray().length > 0) {
				templateDataList = DelegateTemplateAPI.getInstance().getTemplateDataListByTemplateIdArrayAndTaskId(task.getMetaInfo().getTemplateIdArray(), task.getTaskId());
			}

			// sync states: 0 = nothing recorded, 1 = pending sync, 2 = synced
			int formsSyncState = 0;
			if (templateDataList != null && templateDataList.size() > 0) {
				formsSyncState = 2;
				for (TemplateDataInfo templateData : templateDataList) {
					if (templateData.getSyncStatus().intValue() == 0) {
						formsSyncState = 1;
						break;
					}
				}
			}

			int progressionSyncState;
			// Unsynced progressions or task hours not yet synced mark progressions as pending;
			// none pending with some synced, or synced task hours, mark them synced.
			if ((unsyncedTaskProgressions != null && unsyncedTaskProgressions.size() > 0)
					|| (task.getMetaInfo() != null && task.getMetaInfo().getTaskHoursSyncStatus() == 0)) {
				progressionSyncState = 1;
			} else if ((unsyncedTaskProgressions != null && unsyncedTaskProgressions.size() == 0
					&& syncedTaskProgressions != null && syncedTaskProgressions.size() > 0)
					|| (task.getMetaInfo() != null && task.getMetaInfo().getTaskHoursSyncStatus() == 1)) {
				progressionSyncState = 2;
			} else {
				progressionSyncState = 0;
			}

			int extentionSyncState;
			if (unsyncedTaskExtentions != null && unsyncedTaskExtentions.size() > 0) {
				extentionSyncState = 1;
			} else {
				extentionSyncState = 0;
			}

			if (extentionSyncState == 1 || formsSyncState == 1 || progressionSyncState == 1) {
				taskProgressionStatusImage.setVisibility(View.VISIBLE);
				taskProgressionStatusImage.setImageResource(R.drawable.task_unsync);
			} else if (formsSyncState == 2 || progressionSyncState == 2) {
				taskProgressionStatusImage.setVisibility(View.VISIBLE);
				taskProgressionStatusImage.setImageResource(R.drawable.task_sync);
			} else {
				taskProgressionStatusImage.setVisibility(View.GONE);
			}
			// The click target is rebound on each refresh so the status screen opens for the task
			// just drawn.
			callingTaskSyncPage(task);
		}
	}

	/**
	 * Opens the progression status screen for the given task, flagged as not coming from the close
	 * screen.
	 */
	private void callingTaskSyncPage(final Task taskStatusTask) {
		taskProgressionStatusImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, TaskProgressionStatusActivity.class);
				intent.putExtra("task", taskStatusTask);
				intent.putExtra("fromCloseScreen", false);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Rebuilds the attachment strip from the task's attachment uploads, with an icon picked by
	 * extension (pdf, Excel, Word, else text). Open tasks get a confirmed delete that removes the
	 * file, the row and the upload record by name and reference; tapping a row opens the file.
	 */
	private void attachForms(final Task task) {
		List<FileUpload> attachmentFileUploadList = DelegateFileUploadAPI.getInstance().getFileUploadListByType(task.getTaskId(), "attachment");
		// Looked up in this fragment's own view, unlike the photo container found through the
		// activity.
		final LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.innerattachmentlayout);
		if (mainLayout.getChildCount() > 0) {
			mainLayout.removeAllViews();
		}
		if (attachmentFileUploadList != null && attachmentFileUploadList.size() > 0) {
			attachmentLayout.setVisibility(View.VISIBLE);
			for (final FileUpload attachmentFileUpload : attachmentFileUploadList) {
				View attachmentView = activity.getLayoutInflater().inflate(R.layout.file_layout, null);
				ImageView imageViewImage = (ImageView) attachmentView.findViewById(R.id.thumbnailImage);
				TextView textViewAttachmentDescription = (TextView) attachmentView.findViewById(R.id.attachmentdescription);
				final ImageView imageViewdeleteAttachment = (ImageView) attachmentView.findViewById(R.id.deleteattachmentIcon);

				if (attachmentFileUpload.getExtension().equalsIgnoreCase("pdf")) {
					imageViewImage.setImageResource(R.drawable.pdf_icon);
				} else if (attachmentFileUpload.getExtension().equalsIgnoreCase("xls") || attachmentFileUpload.getExtension().equalsIgnoreCase("xlsx")) {
					imageViewImage.setImageResource(R.drawable.excel_icon);
				} else if (attachmentFileUpload.getExtension().equalsIgnoreCase("doc") || attachmentFileUpload.getExtension().equalsIgnoreCase("docx")) {
					imageViewImage.setImageResource(R.drawable.msdoc);
				} else {
					imageViewImage.setImageResource(R.drawable.text);
				}
				textViewAttachmentDescription.setText(attachmentFileUpload.getFileName());

				if (!task.getTaskStatus().equalsIgnoreCase("COM") && !task.getTaskStatus().equalsIgnoreCase("INC")) {
					imageViewdeleteAttachment.setVisibility(View.VISIBLE);
					imageViewdeleteAttachment.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.WelvavexDialog)).setMessage(activity.getString(R.string.doyou_wantto_delete) + " " + attachmentFileUpload.getFileName() + " ?").setTitle("Alert")
								.setPositiveButton(activity.getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The file path is the upload's location joined with its
										// file name by a slash.
										File attachmentFile = new File(attachmentFileUpload.getFileLocation() + "/" + attachmentFileUpload.getFileName());
										if (attachmentFile.exists()) {
											attachmentFile.delete();
										}

										RelativeLayout itemToRemove = (RelativeLayout) imageViewdeleteAttachment.getParent();
										mainLayout.removeView(itemToRemove);
										DelegateFileUploadAPI.getInstance().delete(attachmentFileUpload.getFileName(), attachmentFileUpload.getReferenceId());
										if (mainLayout.getChildCount() <= 0) {
											System.out.println("No attachment available");
											attachmentLayout.setVisibility(View.GONE);
										}
									}
								})
								.setNegativeButton(activity.getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
								.show();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					});
				} else {
					imageViewdeleteAttachment.setVisibility(View.GONE);
				}
				imageViewImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						openingFileForEditing(attachmentFileUpload);
					}
				});
				mainLayout.addView(attachmentView);
			}
		} else {
			attachmentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the attachment in another app through a content URI from the app's FileProvider
	 * authority, with its MIME type taken from the file extension. A missing handler shows a toast
	 * instead of throwing.
	 */
	private void openingFileForEditing(FileUpload fileUpload) {
		System.out.println("openingFileForEditing - " + fileUpload.getFileName());
		File file = new File(fileUpload.getFileLocation() + "/" + fileUpload.getFileName());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.welvavex.fsm.fieldmaster.provider", file);
		activity.grantUriPermission(activity.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileUpload.getExtension()));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, getString(R.string.noexternal_applicationnotavailable), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resets each text field to empty or its not-provided text so fields absent from the next task
	 * do not keep the previous task's values.
	 */
	private void clearTextFields() {
		taskTitle.setText("");
		taskReference.setText("");
		taskType.setText(getString(R.string.tasktype_not_provided));
		taskTimesheetTime.setText("");
		taskDuration.setText("");
		taskAddress.setText(getString(R.string.taskaddress_not_provided));
		taskContactPerson.setText(getString(R.string.contactperson_not_provided));
		taskMobile.setText(getString(R.string.mobilenumber_not_provided));
		taskOfficePhone.setText(getString(R.string.office_phone_not_provided));
		taskHomePhone.setText(getString(R.string.home_phone_not_provided));
		taskEmail.setText(getString(R.string.email_not_provided));
		task_customername.setText("");
	}

	/**
	 * Initiazing all the variables
	 * @param inflater 
	 * @param container 
	 */
	private void initiazeVariables(LayoutInflater inflater, ViewGroup container) {
		// Taken from the view handler so this fragment shares the activity's action bar.
		actionBar = activity.myTasksViewHandler.actionBar;
		// Inflated without attaching to the container; onCreateView returns this view and the
		// framework attaches it.
		view = inflater.inflate(R.layout.fragment_task_info, container, false);
		// Stores this instance in the base class's myInstance field.
		myInstance = this;
		customerNameLayout = (RelativeLayout) view.findViewById(R.id.customerNameLayout);
		workOrderReferenceLayout = (LinearLayout) view.findViewById(R.id.workOrderReferenceLayout);
		accessRestrictionsLayout = (LinearLayout) view.findViewById(R.id.accessRestrictionsLayout);
		workOrderReferenceTextView = (TextView) view.findViewById(R.id.workOrderReferenceTextView);
		scheduledDateTimeLayout = (LinearLayout) view.findViewById(R.id.scheduledDateTimeLayout);
		scheduledDateTime = (TextView) view.findViewById(R.id.scheduledDateTime);
		accessResrictionsTextView = (TextView) view.findViewById(R.id.accessResrictionsTextView);
		topLayout = (LinearLayout) view.findViewById(R.id.taskDetailHeadingLayout);
		historicalFieldInfolistLayout = (TableLayout) view.findViewById(R.id.historical_field_listLayout);
		historicalAttachmentsLayout = (TableLayout) view.findViewById(R.id.historical_attachments_listLayout);
		footerLayout = (RelativeLayout) view.findViewById(R.id.footerLayout);
		leftArrowImage = (ImageView) view.findViewById(R.id.leftArrowImage);
		taskProgressionStatusImage = (ImageView) view.findViewById(R.id.taskProgressionStatusImage);
		taskServiceRestoreLayout = (LinearLayout) view.findViewById(R.id.taskServiceRestoreLayout);
		taskAssetLayout = (LinearLayout) view.findViewById(R.id.taskAssetLayout);
		taskServiceRestoreTextView = (TextView) view.findViewById(R.id.taskServiceRestoreTextView);
		rightArrowImage = (ImageView) view.findViewById(R.id.rightArrowImage);
		taskAttachment = (ImageView) view.findViewById(R.id.task_Attachment);
		priorityImage = (ImageView) view.findViewById(R.id.priorityImage);
		statusImage = (ImageView) view.findViewById(R.id.statusImage);
		taskTitle = (TextView) view.findViewById(R.id.taskTitle);
		taskReference = (TextView) view.findViewById(R.id.taskReference);
		taskType = (TextView) view.findViewById(R.id.taskType);
		taskDuration = (TextView) view.findViewById(R.id.taskDurationtime);
		taskTimesheetTime = (TextView) view.findViewById(R.id.taskTimeSheetTime);
		customFieldListView = (ListView) view.findViewById(R.id.custom_field_list);
		taskDetails = (WebView) view.findViewById(R.id.taskDetails);
		taskAssetValue = (TextView) view.findViewById(R.id.taskAssetValue);
		assetAddressLayout = (LinearLayout) view.findViewById(R.id.assetAddressLayout);
		assetAddressValue = (TextView) view.findViewById(R.id.assetAddressValue);
		taskAddress = (TextView) view.findViewById(R.id.map_info_address_view);
		taskContactPerson = (TextView) view.findViewById(R.id.task_team_member_text);
		taskMobile = (TextView) view.findViewById(R.id.tas_mobile_text);
		taskOfficePhone = (TextView) view.findViewById(R.id.task_office_phone_text);
		taskHomePhone = (TextView) view.findViewById(R.id.task_home_phone_text);
		taskEmail = (TextView) view.findViewById(R.id.task_email_text);
		task_customername = (TextView) view.findViewById(R.id.task_customername);
		taskProgressionButton1 = (Button) view
				.findViewById(R.id.taskProgressbutton);
		taskProgressionButton2 = (Button) view.findViewById(R.id.taskProgressbutton1);
		
		officePhoneTableRow = (TableRow) view.findViewById(R.id.task_info_office_phone_row);
		homePhoneTableRow = (TableRow) view.findViewById(R.id.task_info_home_phone_row);
		mobileTableRow = (TableRow) view.findViewById(R.id.map_info_mobile_table_row);
		mailTableRow = (TableRow) view.findViewById(R.id.map_info_mail_table_row);
		scroll = (ScrollView) view.findViewById(R.id.scrollviewid); 
		attachmentLayout = (LinearLayout) view.findViewById(R.id.attachmentLayout);
		photoLayout = (LinearLayout) view.findViewById(R.id.photoLayout);
		
		taskTimeRemaininglayout = (LinearLayout) view.findViewById(R.id.taskTimeRemaininglayout);
		taskRemainingTime = (TextView) view.findViewById(R.id.taskRemainingTime);
		seconderyCommitmentDate = (LinearLayout) view.findViewById(R.id.seconderyCommitmentDate);
		seconderyCommitmentDateTime = (TextView) view.findViewById(R.id.seconderyCommitmentDateTime);
		map_info_address_table_row = (TableRow) view.findViewById(R.id.map_info_address_table_row);

	
	}

	/**
	 * View references bound in initiazeVariables; they are null until onCreateView has run, so
	 * setDetails must not be called before that.
	 */
	ScrollView scroll;
	LinearLayout scheduledDateTimeLayout;
	TextView scheduledDateTime;
	
	TableLayout historicalFieldInfolistLayout;
	TableLayout historicalAttachmentsLayout;
	protected ImageView statusImage;
	protected ImageView priorityImage;
	protected ImageView leftArrowImage;
	protected ImageView rightArrowImage;
	protected TextView taskReference;
	protected TextView taskTitle;
	protected TextView taskType;
	protected TextView taskOfficePhone;
	protected TextView taskHomePhone;
	protected TextView taskEmail;
	protected TextView taskDuration;
	protected TextView taskTimesheetTime;
	WebView taskDetails;
	LinearLayout taskServiceRestoreLayout;
	TextView taskServiceRestoreTextView;
	LinearLayout taskAssetLayout;
	protected TextView taskAssetKey;
	protected TextView taskAssetValue;
	LinearLayout assetAddressLayout;
	TextView assetAddressValue;

	TextView taskRemainingTime;
	LinearLayout photoLayout;
	LinearLayout taskTimeRemaininglayout;
	LinearLayout seconderyCommitmentDate;
	TextView seconderyCommitmentDateTime;
	ListView customFieldListView;
	GridView taskOptioinsGridView;
	RelativeLayout taskOptionsRelativeLayout;
	RelativeLayout closureNotesLayout;
	ImageView partsImage;
	
	protected ImageView taskAttachment;

	protected TextView taskAddress;
	protected TextView taskContactPerson;
	protected TextView taskMobile;
	LinearLayout attachmentLayout;
	
	protected Button taskProgressionButton1;
	protected Button taskProgressionButton2;
	WebView closureEditText;
	ImageView taskProgressionStatusImage;
}
