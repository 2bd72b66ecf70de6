/*
 * Offers two kinds of task operation. Asynchronous calls put their arguments into a Bundle under
 * the BackgroundMethods keys and pass it, with a numeric call id, to RunMethod from
 * ServiceHelperBase. Their results are picked up by whoever listens on the action given to
 * getInstance(String). Local calls each create a fresh TaskContentProviderHelper and return its
 * result on the caller's thread. sendTaskProgression combines the two kinds, because it completes
 * and stores the progression locally before it queues the send. getTaskDetailList calls
 * ServerTaskAPI synchronously.
 */
package com.welvavex.fsm.fieldmaster.service.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Facade of the task data. The asynchronous calls run in TaskBGService and their results come
 * back as a broadcast on the action given to getInstance(String), with METHOD_EXTRA set to the
 * call's id below. The local calls read and write the task store directly.
 */
public class DelegateTaskAPI extends ServiceHelperBase {

	/**
	 * Call ids and bundle keys shared with TaskBGService; the result keys are the ones the
	 * receivers read.
	 */
	public static class BackgroundMethods {
		/**
		 * Every id here is a distinct value, so the METHOD_EXTRA on a result tells which call
		 * produced it. Reusing a number would make two calls indistinguishable.
		 */
		public static final int SYNC_TASK_LIST = 1;
		public static final int SEND_TASK_PROGRESSION = 2;
		public static final int SYNC_TASK_EVENTS = 3;
		public static final int SEND_FORM_IDS = 4;
		public static final int GET_TASK_TYPES = 5;
		public static final int GET_TASK_TIMEZONES = 6;
		public static final int CREATE_TASK = 7;
		public static final int GET_TASK_HISTORY = 8;
		public static final int DOWNLOAD_FILE = 9;
		public static final int GET_TASK_TIMESUBTYPES = 10;
		public static final int GET_MASTER_FORMS = 11;
		public static final int SEND_TASK_EXTENTIONS = 12;
		public static final int GET_CUSTOMER_CONFIGURATION_V2 = 13;
		public static final int UPDATE_TASK_MINIMUMDETAILS = 15;
		public static final int GET_CURRENT_UTC_TIME = 16;
		public static final int GET_TASK_FOR_WORKORDER = 17;
		public static final int SEND_TASK_FOR_WORKORDER = 18;
		public static final int GET_WO_TIMESHEET_APPROVAL = 19;
		public static final int GET_CUSTOM_TIMESHEET_REASONS = 24;

		/**
		 * These keys hold the request arguments that the methods below put into the Bundle.
		 */
		public static final String RESOURCE_ID_PARAM = "RESOURCE_ID_PARAM";
		public static final String TASK_ID_PARAM = "TASK_ID_PARAM";
		public static final String TASK_PARAM = "TASK_PARAM";
		public static final String IS_LOGOUT_PARAM = "IS_LOGOUT_PARAM";
		public static final String FORM_IDS_PARAM = "FORM_IDS_PARAM";
		public static final String DISPATCH_PARAM = "DISPATCH_PARAM";
		public static final String START_RANGE_PARAM = "START_RANGE_PARAM";
		public static final String MAX_ROWS_PARAM = "MAX_ROWS_PARAM";
		public static final String CUSTOM_FIELD_PARAM = "CUSTOM_FIELD_PARAM";
		public static final String CATEGORY_PARAM = "CATEGORY_PARAM";
		public static final String TASK_EXTENTION_PARAM = "TASK_EXTENTION_PARAM";
		public static final String HOURS_EMPTY_PARAM = "HOURS_EMPTY_PARAM";
		public static final String WORKORDER_REFERENCE_PARAM = "WORKORDER_REFERENCE_PARAM";
		public static final String WO_TIMESHEET_APPROVAL_PARAM = "WO_TIMESHEET_APPROVAL_PARAM";

		/**
		 * These are the result keys that receivers read, and each must be spelled exactly as it is
		 * declared here.
		 */
		public static final String TASK_TYPE_LIST = "TASK_TYPE_LIST";
		public static final String TASK_TIMEZONE_LIST = "TASK_TIMEZONE_LIST";
		public static final String TASKID_RESULT = "TASKID_RESULT";
		public static final String TASK_SITE_HISTORY = "TASK_SITE_HISTORY";
		public static final String DOWNLOAD_FILE_RESULT = "DOWNLOAD_FILE_RESULT";
		public static final String TASK_TIMESUBTYPE_LIST = "TASK_TIMESUBTYPE_LIST";
		public static final String TASK_EXTENTION_RESULT_PARAM = "TASK_EXTENTION_RESULT_PARAM";
		public static final String UPDATE_TASK_MINIMUMDETAILS_RESULT = "UPDATE_TASK_MINIMUMDETAILS_RESULT";
		public static final String GET_CUTTENT_UTC_TIME_RESULT = "GET_CUTTENT_UTC_TIME_RESULT";
		public static final String WORKORDER_REFERENCE_RESULT = "WORKORDER_REFERENCE_RESULT";
		public static final String WORKORDER_SEND_APPROVAL_RESULT = "WORKORDER_SEND_APPROVAL_RESULT";
		public static final String WORK_ORDER_GET_APPROVAL_RESULT = "WORK_ORDER_GET_APPROVAL_RESULT";
		public static final String CUSTOM_TIMESHEET_REASON_LIST = "CUSTOM_TIMESHEET_REASON_LIST";
	}

	public DelegateTaskAPI(String pintentosType) {
		// Binds to the application context and names TaskBGService by its class name.
		// pintentosType is the result action, or null when no result is awaited.
		super(ApplicationContextProvider.getContext(), TaskBGService.class.getName(), pintentosType);
	}

	/** For the local calls and for asynchronous calls whose result nobody waits for. */
	public static DelegateTaskAPI getInstance() {
		// Each call builds a new instance, and nothing is cached between calls.
		return new DelegateTaskAPI(null);
	}

	public static DelegateTaskAPI getInstance(String pintentosType) {
		return new DelegateTaskAPI(pintentosType);
	}

	private static TaskContentProviderHelper helper() {
		// A new helper is built for every call, so the calls share no state through it.
		return new TaskContentProviderHelper();
	}

	// ---- asynchronous calls

	/** Fetches the resource's tasks from the server and stores them (1). */
	public void syncTaskList(long resourceId) {
		Bundle arguments = new Bundle();
		// Only the resource id is sent; fetching and storing the tasks happen in the background.
		arguments.putLong(BackgroundMethods.RESOURCE_ID_PARAM, resourceId);
		RunMethod(BackgroundMethods.SYNC_TASK_LIST, arguments);
	}

	/**
	 * Stores the progression as waiting (with the device position) and sends it, with whatever
	 * else waits for its task, through TaskSyncDirect (2).
	 */
	public void sendTaskProgression(TaskProgression taskProgression) {
		// A position of exactly 0,0 counts as missing and is replaced by the tracker's current
		// fix. Any other pair is kept, even one with latitude 0 and a non-zero longitude.
		if (taskProgression.getLatitude() == 0 && taskProgression.getLongitude() == 0) {
			GPSTracker gpsTracker = GPSTracker.getInstance();
			taskProgression.setLocation(gpsTracker.getLatitude(), gpsTracker.getLongitude());
		}
		TaskContentProviderHelper helper = helper();
		// A close carries the task's hours, which also marks it as a close for TaskSyncDirect.
		if (taskProgression.getCompletionTimeDetailsList() == null
				&& ("closeTaskComplete".equals(taskProgression.getMethod()) || "closeTaskIncomplete".equals(taskProgression.getMethod()))) {
			// The stored task is read for its hours. A completion list already set on the
			// progression is left as it is.
			Task task = helper.getTask(taskProgression.getTaskId());
			// When the task or its hours are missing, an empty list is used, so a close always
			// carries a non-null list.
			taskProgression.setCompletionTimeDetailsList(task != null && task.getTaskHours() != null
					? Arrays.asList(task.getTaskHours()) : new ArrayList<TaskHours>());
		}
		// The status is set to 0 before the insert, so the stored row starts out as not yet sent.
		taskProgression.setSyncStatus(0);
		// The progression is stored before the background call is queued, so it stays in the store
		// whatever happens to the send.
		helper.insertTaskProgression(taskProgression);
		Bundle arguments = new Bundle();
		// Only the task id goes to the service, not the progression itself.
		arguments.putLong(BackgroundMethods.TASK_ID_PARAM, taskProgression.getTaskId());
		RunMethod(BackgroundMethods.SEND_TASK_PROGRESSION, arguments);
	}

	/** Runs TaskSyncDirect.performSync off the calling thread; taskId -1 means every task (3). */
	public void syncTaskEvents(long taskId, int isLogout) {
		Bundle arguments = new Bundle();
		arguments.putLong(BackgroundMethods.TASK_ID_PARAM, taskId);
		arguments.putInt(BackgroundMethods.IS_LOGOUT_PARAM, isLogout);
		RunMethod(BackgroundMethods.SYNC_TASK_EVENTS, arguments);
	}

	/** Reports the server ids of the task's sent forms (4). */
	public void sendFormIDSToServer(long taskId, List<String> formIds) {
		Bundle arguments = new Bundle();
		arguments.putLong(BackgroundMethods.TASK_ID_PARAM, taskId);
		// The list is copied into an ArrayList because Bundle only accepts that list type; a null
		// formIds throws NullPointerException here.
		arguments.putStringArrayList(BackgroundMethods.FORM_IDS_PARAM, new ArrayList<String>(formIds));
		RunMethod(BackgroundMethods.SEND_FORM_IDS, arguments);
	}

	/** TASK_TYPE_LIST (5). */
	public void getTaskTypes() {
		// Takes no arguments, but an empty Bundle is still passed.
		RunMethod(BackgroundMethods.GET_TASK_TYPES, new Bundle());
	}

	/** TASK_TIMEZONE_LIST (6). */
	public void getTaskTimeZones() {
		RunMethod(BackgroundMethods.GET_TASK_TIMEZONES, new Bundle());
	}

	/** dispatch 1 dispatches the new task to its creator; TASKID_RESULT (7). */
	public void createTask(Task task, int dispatch) {
		Bundle arguments = new Bundle();
		arguments.putParcelable(BackgroundMethods.TASK_PARAM, task);
		// A dispatch value of 1 requests dispatch to the creator; other values are passed through
		// unchanged.
		arguments.putInt(BackgroundMethods.DISPATCH_PARAM, dispatch);
		RunMethod(BackgroundMethods.CREATE_TASK, arguments);
	}

	/** One page of the site history, left in the "sitehistory" preferences; TASK_SITE_HISTORY (8). */
	public void getTaskHistory(Task task, int startRange, int maxRows) {
		Bundle arguments = new Bundle();
		// Only the task id is sent, not the Task; startRange and maxRows are passed through to
		// select the page.
		arguments.putLong(BackgroundMethods.TASK_ID_PARAM, task.getTaskId());
		arguments.putInt(BackgroundMethods.START_RANGE_PARAM, startRange);
		arguments.putInt(BackgroundMethods.MAX_ROWS_PARAM, maxRows);
		RunMethod(BackgroundMethods.GET_TASK_HISTORY, arguments);
	}

	/** Downloads the file a custom field refers to and registers it; DOWNLOAD_FILE_RESULT (9). */
	public void downloadFile(Task task, CustomField customField, String category) {
		Bundle arguments = new Bundle();
		arguments.putLong(BackgroundMethods.TASK_ID_PARAM, task.getTaskId());
		// CustomField is put as Serializable, and TaskExtention is sent the same way below.
		arguments.putSerializable(BackgroundMethods.CUSTOM_FIELD_PARAM, customField);
		arguments.putString(BackgroundMethods.CATEGORY_PARAM, category);
		RunMethod(BackgroundMethods.DOWNLOAD_FILE, arguments);
	}

	/** TASK_TIMESUBTYPE_LIST (10). */
	public void getTaskTimeSubTypes() {
		RunMethod(BackgroundMethods.GET_TASK_TIMESUBTYPES, new Bundle());
	}

	/** TASK_EXTENTION_RESULT_PARAM "true" once sent (12). */
	public void sendTaskExtentions(TaskExtention taskExtention) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(BackgroundMethods.TASK_EXTENTION_PARAM, taskExtention);
		RunMethod(BackgroundMethods.SEND_TASK_EXTENTIONS, arguments);
	}

	/** Sends the task's hours; UPDATE_TASK_MINIMUMDETAILS_RESULT "true" or the error (15). */
	public void updateTaskMinimumDetails(Task task, String hoursEmpty) {
		Bundle arguments = new Bundle();
		arguments.putParcelable(BackgroundMethods.TASK_PARAM, task);
		// The task is sent as a Parcelable, and hoursEmpty is passed through as given.
		arguments.putString(BackgroundMethods.HOURS_EMPTY_PARAM, hoursEmpty);
		RunMethod(BackgroundMethods.UPDATE_TASK_MINIMUMDETAILS, arguments);
	}

	/** GET_CUTTENT_UTC_TIME_RESULT (16). */
	public void getCurrent_UTC_time() {
		RunMethod(BackgroundMethods.GET_CURRENT_UTC_TIME, new Bundle());
	}

	/** WORKORDER_REFERENCE_RESULT (17). */
	public void getTaskForWorkOrder(String workOrderReference) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.WORKORDER_REFERENCE_PARAM, workOrderReference);
		RunMethod(BackgroundMethods.GET_TASK_FOR_WORKORDER, arguments);
	}

	/** WORKORDER_SEND_APPROVAL_RESULT (18). */
	public void sendTaskForWorkOrder(WOTimesheetApproval woTimesheetApproval) {
		Bundle arguments = new Bundle();
		arguments.putParcelable(BackgroundMethods.WO_TIMESHEET_APPROVAL_PARAM, woTimesheetApproval);
		RunMethod(BackgroundMethods.SEND_TASK_FOR_WORKORDER, arguments);
	}

	/** WORK_ORDER_GET_APPROVAL_RESULT (19). */
	public void getWOTimesheetApproval(String workOrderReference) {
		Bundle arguments = new Bundle();
		arguments.putString(BackgroundMethods.WORKORDER_REFERENCE_PARAM, workOrderReference);
		RunMethod(BackgroundMethods.GET_WO_TIMESHEET_APPROVAL, arguments);
	}

	/** CUSTOM_TIMESHEET_REASON_LIST (24). */
	public void getCustomTimesheetReasons() {
		RunMethod(BackgroundMethods.GET_CUSTOM_TIMESHEET_REASONS, new Bundle());
	}

	/** Refreshes the task rejection reasons kept in the "taskRejectionReason" preferences (13). */
	public void getCustomerConfiguration_v2() {
		RunMethod(BackgroundMethods.GET_CUSTOMER_CONFIGURATION_V2, new Bundle());
	}

	/** Downloads the client's master form files that are not on the device yet (11). */
	public void getMasterFormsService(Context context) {
		RunMethod(BackgroundMethods.GET_MASTER_FORMS, new Bundle());
	}

	/** Fetches the parts of the resource's active tasks into the parts store. */
	public void getPartsForTasksService(Context context) {
		// resourceId is read from the default preferences through ObscuredSharedPreferences, and
		// is 0 when it is absent.
		SharedPreferences prefs = new ObscuredSharedPreferences(context,
				PreferenceManager.getDefaultSharedPreferences(context));
		DelegatePartsCatalogAPI partsCatalogAPI = DelegatePartsCatalogAPI.getInstance();
		// The active tasks are read on the caller's thread, then one parts request is issued per
		// task, so no tasks means no requests.
		for (Task task : getActiveTaskList(prefs.getLong("resourceId", 0))) {
			partsCatalogAPI.getTaskPartsList(task.getTaskId());
		}
	}

	/** Fetches the resource's tasks from the server and stores them; blocks. Empty on failure. */
	public List<Task> getTaskDetailList(long resourceId) {
		try {
			// Runs on the calling thread instead of going through RunMethod.
			List<Task> tasks = new ServerTaskAPI().getTaskDetailList(resourceId);
			// The tasks are stored before they are returned. If storing throws, the fetched list
			// is dropped and an empty one is returned.
			helper().storeTaskList(tasks, resourceId);
			return tasks;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Task>();
		}
	}

	// ---- local calls

	public Task getTask(long taskId) {
		// This and the calls below run on the caller's thread against the task store, each through
		// its own helper.
		return helper().getTask(taskId);
	}

	public Task getTaskById(long taskId) {
		return helper().getTaskById(taskId);
	}

	public Task getTaskByExternalReference(String externalReference) {
		return helper().getTaskByExternalReference(externalReference);
	}

	public List<Task> getTaskList() {
		return helper().getTaskList();
	}

	public List<Task> getTaskList(int list, long resourceId) {
		return helper().getTaskList(list, resourceId);
	}

	public List<Task> getActiveTaskList(long resourceId) {
		return helper().getActiveTaskList(resourceId);
	}

	public void updateTask(Task task) {
		helper().updateTask(task);
	}

	public void deleteTask(long taskId) {
		helper().deleteTask(taskId);
	}

	public void deleteAllTasks() {
		helper().deleteAllTasks();
	}

	public List<TaskProgression> getTaskProgression(long taskId, String method) {
		return helper().getTaskProgression(taskId, method);
	}

	public List<TaskProgression> getTaskProgressionForTaskId(long taskId) {
		return helper().getTaskProgressionForTaskId(taskId);
	}

	public List<TaskProgression> getTaskProgressionForTaskIdWithSync(long taskId, int syncStatus) {
		return helper().getTaskProgressionForTaskIdWithSync(taskId, syncStatus);
	}

	public List<TaskProgression> getTaskProgressionUnsyncedList() {
		return helper().getTaskProgressionUnsyncedList();
	}

	public void deleteTaskProgressionsByTaskID(long taskId) {
		// Delegates to the helper's deleteTaskProgression, which takes only the task id.
		helper().deleteTaskProgression(taskId);
	}

	public TaskExtention getTaskExtention(TaskExtention taskExtention) {
		return helper().getTaskExtention(taskExtention);
	}

	public List<TaskExtention> getTaskExtentionList(long taskId) {
		return helper().getTaskExtentionList(taskId);
	}

	public List<TaskExtention> getTaskExtentionUnsynchedList() {
		return helper().getTaskExtentionUnsynchedList();
	}

	public List<TaskExtention> getTaskExtentionUnsynchedListForTask(long taskId) {
		return helper().getTaskExtentionUnsynchedListForTask(taskId);
	}

	public void storeOrUpdateTaskExtention(TaskExtention taskExtention) {
		// The choice between store and update is made inside the helper.
		helper().storeOrUpdateTaskExtention(taskExtention);
	}

	public void deleteTaskExtention(TaskExtention taskExtention) {
		helper().deleteTaskExtention(taskExtention);
	}
}
