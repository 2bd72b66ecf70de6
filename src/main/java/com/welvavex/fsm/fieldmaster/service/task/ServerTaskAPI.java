package com.welvavex.fsm.fieldmaster.service.task;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.task.to.MetaInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskGson;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHistoryDetails;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeSubType;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimezone;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskType;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.CustomTimesheetReason;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.welvavex.templatelibrary.TemplateContentProviderHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task server calls: JSON-RPC envelopes {"service","method","id","params"} posted to the json
 * host at /apps/uiservice/<service>/<method>. The reply carries "result", or "error" with the
 * server's code (e.g. TRMB_JOBMGT_00207), which is thrown as
 * TaskProgressionStatusErrorCodeException. Objects travel as the Gson form of the transfer
 * objects, with dates as epoch milliseconds.
 */
public class ServerTaskAPI {

	private static final String JOB_MANAGEMENT_JSON_SERVICE = "/JobManagementJSONService";
	private static final String CUSTOMER_CONFIGURATION_JSON_SERVICE = "/CustomerConfigurationJSONService";
	private static final String URL_UISERVICE = "/apps/uiservice";

	private JSONObject post(String service, String method, String body) throws Exception {
		String serviceURL = ServiceHelper.getHostName("json") + URL_UISERVICE + service + "/" + method;
		Log.d("ServerTaskAPI", method + " - requestObj - " + body);
		String serverResponse = ServiceHelper.makeServerCall(serviceURL, body, 5);
		Log.d("ServerTaskAPI", method + " - response - " + serverResponse);
		JSONObject responseObj = new JSONObject(serverResponse);
		JSONObject error = responseObj.optJSONObject("error");
		if (error != null) {
			String code = error.optString("code", "");
			throw new TaskProgressionStatusErrorCodeException(code.length() > 0 ? code : error.optString("message", "SYSTEM_ERROR"));
		}
		return responseObj;
	}

	private JSONObject call(String service, String method, JSONObject params) throws Exception {
		JSONObject requestObj = new JSONObject();
		requestObj.put("service", service);
		requestObj.put("method", method);
		requestObj.put("id", "1");
		requestObj.put("params", params);
		return post(service, method, requestObj.toString());
	}

	private static JSONObject params(Object... keysAndValues) throws Exception {
		JSONObject paramsObj = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			paramsObj.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return paramsObj;
	}

	private static <T> ArrayList<T> list(Object jsonArray, Class<T[]> type) {
		return new ArrayList<T>(Arrays.asList(TaskGson.GSON.fromJson(jsonArray.toString(), type)));
	}

	/** getTaskDetails {"resourceId"} -> result [Task]: the resource's tasks. */
	public List<Task> getTaskDetailList(long resourceId) throws Exception {
		JSONObject response = call(JOB_MANAGEMENT_JSON_SERVICE, "getTaskDetails", params("resourceId", resourceId));
		return list(response.getJSONArray("result"), Task[].class);
	}

	/**
	 * <method of the progression> {TaskProgression} -> result true. Returns false when the call
	 * could not be made; a refusal throws with the server's code.
	 */
	public boolean sendTaskProgression(TaskProgression taskProgression) throws TaskProgressionStatusErrorCodeException {
		try {
			call(JOB_MANAGEMENT_JSON_SERVICE, taskProgression.getMethod(), new JSONObject(TaskGson.GSON.toJson(taskProgression)));
			return true;
		} catch (TaskProgressionStatusErrorCodeException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Posts the extension's stored JSON-RPC body to its own service and method. The outcome is
	 * stored with the extension: sent (syncStatus 1) or the server's code as its error.
	 */
	public boolean sendTaskExtention(TaskExtention taskExtention) {
		boolean sent = false;
		try {
			JSONObject body = new JSONObject(taskExtention.getData());
			post(body.getString("service"), body.getString("method"), taskExtention.getData());
			taskExtention.setSyncStatus(1);
			taskExtention.setError(null);
			sent = true;
		} catch (TaskProgressionStatusErrorCodeException e) {
			taskExtention.setError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		new TaskContentProviderHelper().storeOrUpdateTaskExtention(taskExtention);
		return sent;
	}

	/** updateTaskMinimumDetails {"taskId","timezoneId","formIds":[..]} -> result true. */
	public boolean sendFormIDSToServer(long taskId, List<String> formIds) {
		try {
			call(JOB_MANAGEMENT_JSON_SERVICE, "updateTaskMinimumDetails",
					params("taskId", taskId, "timezoneId", "0", "formIds", new JSONArray(formIds)));
			new TemplateContentProviderHelper().updateSyncStatusForFormIds(taskId, formIds);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * updateTaskMinimumDetails {"taskId","timezoneId","taskHoursEmpty":bool,"taskHours":[TaskHours]}
	 * -> result true. On success the stored task's hours are marked sent (status 1); when the
	 * server refuses, its code is stored as the hours' error (status 0). Returns "true", or the
	 * server's code or the failure text.
	 */
	public String updateTaskMinimumDetails(Task task, String hoursEmpty) {
		TaskHours[] taskHours = task.getTaskHours() != null ? task.getTaskHours() : new TaskHours[0];
		String result;
		try {
			call(JOB_MANAGEMENT_JSON_SERVICE, "updateTaskMinimumDetails", params("taskId", task.getTaskId(),
					"timezoneId", "0", "taskHoursEmpty", Boolean.parseBoolean(hoursEmpty),
					"taskHours", new JSONArray(TaskGson.GSON.toJson(taskHours))));
			result = "true";
		} catch (TaskProgressionStatusErrorCodeException e) {
			result = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
		TaskContentProviderHelper helper = new TaskContentProviderHelper();
		Task storedTask = helper.getTask(task.getTaskId());
		if (storedTask == null) {
			return result;
		}
		boolean sent = "true".equals(result);
		if (sent && storedTask.getTaskHours() != null) {
			for (TaskHours hours : storedTask.getTaskHours()) {
				hours.setSyncStatus(1);
			}
		}
		if (storedTask.getMetaInfo() == null) {
			storedTask.setMetaInfo(new MetaInfo());
		}
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		storedTask.getMetaInfo().setTaskHoursSyncStatus(sent ? 1 : 0);
		storedTask.getMetaInfo().setTaskHoursSyncErrorMessage(sent ? null : result);
		storedTask.getMetaInfo().setTaskHourSyncDate(simpleFormat.format(new Date()));
		helper.updateTask(storedTask);
		return result;
	}

	/** getTaskTypes {} -> result [{"taskTypeName"}]. */
	public ArrayList<TaskType> getTaskTypes() throws Exception {
		return list(call(JOB_MANAGEMENT_JSON_SERVICE, "getTaskTypes", params()).getJSONArray("result"), TaskType[].class);
	}

	/** getTaskTimeZones {} -> result [{"id","displayName","javaId"}]. */
	public ArrayList<TaskTimezone> getTaskTimeZones() throws Exception {
		return list(call(JOB_MANAGEMENT_JSON_SERVICE, "getTaskTimeZones", params()).getJSONArray("result"), TaskTimezone[].class);
	}

	/** getTaskTimeSubTypes {} -> result [{"name","isDefault"}]. */
	public ArrayList<TaskTimeSubType> getTaskTimeSubTypes() throws Exception {
		return list(call(JOB_MANAGEMENT_JSON_SERVICE, "getTaskTimeSubTypes", params()).getJSONArray("result"), TaskTimeSubType[].class);
	}

	/**
	 * createTask {"task":Task,"selfDispatch":bool} -> result the new task id. Returns the id, or
	 * the server's code when it refuses.
	 */
	public String createTask(Task task, int dispatch) throws Exception {
		try {
			JSONObject response = call(JOB_MANAGEMENT_JSON_SERVICE, "createTask",
					params("task", new JSONObject(TaskGson.GSON.toJson(task)), "selfDispatch", dispatch == 1));
			return response.get("result").toString();
		} catch (TaskProgressionStatusErrorCodeException e) {
			return e.getMessage();
		}
	}

	/**
	 * getTaskHistory {"taskId","startRange","maxRows"} -> result {"maxRows","taskHistoryList":[Task]}:
	 * one page of the earlier tasks at the task's site.
	 */
	public TaskHistoryDetails getTaskHistory(long taskId, int startRange, int maxRows) throws Exception {
		JSONObject response = call(JOB_MANAGEMENT_JSON_SERVICE, "getTaskHistory",
				params("taskId", taskId, "startRange", startRange, "maxRows", maxRows));
		return TaskGson.GSON.fromJson(response.getJSONObject("result").toString(), TaskHistoryDetails.class);
	}

	/** downloadFile {"taskId","fileId"} -> result {"content": base64}: a file stored on the server. */
	public byte[] downloadFile(long taskId, String fileId) throws Exception {
		JSONObject response = call(JOB_MANAGEMENT_JSON_SERVICE, "downloadFile", params("taskId", taskId, "fileId", fileId));
		return Base64.decode(response.getJSONObject("result").getString("content"), Base64.DEFAULT);
	}

	/** getMasterForms {"clientId"} -> result [{"fileId","fileName","label"}]: the client's form files. */
	public JSONArray getMasterForms(long clientId) throws Exception {
		return call(JOB_MANAGEMENT_JSON_SERVICE, "getMasterForms", params("clientId", clientId)).getJSONArray("result");
	}

	/** getCurrentUTCTime {} -> result "yyyy-MM-dd HH:mm:ss" (UTC). */
	public String getCurrentUTCTime() throws Exception {
		return call(JOB_MANAGEMENT_JSON_SERVICE, "getCurrentUTCTime", params()).getString("result");
	}

	/** getTasksForWorkOrder {"workOrderReference"} -> result [Task]. */
	public ArrayList<Task> getTaskForWorkOrder(String workOrderReference) throws Exception {
		return list(call(JOB_MANAGEMENT_JSON_SERVICE, "getTasksForWorkOrder",
				params("workOrderReference", workOrderReference)).getJSONArray("result"), Task[].class);
	}

	/** getWorkOrderTimesheetApprovals {"workOrderReference"} -> result [WOTimesheetApproval]. */
	public ArrayList<WOTimesheetApproval> getWOTimesheetApproval(String workOrderReference) throws Exception {
		return list(call(JOB_MANAGEMENT_JSON_SERVICE, "getWorkOrderTimesheetApprovals",
				params("workOrderReference", workOrderReference)).getJSONArray("result"), WOTimesheetApproval[].class);
	}

	/**
	 * sendWorkOrderTimesheetApproval {WOTimesheetApproval, "approvarSignature","requesterSignature":
	 * base64 of the signature images} -> result true.
	 */
	public boolean sendTaskForWorkOrder(WOTimesheetApproval approval) throws Exception {
		JSONObject paramsObj = new JSONObject(TaskGson.GSON.toJson(approval));
		File directory = ApplicationContextProvider.getContext().getDir("Technician", Context.MODE_PRIVATE);
		String[][] signatures = {{"approvarSignatureLocation", "approvarSignature"},
				{"requesterSignatuteLocatioon", "requesterSignature"}};
		for (String[] signature : signatures) {
			String fileName = paramsObj.optString(signature[0], "");
			File file = new File(directory, fileName);
			if (fileName.length() > 0 && file.isFile()) {
				byte[] content = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(content);
				}
				paramsObj.put(signature[1], Base64.encodeToString(content, Base64.NO_WRAP));
			}
		}
		return call(JOB_MANAGEMENT_JSON_SERVICE, "sendWorkOrderTimesheetApproval", paramsObj).optBoolean("result", false);
	}

	/** Extension values of the customer: getExtensionValues {"extensionNames":[name]} -> result {name: value}. */
	private Object getExtensionValue(String name) throws Exception {
		JSONObject response = call(CUSTOMER_CONFIGURATION_JSON_SERVICE, "getExtensionValues",
				params("extensionNames", new JSONArray().put(name)));
		return response.getJSONObject("result").get(name);
	}

	/** Extension CUSTOM_TIMESHEET_REASONS = [{"reasonName","isDefault"}]. */
	public ArrayList<CustomTimesheetReason> getCustomTimesheetReasons() throws Exception {
		return list(getExtensionValue("CUSTOM_TIMESHEET_REASONS"), CustomTimesheetReason[].class);
	}

	/** Extension TASK_REJECTION_REASONS = [{"name","isDefault"}], returned as its JSON text. */
	public String getTaskRejectionReasons() throws Exception {
		return getExtensionValue("TASK_REJECTION_REASONS").toString();
	}
}
