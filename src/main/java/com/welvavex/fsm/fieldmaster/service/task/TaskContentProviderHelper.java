package com.welvavex.fsm.fieldmaster.service.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.task.to.MetaInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskGson;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the local task store (TaskContentProvider). Lists are never null; single
 * lookups return null when nothing matches.
 */
public class TaskContentProviderHelper {

	private final ContentResolver contentResolver;

	public TaskContentProviderHelper(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public TaskContentProviderHelper() {
		this(ApplicationContextProvider.getContext().getContentResolver());
	}

	// ---- tasks

	private List<Task> queryTasks(String selection, String[] selectionArgs) {
		List<Task> tasks = new ArrayList<Task>();
		Cursor cursor = contentResolver.query(TaskContentProvider.TASK_URI, new String[]{"data"},
				selection, selectionArgs, "_id ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				tasks.add(TaskGson.GSON.fromJson(cursor.getString(0), Task.class));
			}
			cursor.close();
		}
		return tasks;
	}

	private static Task first(List<Task> tasks) {
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	public Task getTask(long taskId) {
		return first(queryTasks("taskid=?", new String[]{String.valueOf(taskId)}));
	}

	public Task getTaskById(long taskId) {
		return getTask(taskId);
	}

	public Task getTaskByExternalReference(String externalReference) {
		return first(queryTasks("externalreference=?", new String[]{externalReference}));
	}

	/** Every stored task, archived ones included. */
	public List<Task> getTaskList() {
		return queryTasks(null, null);
	}

	/** list 0: the resource's current (accepted) tasks; list 1: its outstanding tasks. */
	public List<Task> getTaskList(int list, long resourceId) {
		return queryTasks("resourceid=? AND active=1 AND archive=0 AND outstanding=?",
				new String[]{String.valueOf(resourceId), list == 1 ? "1" : "0"});
	}

	public List<Task> getActiveTaskList(long resourceId) {
		return queryTasks("resourceid=? AND active=1 AND archive=0", new String[]{String.valueOf(resourceId)});
	}

	/**
	 * Tasks the server no longer lists, once none of their progressions waits to be sent; these
	 * may be removed from the device.
	 */
	public List<Task> getTaskArchiveList() {
		return queryTasks("archive=1 AND taskid NOT IN (SELECT taskid FROM taskprogression_table WHERE syncstatus=0)", null);
	}

	private void saveTask(Task task, Integer archive) {
		ContentValues values = new ContentValues();
		values.put("taskid", task.getTaskId());
		values.put("resourceid", task.getResourceId());
		values.put("externalreference", task.getExternalTaskReference());
		values.put("active", task.getActive());
		values.put("outstanding", task.getOutstandingTask());
		values.put("data", TaskGson.GSON.toJson(task));
		if (archive != null) {
			values.put("archive", archive);
		}
		int count = contentResolver.update(TaskContentProvider.TASK_URI, values, "taskid=?",
				new String[]{String.valueOf(task.getTaskId())});
		if (count == 0) {
			contentResolver.insert(TaskContentProvider.TASK_URI, values);
		}
	}

	/** Stores the task, adding it when it is not stored yet. */
	public void updateTask(Task task) {
		saveTask(task, null);
	}

	/**
	 * Stores the resource's task list as the server sent it. A stored task whose progressions or
	 * hours are still waiting to be sent keeps its local copy; otherwise the server's copy
	 * replaces it, keeping the local state of its hours. The resource's tasks that the server no
	 * longer lists are archived.
	 */
	public void storeTaskList(List<Task> tasks, long resourceId) {
		Set<Long> taskIds = new HashSet<Long>();
		for (Task task : tasks) {
			taskIds.add(task.getTaskId());
			if (task.getResourceId() == 0) {
				task.setResourceId(resourceId);
			}
			Task local = getTask(task.getTaskId());
			MetaInfo localMetaInfo = local != null ? local.getMetaInfo() : null;
			if (local != null && ((localMetaInfo != null && localMetaInfo.getTaskHoursSyncStatus() == 0)
					|| !getTaskProgressionForTaskIdWithSync(task.getTaskId(), 0).isEmpty())) {
				saveTask(local, 0);
				continue;
			}
			if (localMetaInfo != null && localMetaInfo.getTaskHoursSyncStatus() != -1) {
				if (task.getMetaInfo() == null) {
					task.setMetaInfo(new MetaInfo());
				}
				task.getMetaInfo().setTaskHoursSyncStatus(localMetaInfo.getTaskHoursSyncStatus());
				task.getMetaInfo().setTaskHoursSyncErrorMessage(localMetaInfo.getTaskHoursSyncErrorMessage());
				task.getMetaInfo().setTaskHourSyncDate(localMetaInfo.getTaskHourSyncDate());
			}
			saveTask(task, 0);
		}
		for (Task local : queryTasks("resourceid=? AND archive=0", new String[]{String.valueOf(resourceId)})) {
			if (!taskIds.contains(local.getTaskId())) {
				saveTask(local, 1);
			}
		}
	}

	/** Removes the task with its extensions. */
	public void deleteTask(long taskId) {
		String[] args = new String[]{String.valueOf(taskId)};
		contentResolver.delete(TaskContentProvider.TASK_URI, "taskid=?", args);
		contentResolver.delete(TaskContentProvider.TASK_EXTENTION_URI, "taskid=?", args);
	}

	/** Empties the whole store, e.g. when another user signs in. */
	public void deleteAllTasks() {
		contentResolver.delete(TaskContentProvider.TASK_URI, null, null);
		contentResolver.delete(TaskContentProvider.TASK_PROGRESSION_URI, null, null);
		contentResolver.delete(TaskContentProvider.TASK_EXTENTION_URI, null, null);
		contentResolver.delete(TaskContentProvider.TASK_HISTORY_URI, null, null);
	}

	// ---- progressions

	private List<TaskProgression> queryProgressions(String selection, String[] selectionArgs) {
		List<TaskProgression> progressions = new ArrayList<TaskProgression>();
		Cursor cursor = contentResolver.query(TaskContentProvider.TASK_PROGRESSION_URI,
				new String[]{"_id", "data"}, selection, selectionArgs, "_id ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TaskProgression taskProgression = TaskGson.GSON.fromJson(cursor.getString(1), TaskProgression.class);
				taskProgression.setId(cursor.getLong(0));
				progressions.add(taskProgression);
			}
			cursor.close();
		}
		return progressions;
	}

	private ContentValues progressionValues(TaskProgression taskProgression) {
		ContentValues values = new ContentValues();
		values.put("taskid", taskProgression.getTaskId());
		values.put("method", taskProgression.getMethod());
		values.put("syncstatus", taskProgression.getSyncStatus());
		values.put("error", taskProgression.getError());
		values.put("data", TaskGson.GSON.toJson(taskProgression));
		return values;
	}

	/** Stores a new progression and gives it its row id. */
	public void insertTaskProgression(TaskProgression taskProgression) {
		Uri uri = contentResolver.insert(TaskContentProvider.TASK_PROGRESSION_URI, progressionValues(taskProgression));
		if (uri != null) {
			taskProgression.setId(ContentUris.parseId(uri));
		}
	}

	/** Stores the progression's sync status, error and data; one not stored yet is added. */
	public void updateTaskProgression(TaskProgression taskProgression) {
		if (taskProgression.getId() == 0) {
			insertTaskProgression(taskProgression);
			return;
		}
		contentResolver.update(TaskContentProvider.TASK_PROGRESSION_URI, progressionValues(taskProgression),
				"_id=?", new String[]{String.valueOf(taskProgression.getId())});
	}

	public List<TaskProgression> getTaskProgression(long taskId, String method) {
		return queryProgressions("taskid=? AND method=?", new String[]{String.valueOf(taskId), method});
	}

	public List<TaskProgression> getTaskProgressionForTaskId(long taskId) {
		return queryProgressions("taskid=?", new String[]{String.valueOf(taskId)});
	}

	public List<TaskProgression> getTaskProgressionForTaskIdWithSync(long taskId, int syncStatus) {
		return queryProgressions("taskid=? AND syncstatus=?", new String[]{String.valueOf(taskId), String.valueOf(syncStatus)});
	}

	public List<TaskProgression> getTaskProgressionUnsyncedList() {
		return queryProgressions("syncstatus=0", null);
	}

	/** Removes every progression of the task. */
	public void deleteTaskProgression(long taskId) {
		contentResolver.delete(TaskContentProvider.TASK_PROGRESSION_URI, "taskid=?", new String[]{String.valueOf(taskId)});
	}

	// ---- extensions

	private List<TaskExtention> queryExtentions(String selection, String[] selectionArgs) {
		List<TaskExtention> extentions = new ArrayList<TaskExtention>();
		Cursor cursor = contentResolver.query(TaskContentProvider.TASK_EXTENTION_URI,
				new String[]{"taskid", "datatype", "data", "syncstatus", "error"}, selection, selectionArgs, "_id ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TaskExtention taskExtention = new TaskExtention();
				taskExtention.setTask_id(cursor.getLong(0));
				taskExtention.setDataType(cursor.getString(1));
				taskExtention.setData(cursor.getString(2));
				taskExtention.setSyncStatus(cursor.getInt(3));
				taskExtention.setError(cursor.getString(4));
				extentions.add(taskExtention);
			}
			cursor.close();
		}
		return extentions;
	}

	/** The stored extension with the probe's task id and data type, or null. */
	public TaskExtention getTaskExtention(TaskExtention probe) {
		List<TaskExtention> extentions = queryExtentions("taskid=? AND datatype=?",
				new String[]{String.valueOf(probe.getTask_id()), probe.getDataType()});
		return extentions.isEmpty() ? null : extentions.get(0);
	}

	public List<TaskExtention> getTaskExtentionList(long taskId) {
		return queryExtentions("taskid=?", new String[]{String.valueOf(taskId)});
	}

	public List<TaskExtention> getTaskExtentionUnsynchedList() {
		return queryExtentions("syncstatus=0", null);
	}

	/** The task's unsent extensions; taskId -1 gives those of every task. */
	public List<TaskExtention> getTaskExtentionUnsynchedListForTask(long taskId) {
		if (taskId == -1) {
			return getTaskExtentionUnsynchedList();
		}
		return queryExtentions("taskid=? AND syncstatus=0", new String[]{String.valueOf(taskId)});
	}

	/** One extension is kept per task and data type; a new one replaces the stored one. */
	public void storeOrUpdateTaskExtention(TaskExtention taskExtention) {
		ContentValues values = new ContentValues();
		values.put("taskid", taskExtention.getTask_id());
		values.put("datatype", taskExtention.getDataType());
		values.put("data", taskExtention.getData());
		values.put("syncstatus", taskExtention.getSyncStatus());
		values.put("error", taskExtention.getError());
		int count = contentResolver.update(TaskContentProvider.TASK_EXTENTION_URI, values, "taskid=? AND datatype=?",
				new String[]{String.valueOf(taskExtention.getTask_id()), taskExtention.getDataType()});
		if (count == 0) {
			contentResolver.insert(TaskContentProvider.TASK_EXTENTION_URI, values);
		}
	}

	public void deleteTaskExtention(TaskExtention taskExtention) {
		contentResolver.delete(TaskContentProvider.TASK_EXTENTION_URI, "taskid=? AND datatype=?",
				new String[]{String.valueOf(taskExtention.getTask_id()), taskExtention.getDataType()});
	}

	// ---- site history

	/** Keeps the last site history page fetched for the task (TaskHistoryDetails JSON). */
	public void storeTaskHistory(long taskId, String taskHistoryJson) {
		deleteTaskHistory(taskId);
		ContentValues values = new ContentValues();
		values.put("taskid", taskId);
		values.put("data", taskHistoryJson);
		contentResolver.insert(TaskContentProvider.TASK_HISTORY_URI, values);
	}

	public void deleteTaskHistory(long taskId) {
		contentResolver.delete(TaskContentProvider.TASK_HISTORY_URI, "taskid=?", new String[]{String.valueOf(taskId)});
	}
}
