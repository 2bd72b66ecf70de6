/*
 * Pushes locally stored task changes to the server and then removes archived tasks from the
 * device. performSync is guarded by the shared ServiceUtils.isTaskSyncRunning flag. It first sends
 * pending task-hours updates and then calls syncToServer, which works in stages: task extensions,
 * unsynced form template data, task-hours details, and finally queued task progressions. Close
 * progressions go through handleClose, which uploads attachments and parts before the close itself
 * is sent. Successful steps update the content providers and broadcast a status intent carrying
 * the task id. Archived tasks are cleared, rows and files alike, only after syncToServer reports
 * success.
 */
package com.welvavex.fsm.fieldmaster.service.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.common.ServiceUtils;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.fileupload.DelegateFileUploadAPI;
import com.welvavex.fsm.fieldmaster.service.fileupload.FileUploadContentProviderHelper;
import com.welvavex.fsm.fieldmaster.service.fileupload.to.FileUpload;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.parts.PartsCatalogContentProviderHelper;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.TemplateContentProviderHelper;
import com.welvavex.templatelibrary.to.TemplateDataInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Holds content-provider helpers bound to the resolver of the Context passed in, and keeps that
 * Context for broadcasts and file paths; an instance can run performSync repeatedly.
 */
public class TaskSyncDirect {
	
	
	TaskContentProviderHelper				taskContentHelperProvider;
	FileUploadContentProviderHelper			fileUploadContentProviderHelper;
	PartsCatalogContentProviderHelper		partsCatalogContentProviderHelper;
	TemplateContentProviderHelper			templateContentProviderHelper;
	/**
	 * Shared by getCurrentGMTDate, which resets its time zone to GMT on every call before using
	 * it.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	ContentResolver 						mContentResolver;
	Context context;
	Long taskId = -1l; 
	int isLogout = 0;
	
	
	/**
	 * Builds the task, file-upload, parts and template helpers from the same ContentResolver, so
	 * every query here goes through the caller's context.
	 */
	public TaskSyncDirect(Context mcontext) throws Exception {
		mContentResolver = mcontext.getContentResolver();
		taskContentHelperProvider = new TaskContentProviderHelper(mContentResolver);
		fileUploadContentProviderHelper = new FileUploadContentProviderHelper(mContentResolver);
		partsCatalogContentProviderHelper = new PartsCatalogContentProviderHelper(mContentResolver);
		templateContentProviderHelper = new TemplateContentProviderHelper(mContentResolver);
		context = mcontext;
	}
	
	/**
	 * A paramTaskId of -1 syncs across all tasks; any other id also loads that task so its
	 * template data and hours are handled individually. A non-zero paramIsLogout lets progressions
	 * with the recorded error codes be sent anyway.
	 */
	public void performSync(long paramTaskId, int paramIsLogout)
	{
		try {
		// When another run has set the static flag, this call returns immediately without syncing.
		if(ServiceUtils.isTaskSyncRunning){
			return;
		}else{
			ServiceUtils.isTaskSyncRunning = true;
			Log.d("library", "onPerformSync Task");
			Task task = null;
			List<TaskProgression> taskProgressionUnsyncedList = null;
			List<TaskExtention> taskExtentionUnsynchedList = null;
			if(paramTaskId!=-1){
				task = taskContentHelperProvider.getTask(paramTaskId);
				taskProgressionUnsyncedList = taskContentHelperProvider.getTaskProgressionForTaskIdWithSync(paramTaskId,0);
				taskExtentionUnsynchedList = taskContentHelperProvider.getTaskExtentionUnsynchedList();
			}else{
				taskProgressionUnsyncedList = taskContentHelperProvider.getTaskProgressionUnsyncedList();
				taskExtentionUnsynchedList = taskContentHelperProvider.getTaskExtentionUnsynchedListForTask(paramTaskId);
			}
			// Hours for all of the employee's active tasks are pushed before the early-exit check,
			// so they go out even when nothing else is pending.
			callTaskHourSync();
			
			// Skips syncToServer when there are no pending progressions or extensions and the
			// loaded task's hours status is -1; the finally block still clears the flag.
			if ((taskProgressionUnsyncedList == null || taskProgressionUnsyncedList
					.size() == 0)
					&& task != null
					&& (task.getMetaInfo() != null && task.getMetaInfo()
							.getTaskHoursSyncStatus() == -1)
					&& (taskExtentionUnsynchedList == null || taskExtentionUnsynchedList
							.size() == 0)) {
				return;
			}
			boolean result = syncToServer(taskProgressionUnsyncedList, paramTaskId,task,paramIsLogout);
			// On failure, archived tasks are kept on the device and the cleanup below waits for a
			// later successful run.
			if (!result){ 
				ServiceUtils.isTaskSyncRunning = false;
				return;
			}
			// Archive cleanup runs only after a successful sync, so unsent data of an archived
			// task is not deleted before it reaches the server.
			List<Task> taskArchiveList = taskContentHelperProvider.getTaskArchiveList();
			if(taskArchiveList != null && taskArchiveList.size()>0){
				for (Task task1 : taskArchiveList) {
					clearTask(task1.getTaskId());
				}
			}
			return;
		}
		}finally{
			// Clears the shared flag whenever performSync returns or throws.
			ServiceUtils.isTaskSyncRunning = false;
		}
	}
	/**
	 * Loads the signed-in employee from the obscured preferences and sends minimum details for
	 * each active task whose hours sync status is 0.
	 */
	private void callTaskHourSync() {
		boolean result;
		ServerTaskAPI serverTaskAPI = new ServerTaskAPI();
		ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(), PreferenceManager
						.getDefaultSharedPreferences(ApplicationContextProvider
								.getContext()));

		Gson gson = new GsonBuilder().create();
		// The employee is stored as Gson JSON under the key "Employee"; its resource id selects
		// the active tasks.
		String empStrObj = preferences.getString("Employee", "");
		Employee employee = gson.fromJson(empStrObj, Employee.class);
		result = false;
		Task lastTask = null;
		List<Task> taskList = taskContentHelperProvider
				.getActiveTaskList(employee.getResourceId());
		if (taskList.size() > 0) {
			for (Task task1 : taskList) {
				lastTask = task1;
				if (task1.getMetaInfo() != null
						&& (task1.getMetaInfo().getTaskHoursSyncStatus() == 0)) {
					if ((task1.getTaskHours() != null)
							&& (task1.getTaskHours().length > 0)) {
						serverTaskAPI.updateTaskMinimumDetails(
								task1, "false");
						result = true;
					} else if ((task1.getTaskHours() != null)
							&& ((task1.getTaskHours() == null) || (task1
									.getTaskHours().length != 0))) {
						continue;
					} else {
						serverTaskAPI.updateTaskMinimumDetails(
								task1, "true");
						result = true;
					}
				}
			}
			
		}if(result){
			// lastTask is the final task in the active list, so the broadcast carries that task's
			// id even when another task was the one updated.
			sendBroadCastReceiver(lastTask.getTaskId());
		}
	}
	
	/**
	 * Removes every local trace of one task: its task, progression and history rows, its files,
	 * its template data, and its upload records.
	 */
	private void clearTask(long taskId){
		
		System.out.println("clearTask list as follows ====>>>>>>>>>>>>> "+taskId);
		taskContentHelperProvider.deleteTask(taskId);
		taskContentHelperProvider.deleteTaskProgression(taskId);
		taskContentHelperProvider.deleteTaskHistory(taskId);
		//Delete all fileupload and images
		deleteFilesStartsWithTaskID(taskId);
		deleteTaskSignature(taskId);
		deleteExternalTaskFiles(taskId);
		deleteTaskPhotos(taskId);
		DelegateTemplateAPI.getInstance().deleteTemplateDataByTask_id(String.valueOf(taskId));
		// Upload records are deleted last because deleteTaskPhotos looks up the photo file names
		// through them.
		fileUploadContentProviderHelper.deleteByReferenceId(taskId);
	}
	
	/**
	 * Clears the per-task folders under getFilesDir()/Technician and
	 * getFilesDir()/Technician/attachment. For task 42 these are Technician/42 and
	 * Technician/attachment/42.
	 */
	private void deleteExternalTaskFiles(long taskId) {
		
		//delete files inside Technician directory
		String techPath= context.getFilesDir().getPath() + File.separator + "Technician";
		//delete files inside Technician/attachment directory
		String techAttPath=context.getFilesDir().getPath() + File.separator + "Technician" + File.separator + "attachment";		
				
		File technicianDir = new File(techPath+"/"+String.valueOf(taskId));
		if(technicianDir.exists())
			deleteDirectory(technicianDir);
		
		File attachmentDir = new File(techAttPath+"/"+String.valueOf(taskId)); 
		if(attachmentDir.exists())
			deleteDirectory(attachmentDir);
		
	}
	
	/**
	 * Deletes a file tree depth first, since File.delete only removes empty directories. The
	 * result reports only whether the top path itself was removed.
	 */
	public boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      // A null listing means the path is not a readable directory, and true is returned
	      // without deleting it.
	      if (files == null) {
	          return true;
	      }
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	             deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    // Also reached for a path that does not exist, in which case delete returns false.
	    return( path.delete() );
	}
	
	/**
	 * getDir("Technician") resolves to the app-private "app_Technician" directory, which is
	 * separate from getFilesDir()/Technician. Photos there are found by the file names in the
	 * task's upload records.
	 */
	public void deleteTaskPhotos(long taskId){
		ContextWrapper cw = new ContextWrapper(ApplicationContextProvider.getContext());
		File directory = cw.getDir("Technician", Context.MODE_PRIVATE);
		FileUploadContentProviderHelper fileUploadHelper = new FileUploadContentProviderHelper();
		List<FileUpload> fileUploadList = fileUploadHelper.getFileUploadListByReferenceId(taskId);
		for (FileUpload fileUpload : fileUploadList) {
			File mypath=new File(directory,fileUpload.getFileName());
			if(mypath.exists()){
				mypath.delete();
			}
		}
	}
	
	/**
	 * Deletes top-level entries of the app_Technician directory whose names start with the task id
	 * followed by "_wo_". For task 42, "42_wo_1.pdf" matches and "420_wo_1.pdf" does not.
	 */
	public void deleteFilesStartsWithTaskID(long taskId){
		ContextWrapper cw = new ContextWrapper(ApplicationContextProvider.getContext());
		File directory = cw.getDir("Technician", Context.MODE_PRIVATE);
		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++)
	    {
	       if(files[i].getName().startsWith(taskId+"_wo_", 0)){
	    	   File dir = new File(directory, files[i].getName()); 
	    	   dir.delete();
	       }
	    }
	}
	
	/**
	 * Removes the task's signature image, named for task 42 as "42_Signature.png", from
	 * app_Technician.
	 */
	public void deleteTaskSignature(long taskId){
		ContextWrapper cw = new ContextWrapper(ApplicationContextProvider.getContext());
		File directory = cw.getDir("Technician", Context.MODE_PRIVATE);
		if(directory.exists()){
			String signatureFileName =  taskId + "_"+  "Signature" +".png";
			File mypath=new File(directory,signatureFileName);
			if(mypath.exists()){
				mypath.delete();
			}
		}
	}
	
	/**
	 * Runs four stages in order: extensions, template data, task hours, then progressions.
	 * Failures in the extension stage and in individual template loops are logged and the run
	 * continues. Any other exception makes the method return false.
	 */
	private boolean syncToServer(List<TaskProgression> taskProgressionList, Long paramTaskIdValue, Task param1, int paramIsLogout) {
		//now set the taskSync to be running
		boolean syncStatus = false;
		ServiceUtils.isTaskSyncRunning = true;
		Set<Long> taskIdWithErrorStatus = new HashSet<Long>();
		try {
			ServerTaskAPI serverTaskAPI = new ServerTaskAPI();
			DelegateTemplateAPI templateAPI = DelegateTemplateAPI.getInstance();
			boolean hasSentValue = false;
			// sync TaskExtension data
			try{
				List<TaskExtention> taskExtensionList = DelegateTaskAPI.getInstance().getTaskExtentionUnsynchedList();
				
				if (taskExtensionList != null && taskExtensionList.size() > 0){
					for (TaskExtention taskExtention : taskExtensionList) {
						// ETA and completion-time updates are time-sensitive; all other extension
						// types are sent unconditionally.
						if (!(taskExtention.getDataType().equalsIgnoreCase("updateTaskETA")
								|| taskExtention.getDataType().equalsIgnoreCase("updateExecutingTaskECTAndPropagate"))) {
							serverTaskAPI.sendTaskExtention(taskExtention);
							hasSentValue = true;
						} else {
							String updateTime = "";
							// The extension data is JSON with a "params" object whose time is a
							// UTC string in "yyyy-MM-dd HH:mm:ss" form, parsed by
							// getGmtDateFromString.
							JSONObject jobj = new JSONObject(taskExtention.getData());
							JSONObject paramsObj = jobj.getJSONObject("params");
							if (taskExtention.getDataType().equalsIgnoreCase("updateTaskETA")) {
								updateTime = (String) paramsObj.get("estimatedArrivalTime");
							} else {
								updateTime = (String) paramsObj.get("expectedCompletionTime");
							}
							Date date = getGmtDateFromString(updateTime);
							// A time already in the past is deleted locally instead of sent; for
							// example, an ETA earlier than the current GMT time is dropped.
							if (date.before(getCurrentGMTDate())) {
								DelegateTaskAPI.getInstance().deleteTaskExtention(taskExtention);
							} else {
								serverTaskAPI.sendTaskExtention(taskExtention);
								hasSentValue = true;
							}
							
						}
					}
					// One broadcast covers the whole batch, using the first extension's task id.
					if(hasSentValue)
						sendBroadCastReceiver(taskExtensionList.get(0).getTask_id());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Single-task mode: only template data for the task's own template ids is synced.
			if (param1 != null) {
				Task taskDetail = taskContentHelperProvider
						.getTask(param1.getTaskId());
				
				if ((taskDetail.getMetaInfo() != null)
						&& (taskDetail.getMetaInfo()
								.getTemplateIdArray() != null)
						&& (taskDetail.getMetaInfo()
								.getTemplateIdArray().length > 0)) {
					List<TemplateDataInfo> unSnchedTemplateData = templateContentProviderHelper
							.getUnSnchedTemplateDataByTemplateIdArrayAndTaskId(
									taskDetail.getMetaInfo()
											.getTemplateIdArray(), taskDetail.getTaskId());
					if (unSnchedTemplateData != null) {
						if (unSnchedTemplateData.size() > 0) {
							String requiredFormId = null;
							List<String> requiredFormIds = new ArrayList<String>();
							try{
							// Each syncToserver call returns a form id to report. If one call
							// throws, the loop stops, but the ids already collected are still sent
							// below.
							for (TemplateDataInfo templateDataInfo : unSnchedTemplateData) {
								requiredFormId = templateAPI
										.syncToserver(templateDataInfo,taskDetail.getTaskId());
								requiredFormIds.add(requiredFormId);
							
							}
							}catch(Exception ex){
								ex.printStackTrace();
							}
							if(requiredFormIds.size()>0){
								serverTaskAPI.sendFormIDSToServer(taskDetail.getTaskId(), requiredFormIds);
							}
						}
					}
					// Forms needing a minimum-details update are queried separately from the
					// unsynced data and reported in their own call.
					List<String> requiredFormIds = templateContentProviderHelper.
							getUnSnchedUpdateTaskMinimumForFormIds(taskDetail.getMetaInfo().getTemplateIdArray(), taskDetail.getTaskId());
					
					if(requiredFormIds!=null && requiredFormIds.size() > 0){
						serverTaskAPI.sendFormIDSToServer(taskDetail.getTaskId(), requiredFormIds);
					}
				}
			} else {
				List<TemplateDataInfo> unSnchedTemplateData = templateContentProviderHelper
						.getUnSnchedTemplateData();
				if (unSnchedTemplateData != null) {
					if (unSnchedTemplateData.size() > 0) {
						// Groups unsynced records by task in first-seen order, so records for
						// tasks 7, 9, 7 become {7: [first, third], 9: [second]}. Each task's form
						// ids can then go in a single request.
						Map<Long, List<TemplateDataInfo>> tDataTaskIdBasedMap = new LinkedHashMap<Long, List<TemplateDataInfo>>();
						for (TemplateDataInfo templateDataInfo : unSnchedTemplateData) {
							long taskId = templateDataInfo.getTaskId();
							List<TemplateDataInfo> tDataList = tDataTaskIdBasedMap.get(taskId);
							if(tDataList==null){
								tDataList = new ArrayList<TemplateDataInfo>();
								tDataTaskIdBasedMap.put(taskId, tDataList);
							}
							tDataList.add(templateDataInfo);
						}
						if(tDataTaskIdBasedMap.size() >0){
							for ( Map.Entry<Long, List<TemplateDataInfo>> entry : tDataTaskIdBasedMap.entrySet()) {
								System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
							
							
							String requiredFormId = null;
							List<String> requiredFormIds = new ArrayList<String>();
							try{
							List<TemplateDataInfo> tds = entry.getValue();
							for (TemplateDataInfo templateDataInfo : tds) {
								requiredFormId = templateAPI
										.syncToserver(templateDataInfo,entry.getKey());
								requiredFormIds.add(requiredFormId);
							}
							}catch(Exception ex){
								ex.printStackTrace();
							}
							if(requiredFormIds.size()>0){
								serverTaskAPI.sendFormIDSToServer(entry.getKey(), requiredFormIds);
							}
							Task curr_task = taskContentHelperProvider.getTask(entry.getKey());
							// Tasks no longer stored locally are skipped for the minimum-update
							// query.
							if(curr_task!=null){
								List<String> currrequiredFormIds = templateContentProviderHelper.
										getUnSnchedUpdateTaskMinimumForFormIds(curr_task.getMetaInfo().getTemplateIdArray(), entry.getKey());
								
								if(currrequiredFormIds!=null && currrequiredFormIds.size() > 0){
									serverTaskAPI.sendFormIDSToServer(entry.getKey(), currrequiredFormIds);
								}
							}
						}
						}
					}
				}
			}
			if(param1 != null && param1.getMetaInfo()!=null 
					&& param1.getMetaInfo().getTaskHoursSyncStatus() == 0){
				if ((param1.getTaskHours() != null)
						&& (param1.getTaskHours().length > 0)) {
					serverTaskAPI.updateTaskMinimumDetails(param1, "false");
				} else if ((param1.getTaskHours() != null)
						&& (param1.getTaskHours().length == 0)) {
					serverTaskAPI.updateTaskMinimumDetails(param1, "true");
				}
				sendBroadCastReceiver(param1.getTaskId());
			} else {
				// Without a specific task, this repeats the all-active-tasks hours sync of
				// callTaskHourSync, reading the employee with a null default.
				SharedPreferences preferences = new ObscuredSharedPreferences(
						ApplicationContextProvider.getContext(),
						PreferenceManager
								.getDefaultSharedPreferences(ApplicationContextProvider
										.getContext()));

				Gson gson = new GsonBuilder().create();
				String empStrObj = preferences.getString("Employee", null);
				Employee employee = gson.fromJson(empStrObj, Employee.class);
				boolean result = false;
				Task lastTask = null;
				List<Task> taskList = taskContentHelperProvider.getActiveTaskList(employee.getResourceId());
				if(taskList.size() >0 ){
					for (Task task1 : taskList) {
						lastTask = task1;
						if ((task1.getMetaInfo() != null)
							&& (task1.getMetaInfo() != null && task1.getMetaInfo()
									.getTaskHoursSyncStatus() == 0)) {
						if ((task1.getTaskHours() != null)
								&& (task1.getTaskHours().length > 0)) {
							serverTaskAPI.updateTaskMinimumDetails(
									task1, "false");
							result = true;
						} else if ((task1.getTaskHours() != null)
								&& ((task1.getTaskHours() == null) || (task1
										.getTaskHours().length != 0))) {
							continue;
						} else {
							serverTaskAPI.updateTaskMinimumDetails(
									task1, "true");
							result = true;
						}
					}
				}
					
				}
				if(result){
					sendBroadCastReceiver(lastTask.getTaskId());
				}
			}
			Log.d("Tasksyncadapter sync", "taskProgressionList - " + taskProgressionList);
			List<TaskProgression> tProgressionList = new ArrayList<TaskProgression>();
			// Entries are updated in place with set(i, ...), so the caller's list reflects the new
			// sync status.
			for (int i = 0; i < taskProgressionList.size(); i++) {
				TaskProgression taskProgression = taskProgressionList.get(i);
				// Short-circuiting calls checkErrorStatusOnDB only in a full sync. For example, a
				// full sync with error "TRMB_JOBMGT_00001" and paramIsLogout 0 skips the
				// progression, while paramIsLogout 1 sends it.
				if(paramTaskIdValue != -1l || (!checkErrorStatusOnDB(taskIdWithErrorStatus,taskProgression)) || paramIsLogout != 0){
					Log.d("library", "taskProgression - " + taskProgression);
					boolean flag = true;
					try{
						// A close progression is marked synced only if handleClose returns true;
						// otherwise it stays at status 0 for a later run.
						if(isCloseProgression(taskProgression)){ //close case
							flag = false;
							if(taskProgression.getSyncStatus()==0){
								flag = handleClose(serverTaskAPI,taskProgression,flag);	
								
							}
						}else{
							// Status 1 means already synced; any status other than 0 or 1 is also
							// left unsent.
							if (taskProgression.getSyncStatus() == 1) {
								flag = false;
							} else if (taskProgression.getSyncStatus() == 0) {
								boolean result = serverTaskAPI
										.sendTaskProgression(taskProgression);
								flag = result;
							} else {
								flag = false;
							}
							
						}
					}catch(TaskProgressionStatusErrorCodeException tsce){
						taskProgression.setError(tsce.getMessage());
						Log.d("library", "taskProgression - TaskProgressionStatusErrorCodeException " + tsce.getMessage());
						taskContentHelperProvider.updateTaskProgression(taskProgression);
						if(!taskIdWithErrorStatus.contains(taskProgression.getTaskId())){
							taskIdWithErrorStatus.add(taskProgression.getTaskId());
						}
						flag =false;
					}
					// Marks the progression as synced (status 1), persists it, and broadcasts its
					// task id.
					if(flag) {
						taskProgression.setSyncStatus(1);
						taskProgressionList.set(i, taskProgression);
						taskContentHelperProvider.updateTaskProgression(taskProgression);
						sendBroadCastReceiver(taskProgression.getTaskId());
					}
				}
			}
			syncStatus = true;
		} catch (Exception e) {
			syncStatus = false;
			e.printStackTrace();
		}
		return syncStatus;
	} 
	
	/**
	 * A progression counts as a close when it carries completion-time details or its method is
	 * exactly "closeTaskIncomplete".
	 */
	private boolean isCloseProgression(TaskProgression taskProgression){
		return (taskProgression.getCompletionTimeDetailsList() != null ||
				taskProgression.getMethod().equals("closeTaskIncomplete"));
	}

	/**
	 * Records the task of an errored progression and reports whether the error is
	 * TRMB_JOBMGT_00001 or TRMB_JOBMGT_00003.
	 * @param taskIdWithErrorStatus 
	 * @param taskProgression
	 * @return
	 */
	private boolean checkErrorStatusOnDB(Set<Long> taskIdWithErrorStatus,
			TaskProgression taskProgression) {
		// A progression without an error returns false and is not recorded; the code comparison
		// ignores case.
		boolean isAddAndEdit = false;
		if(taskProgression.getError() != null){
			if(!taskIdWithErrorStatus.contains(taskProgression.getTaskId())){
				taskIdWithErrorStatus.add(taskProgression.getTaskId());
			}
			if(taskProgression.getError().equalsIgnoreCase("TRMB_JOBMGT_00001")
					|| taskProgression.getError().equalsIgnoreCase("TRMB_JOBMGT_00003")){
				isAddAndEdit = true;
			}
		}
		return isAddAndEdit;
	}

	/**
	 * Sends an implicit broadcast with the action below and the task id as a long extra "taskId".
	 */
	private void sendBroadCastReceiver(long taskId) {
		Intent intent = new Intent();
		 intent.setAction("com.welvavex.task.taskprogressionstatus");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra("taskId", taskId);
		 context.sendBroadcast(intent);
	}
	
	private void sendTimeSheetBroadCastReceiver(TaskProgression taskProgression) {
		Intent intent = new Intent();
		intent.setAction("com.welvavex.task.taskprogressionstimesheet");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// With a null progression the broadcast goes out with no extra.
		if(taskProgression!=null){
			intent.putExtra("taskProgression", taskProgression);
		}
		context.sendBroadcast(intent);
	}
	
	/**
	 * Order matters: clashing upload names are renamed first, then unsynced files are uploaded and
	 * turned into custom fields, and parts are synced once the uploads are done. The close
	 * progression is sent only when uploads, parts and templates are all done. Otherwise the
	 * incoming flag is returned unchanged.
	 */
	private boolean handleClose(ServerTaskAPI serverTaskAPI,
			TaskProgression taskProgression, boolean flag) throws TaskProgressionStatusErrorCodeException {
		Task currTaskDeail = taskContentHelperProvider.getTaskById(taskProgression.getTaskId());
	
		DelegateTemplateAPI templateAPI = DelegateTemplateAPI.getInstance();
		checkUpdateAndRenameFormsIfAlreadyWithSameName(taskProgression,currTaskDeail);
		List<TemplateDataInfo> templateDataList = null;
		List<FileUpload> fileUploadList = fileUploadContentProviderHelper.getFileUploadListByReferenceId(taskProgression.getTaskId());
		List<PartsTaskCatalog> taskPartsList = partsCatalogContentProviderHelper.getTaskPartsListByTaskId(taskProgression.getTaskId());
		Task task = taskContentHelperProvider.getTaskById(taskProgression.getTaskId());
	
		System.out.println("Tasksyncadapter sync to server templateDataList - "+ templateDataList);
		System.out.println("Tasksyncadapter sync to server fileUploadList - "+ fileUploadList);
		System.out.println("Tasksyncadapter sync to server task - "+ task);
		// sync the file uploads first
		CustomField[] customFieldsTemp = null;
		// Sized for the existing custom fields plus one slot per upload. Slots for uploads already
		// synced or not reached stay null.
		CustomField[] customFields = new CustomField[((task.getCustomField()!=null)?(task.getCustomField().length):0)+fileUploadList.size()];
		System.out.println("Tasksyncadapter sync to server customFields - "+ customFields);
		int i = 0;
		if(task.getCustomField()!=null){
			for (CustomField tasktop:task.getCustomField()) {
				customFields[i] = task.getCustomField()[i];
				i++;
			}
		}
		if(fileUploadList.size()>0){
			customFieldsTemp = new CustomField[((task.getCustomField()!=null)?(task.getCustomField().length):0)+fileUploadList.size()];
			CustomField customField = null;
			for (FileUpload fileUpload : fileUploadList) {
				customField = null;
				if(fileUpload.getSyncStatus()!=1){
					DelegateFileUploadAPI fileUploadContentProviderHelper = DelegateFileUploadAPI.getInstance();
					String val = fileUploadContentProviderHelper.syncToServer(fileUpload);
					if((val!=null)&&(!val.equalsIgnoreCase("error"))){
						customField = new CustomField();
						// For example, a label containing "Signature" with extension "png" gives
						// "Signature.png", a "jpg" file gives "<label>.jpg", and any other file
						// keeps its file name as the label.
						if(fileUpload.getLabel().contains("Signature")){
							customField.setLabel("Signature."+fileUpload.getExtension());
						}else if(fileUpload.getExtension().contains("jpg")){
							customField.setLabel(fileUpload.getLabel()+"."+fileUpload.getExtension());
						}else{
							customField.setLabel(fileUpload.getFileName());
						}
						customField.setValue(val);
						sendBroadCastReceiver(task.getTaskId());
					}else{
						sendBroadCastReceiver(task.getTaskId());
						// A null or "error" result stops the remaining uploads; the close is then
						// held back by the isFileUploadDone check below.
						break;
					}
				} 
				System.out.println("taskSyncAdapter - customField - "+ customField);
				if(customField!=null){
				customFields[i] = customField;
				System.out.println("taskSyncAdapter - customFields[i] - "+ customFields[i]+", i - "+i);
				i++;
			}
			}
			System.out.println("Fileupload not failed - ts -"+ taskProgression);
		}
	
		if(isFileUploadDone(fileUploadList)){
			syncParts(taskPartsList);
		}
		System.out.println("TaskSyncAdapter updated customfields - "+ customFields);
		// The task row and the outgoing progression both receive the merged fields, so the server
		// sees the uploaded file references with the close.
		task.setCustomField(customFields);
		taskContentHelperProvider.updateTask(task);
		taskProgression.setCustomField(customFields);
 
		if(task.getMetaInfo()!=null && task.getMetaInfo().getTemplateIdArray()!=null 
				&& (task.getMetaInfo().getTemplateIdArray().length) > 0){
		templateDataList = templateContentProviderHelper.getUnSnchedTemplateDataByTemplateIdArrayAndTaskId(task.getMetaInfo().getTemplateIdArray(), task.getTaskId());
		}
		// Upload and parts lists are re-read from the providers, so the checks below use the
		// stored status as it stands after the uploads and parts sync.
		fileUploadList = fileUploadContentProviderHelper.getFileUploadListByReferenceId(taskProgression.getTaskId());
		taskPartsList = partsCatalogContentProviderHelper.getTaskPartsListByTaskId(taskProgression.getTaskId());
		
		if(isFileUploadDone(fileUploadList) && isPartLogDone(taskPartsList) && isTemplateDone(templateDataList) && (taskProgression.getMethod().equalsIgnoreCase("closeTaskIncomplete") || taskProgression.getMethod().equalsIgnoreCase("closeTaskComplete"))){
			boolean result = serverTaskAPI.sendTaskProgression(taskProgression);
			flag = result;
			sendBroadCastReceiver(taskProgression.getTaskId());
		}
		
		return flag;
	}

	/**
	 * Each unsynced upload whose file name matches, ignoring case, the label of a custom field
	 * with a non-blank value already on the task is renamed. The file is renamed on disk and in
	 * its record, so its new custom field does not share the existing label. For example,
	 * "report.pdf" becomes "report" plus the getDateFormat stamp plus ".pdf".
	 */
	private void checkUpdateAndRenameFormsIfAlreadyWithSameName(TaskProgression taskProgression, Task currTaskDeail) {
		List<CustomField> customFieldList = null;
		List<FileUpload> fileUploadList = fileUploadContentProviderHelper.getFileUploadListByReferenceId(taskProgression.getTaskId());
		if(currTaskDeail.getCustomField()!=null && currTaskDeail.getCustomField().length>0){
			customFieldList = Arrays.asList(currTaskDeail.getCustomField()); 
		}
		
		String dateFormat = getDateFormat();
		if(fileUploadList!=null && fileUploadList.size()>0){
			if(customFieldList!=null && customFieldList.size()>0){
				for (FileUpload fileUpload : fileUploadList) {
					if(fileUpload.getSyncStatus() != 1){
						File currDir = new File(fileUpload.getFileLocation());
						for (CustomField customField : customFieldList) {
							if(customField!=null && customField.getValue()!=null && (customField.getValue().trim().length()) > 0 
									&& customField.getLabel()!=null && (fileUpload.getFileName().equalsIgnoreCase(customField.getLabel()))){
								String filename = fileUpload.getFileName();
								String fileName_pre = fileUpload.getFileName().split("\\.")[0];
								String fileName_post = fileUpload.getFileName().split("\\.")[1];
								String newFileName = fileName_pre+dateFormat+"."+fileName_post;
								new File(currDir, filename).renameTo(new File(currDir, newFileName));
								fileUpload.setFileName(newFileName);
								fileUploadContentProviderHelper.update(fileUpload);
							}
						}
					}	
				}
			}
		}
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string as UTC and returns null when it doesn't match.
	 */
	private Date getGmtDateFromString(String strDate) {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Date currentDate = null;
    	try {
    		currentDate = formatter.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return currentDate;
	}
			
    private Date getCurrentGMTDate() {
    	Date currentDate = null;
    	// Formatting now and parsing it back drops the milliseconds, so 12:00:00.750 becomes
    	// 12:00:00.000 of the same instant.
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
	   	 currentDate = formatter.parse(formatter.format(new Date()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return currentDate;
	}

	/**
	 * Builds a stamp made of an underscore, the day, abbreviated month and year, another
	 * underscore, and hours:minutes.
	 */
	private String getDateFormat(){
		CharSequence dd_format = DateFormat.format("_ddMMMyyyy_HH:mm", new java.util.Date());
		StringBuilder builder = new StringBuilder(dd_format.length());
        builder.append(dd_format);
		return builder.toString();
	}
	private void syncParts(List<PartsTaskCatalog> taskPartsList) {
		// The whole list is sent when any entry has syncstatus 0.
		if(!isPartLogDone(taskPartsList)){
			DelegatePartsCatalogAPI partsCatalogAPI = DelegatePartsCatalogAPI.getInstance();
			partsCatalogAPI.syncToServer(taskPartsList);
		}
	}

	/**
	 * Null or empty lists count as done; only status 0 marks an upload as pending.
	 */
	private boolean isFileUploadDone(List<FileUpload> fileUploadList) {
		boolean isSyncDone = true;
		if(fileUploadList != null && fileUploadList.size() > 0){
			for (FileUpload fileUpload : fileUploadList) {
				if(fileUpload.getSyncStatus() == 0){
					isSyncDone = false;
					break;
				}
			}
		}
		return isSyncDone;
	}
	/**
	 * Same rule as isFileUploadDone: only a parts entry with syncstatus 0 counts as pending.
	 */
	private boolean isPartLogDone(List<PartsTaskCatalog> taskPartsList) {
		boolean isSyncDone = true;
		if(taskPartsList != null && taskPartsList.size() > 0){
			for (PartsTaskCatalog partsTaskCatalog : taskPartsList) {
				if(partsTaskCatalog.getSyncstatus() == 0){
					isSyncDone = false;
					break;
				}
			}
		}
		return isSyncDone;
	}

	/**
	 * The list holds unsynced template data, so any entry means templates are still pending; null
	 * or empty means done.
	 */
	private boolean isTemplateDone(List<TemplateDataInfo> templateDataList) {
		boolean isSyncDone = true;
		if(templateDataList != null && templateDataList.size() > 0){
			isSyncDone = false;
		}
		return isSyncDone;
	}

}
