/*
 * Runs one background server call, chosen by the id DelegateTaskAPI sends, and passes results back
 * through the same Bundle the caller gave. Each branch reads its inputs from the bundle and calls
 * ServerTaskAPI. It then writes the reply into the bundle, keeps it in the task store, preferences
 * or files, or does both. Any exception ends the call: RunTask logs it and returns its text, and a
 * null return means success. Downloaded files and master forms are written under files/Technician
 * and registered through DelegateFileUploadAPI with sync status 1.
 */
package com.welvavex.fsm.fieldmaster.service.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI.BackgroundMethods;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHistoryDetails;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background side of DelegateTaskAPI: runs the call with the given id, writes its result into the
 * bundle under the key the receivers read and returns the error, or null.
 */
public class TaskBGService implements IServiceProvider {

	/**
	 * ServerTaskAPI holds only constants, so this one instance serves every call made on this
	 * service.
	 */
	private final ServerTaskAPI serverTaskAPI = new ServerTaskAPI();

	@Override
	public String RunTask(int taskId, Bundle extras) {
		// Any branch may throw. The catch below turns the exception into the returned error, and
		// whatever a branch already put in extras before failing stays there.
		try {
			switch (taskId) {
				case BackgroundMethods.SYNC_TASK_LIST:
					long resourceId = extras.getLong(BackgroundMethods.RESOURCE_ID_PARAM);
					// The fetched tasks go to the store together with the resource id; nothing is
					// written to extras.
					new TaskContentProviderHelper().storeTaskList(serverTaskAPI.getTaskDetailList(resourceId), resourceId);
					break;
				case BackgroundMethods.SEND_TASK_PROGRESSION:
					// Both progression branches run the same direct sync for one task. This one
					// passes 0 as the second argument, where SYNC_TASK_EVENTS passes the caller's
					// IS_LOGOUT_PARAM value.
					new TaskSyncDirect(ApplicationContextProvider.getContext())
							.performSync(extras.getLong(BackgroundMethods.TASK_ID_PARAM), 0);
					break;
				case BackgroundMethods.SYNC_TASK_EVENTS:
					new TaskSyncDirect(ApplicationContextProvider.getContext()).performSync(
							extras.getLong(BackgroundMethods.TASK_ID_PARAM), extras.getInt(BackgroundMethods.IS_LOGOUT_PARAM));
					break;
				case BackgroundMethods.SEND_FORM_IDS:
					// The boolean result is dropped, so a failed send still returns null here;
					// only sendFormIDSToServer's own store update follows a successful send.
					serverTaskAPI.sendFormIDSToServer(extras.getLong(BackgroundMethods.TASK_ID_PARAM),
							extras.getStringArrayList(BackgroundMethods.FORM_IDS_PARAM));
					break;
				case BackgroundMethods.GET_TASK_TYPES:
					extras.putSerializable(BackgroundMethods.TASK_TYPE_LIST, serverTaskAPI.getTaskTypes());
					break;
				case BackgroundMethods.GET_TASK_TIMEZONES:
					extras.putSerializable(BackgroundMethods.TASK_TIMEZONE_LIST, serverTaskAPI.getTaskTimeZones());
					break;
				case BackgroundMethods.CREATE_TASK:
					// The string is either the new task id or the server's refusal code, and both
					// land under TASKID_RESULT, so the receiver has to tell them apart.
					extras.putString(BackgroundMethods.TASKID_RESULT, serverTaskAPI.createTask(
							(Task) extras.getParcelable(BackgroundMethods.TASK_PARAM), extras.getInt(BackgroundMethods.DISPATCH_PARAM)));
					break;
				case BackgroundMethods.GET_TASK_HISTORY:
					// Set to false first, so that if the history call throws, the receiver still
					// finds a definite false rather than no value.
					extras.putBoolean(BackgroundMethods.TASK_SITE_HISTORY, false);
					getTaskHistory(extras);
					break;
				case BackgroundMethods.DOWNLOAD_FILE:
					downloadFile(extras);
					break;
				case BackgroundMethods.GET_TASK_TIMESUBTYPES:
					extras.putSerializable(BackgroundMethods.TASK_TIMESUBTYPE_LIST, serverTaskAPI.getTaskTimeSubTypes());
					break;
				case BackgroundMethods.GET_MASTER_FORMS:
					getMasterForms();
					break;
				case BackgroundMethods.SEND_TASK_EXTENTIONS:
					boolean sent = serverTaskAPI.sendTaskExtention(
							(TaskExtention) extras.getSerializable(BackgroundMethods.TASK_EXTENTION_PARAM));
					// Stored as the text "true" or "false". A server refusal gives "false" and no
					// error return, because sendTaskExtention catches it.
					extras.putString(BackgroundMethods.TASK_EXTENTION_RESULT_PARAM, String.valueOf(sent));
					break;
				case BackgroundMethods.GET_CUSTOMER_CONFIGURATION_V2:
					Context context = ApplicationContextProvider.getContext();
					// The rejection reasons are kept as the extension's JSON text in obscured
					// preferences, not in extras.
					new ObscuredSharedPreferences(context, context.getSharedPreferences("taskRejectionReason", Context.MODE_PRIVATE))
							.edit().putString("taskRejectionReasonList", serverTaskAPI.getTaskRejectionReasons()).commit();
					break;
				case BackgroundMethods.UPDATE_TASK_MINIMUMDETAILS:
					String result = serverTaskAPI.updateTaskMinimumDetails((Task) extras.getParcelable(BackgroundMethods.TASK_PARAM),
							extras.getString(BackgroundMethods.HOURS_EMPTY_PARAM));
					extras.putString(BackgroundMethods.UPDATE_TASK_MINIMUMDETAILS_RESULT, result);
					// Unlike the other branches, this one reports a refusal as an error. For
					// example, a result of TRMB_JOBMGT_00207 is both put in extras and returned,
					// while "true" returns null.
					return "true".equals(result) ? null : result;
				case BackgroundMethods.GET_CURRENT_UTC_TIME:
					extras.putString(BackgroundMethods.GET_CUTTENT_UTC_TIME_RESULT, serverTaskAPI.getCurrentUTCTime());
					break;
				case BackgroundMethods.GET_TASK_FOR_WORKORDER:
					extras.putParcelableArrayList(BackgroundMethods.WORKORDER_REFERENCE_RESULT,
							serverTaskAPI.getTaskForWorkOrder(extras.getString(BackgroundMethods.WORKORDER_REFERENCE_PARAM)));
					break;
				case BackgroundMethods.SEND_TASK_FOR_WORKORDER:
					// False is written first so the key holds false if sendTaskForWorkOrder throws
					// before the second put.
					extras.putBoolean(BackgroundMethods.WORKORDER_SEND_APPROVAL_RESULT, false);
					extras.putBoolean(BackgroundMethods.WORKORDER_SEND_APPROVAL_RESULT, serverTaskAPI.sendTaskForWorkOrder(
							(WOTimesheetApproval) extras.getParcelable(BackgroundMethods.WO_TIMESHEET_APPROVAL_PARAM)));
					break;
				case BackgroundMethods.GET_WO_TIMESHEET_APPROVAL:
					extras.putParcelableArrayList(BackgroundMethods.WORK_ORDER_GET_APPROVAL_RESULT,
							serverTaskAPI.getWOTimesheetApproval(extras.getString(BackgroundMethods.WORKORDER_REFERENCE_PARAM)));
					break;
				case BackgroundMethods.GET_CUSTOM_TIMESHEET_REASONS:
					extras.putSerializable(BackgroundMethods.CUSTOM_TIMESHEET_REASON_LIST, serverTaskAPI.getCustomTimesheetReasons());
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.e("TaskBGService", "task " + taskId + " failed", e);
			// An exception without a message falls back to toString(), so a failure never comes
			// back as null, which callers would read as success.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return null;
	}

	/**
	 * The page goes to the "sitehistory" preferences as plain Gson JSON, where the history screen
	 * reads it, and to the task store. TASK_SITE_HISTORY is true only when the page holds rows.
	 */
	private void getTaskHistory(Bundle extras) throws Exception {
		long taskId = extras.getLong(BackgroundMethods.TASK_ID_PARAM);
		TaskHistoryDetails taskHistoryDetails = serverTaskAPI.getTaskHistory(taskId,
				extras.getInt(BackgroundMethods.START_RANGE_PARAM), extras.getInt(BackgroundMethods.MAX_ROWS_PARAM));
		// The same JSON string goes to both the preferences and the task store, keyed there by
		// taskId.
		String json = new Gson().toJson(taskHistoryDetails);
		Context context = ApplicationContextProvider.getContext();
		new ObscuredSharedPreferences(context, context.getSharedPreferences("sitehistory", Context.MODE_PRIVATE))
				.edit().putString("sitehistory", json).commit();
		new TaskContentProviderHelper().storeTaskHistory(taskId, json);
		extras.putBoolean(BackgroundMethods.TASK_SITE_HISTORY, taskHistoryDetails.getTaskHistoryList() != null
				&& !taskHistoryDetails.getTaskHistoryList().isEmpty());
	}

	/**
	 * Saves the file under files/Technician/<taskId>/<category>/<label>, where the attachment grid
	 * looks for it, and registers it as a sent file of the task whose type is the category, so
	 * getDownloadedFileForSiteHistoryAndHistorical finds it.
	 */
	private void downloadFile(Bundle extras) throws Exception {
		long taskId = extras.getLong(BackgroundMethods.TASK_ID_PARAM);
		CustomField customField = (CustomField) extras.getSerializable(BackgroundMethods.CUSTOM_FIELD_PARAM);
		String category = extras.getString(BackgroundMethods.CATEGORY_PARAM);
		// Example: taskId 42 and category "PHOTO" give <filesDir>/Technician/42/PHOTO. The file
		// inside is named by the field's label, and the field's value is sent as the server's file
		// id.
		File directory = new File(ApplicationContextProvider.getContext().getFilesDir(), "Technician" + File.separator + taskId + File.separator + category);
		writeFile(directory, customField.getLabel(), serverTaskAPI.downloadFile(taskId, customField.getValue()));
		DelegateFileUploadAPI fileUploadAPI = DelegateFileUploadAPI.getInstance();
		// Reuses the first stored record for this task, label and category if one exists. Repeated
		// downloads then overwrite the file without adding another row.
		List<FileUpload> stored = fileUploadAPI.getDownloadedFileForSiteHistoryAndHistorical(taskId, customField.getLabel(), category);
		FileUpload fileUpload;
		if (stored != null && stored.size() > 0) {
			fileUpload = stored.get(0);
		} else {
			fileUpload = newFileUpload(directory, customField.getLabel(), customField.getLabel(), category, taskId);
			fileUploadAPI.insertFileIntoDB(fileUpload);
		}
		extras.putParcelable(BackgroundMethods.DOWNLOAD_FILE_RESULT, fileUpload);
	}

	/**
	 * Master forms go to files/Technician/taskmasterfiles and are registered as type "FORM" of
	 * the signed-in employee's client. One run at a time, so that two runs do not both add a form.
	 */
	private void getMasterForms() throws Exception {
		// Locking on the class rather than on an instance also serialises runs from separate
		// TaskBGService objects.
		synchronized (TaskBGService.class) {
			getMasterFormsNow();
		}
	}

	private void getMasterFormsNow() throws Exception {
		Context context = ApplicationContextProvider.getContext();
		SharedPreferences prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
		// The employee is the Gson JSON stored under "Employee". With nothing stored, fromJson
		// yields null and the next line throws, which RunTask returns as the error.
		Employee employee = new Gson().fromJson(prefs.getString("Employee", ""), Employee.class);
		int clientId = employee.getClientId();
		File directory = new File(context.getFilesDir(), "Technician" + File.separator + "taskmasterfiles");
		DelegateFileUploadAPI fileUploadAPI = DelegateFileUploadAPI.getInstance();
		// Stored records are read once before the loop, so a form inserted in this pass is not
		// seen by later iterations.
		List<FileUpload> stored = fileUploadAPI.getMasterFileUploadListByReferenceId(clientId, "FORM");
		JSONArray forms = serverTaskAPI.getMasterForms(clientId);
		for (int i = 0; i < forms.length(); i++) {
			JSONObject form = forms.getJSONObject(i);
			String fileName = form.getString("fileName");
			boolean known = false;
			for (FileUpload fileUpload : stored) {
				// A form is known when any stored record has the same file name ignoring case; for
				// example, "Survey.PDF" matches "survey.pdf".
				known |= fileName.equalsIgnoreCase(fileUpload.getFileName());
			}
			// A known form is downloaded again only when its file is missing from disk, and an
			// unknown one is always downloaded.
			if (!known || !new File(directory, fileName).exists()) {
				// No task is involved here, so 0 is passed as the task id.
				writeFile(directory, fileName, serverTaskAPI.downloadFile(0, form.getString("fileId")));
			}
			if (!known) {
				fileUploadAPI.insertFileIntoDB(newFileUpload(directory, fileName, form.optString("label", fileName), "FORM", clientId));
			}
		}
	}

	private static void writeFile(File directory, String fileName, byte[] content) throws IOException {
		// mkdirs creates any missing parent folders and does nothing when the directory exists. A
		// file of the same name is overwritten.
		directory.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(directory, fileName))) {
			out.write(content);
		}
	}

	/** A file that came from the server, so it is never uploaded again (sync status 1). */
	private static FileUpload newFileUpload(File directory, String fileName, String label, String type, long referenceId) {
		FileUpload fileUpload = new FileUpload();
		fileUpload.setFileName(fileName);
		fileUpload.setLabel(label);
		fileUpload.setFileLocation(directory.getPath());
		// The extension is the text after the last dot: "site.plan.pdf" gives "pdf", and a name
		// without a dot gives "".
		int dotIndex = fileName.lastIndexOf('.');
		fileUpload.setExtension(dotIndex >= 0 ? fileName.substring(dotIndex + 1) : "");
		fileUpload.setType(type);
		fileUpload.setReferenceId(referenceId);
		fileUpload.setSyncStatus(1);
		fileUpload.setRetryCount(0);
		return fileUpload;
	}
}
