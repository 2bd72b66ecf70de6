/*
 * Maps TemplateInfo and TemplateDataInfo objects to and from the provider's two tables through a
 * ContentResolver. Stores use update-then-insert keyed by template id or uuid, so a row is added
 * only when no stored row matched. Saved-form reads share one reader that copies DATA_COLUMNS in
 * order into TemplateDataInfo. The per-task reads build an IN list of template ids before adding
 * their sync filters. The flags describe two steps: syncstatus 0 marks a form not sent yet, and a
 * sent form with syncstatusforformid 0 still has a server id to report with its task.
 */
package com.welvavex.templatelibrary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.templatelibrary.to.TemplateDataInfo;
import com.welvavex.templatelibrary.to.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the local template store (TemplateContentProvider). Lists are never null;
 * single lookups return null when nothing matches.
 */
public class TemplateContentProviderHelper {

	/**
	 * The order matters: queryTemplateData reads the cursor by index 0 to 7 in exactly this order.
	 */
	private static final String[] DATA_COLUMNS = {"uuid", "templateid", "taskid", "templatedata",
			"syncstatus", "formidtoserver", "syncstatusforformid", "synctime"};

	private final ContentResolver contentResolver;

	public TemplateContentProviderHelper(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public TemplateContentProviderHelper() {
		// Takes the resolver from the application-wide context, so callers need no Context of
		// their own.
		this(ApplicationContextProvider.getContext().getContentResolver());
	}

	// ---- templates

	/** Stores the template, replacing a stored one with the same id. */
	public void storeTemplate(TemplateInfo templateInfo) {
		ContentValues values = new ContentValues();
		values.put("templateid", templateInfo.getTemplateId());
		values.put("template", templateInfo.getTemplate());
		// The update covers a re-download of a known template. The insert follows only when no row
		// had this id, since the UNIQUE column would reject a second row.
		int count = contentResolver.update(TemplateContentProvider.TEMPLATE_URI, values, "templateid=?",
				new String[]{templateInfo.getTemplateId()});
		if (count == 0) {
			contentResolver.insert(TemplateContentProvider.TEMPLATE_URI, values);
		}
	}

	public TemplateInfo getTemplate(String templateId) {
		TemplateInfo templateInfo = null;
		Cursor cursor = contentResolver.query(TemplateContentProvider.TEMPLATE_URI, new String[]{"templateid", "template"},
				"templateid=?", new String[]{templateId}, null);
		if (cursor != null) {
			// Only the first row is read, and the UNIQUE template id allows at most one.
			if (cursor.moveToFirst()) {
				templateInfo = new TemplateInfo(cursor.getString(0), cursor.getString(1));
			}
			cursor.close();
		}
		return templateInfo;
	}

	// ---- saved forms

	private List<TemplateDataInfo> queryTemplateData(String selection, String[] selectionArgs, String sortOrder) {
		List<TemplateDataInfo> list = new ArrayList<TemplateDataInfo>();
		Cursor cursor = contentResolver.query(TemplateContentProvider.TEMPLATE_DATA_URI, DATA_COLUMNS,
				selection, selectionArgs, sortOrder);
		if (cursor != null) {
			// moveToNext from the initial position visits every row, so an empty cursor gives an
			// empty list.
			while (cursor.moveToNext()) {
				TemplateDataInfo templateDataInfo = new TemplateDataInfo();
				templateDataInfo.setUuid(cursor.getString(0));
				templateDataInfo.setTemplateId(cursor.getString(1));
				templateDataInfo.setTaskId(cursor.getLong(2));
				templateDataInfo.setTemplateData(cursor.getString(3));
				templateDataInfo.setSyncStatus(cursor.getInt(4));
				templateDataInfo.setFormIdToServer(cursor.getLong(5));
				templateDataInfo.setSyncStatusForFormId(cursor.getInt(6));
				templateDataInfo.setSyncTime(cursor.getLong(7));
				list.add(templateDataInfo);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Rows of the task whose template is one of templateIds, with the extra condition if one is
	 * given. Null ids are skipped.
	 */
	private List<TemplateDataInfo> queryForTask(String[] templateIds, long taskId, String condition) {
		List<String> args = new ArrayList<String>();
		StringBuilder in = new StringBuilder();
		if (templateIds != null) {
			for (String templateId : templateIds) {
				if (templateId != null) {
					// Adds one placeholder per non-null id. For example, ids {"A", null, "B"} give
					// "?,?" with args [A, B].
					in.append(in.length() > 0 ? ",?" : "?");
					args.add(templateId);
				}
			}
		}
		if (args.isEmpty()) {
			// An empty, null or all-null id list returns an empty list without querying.
			return new ArrayList<TemplateDataInfo>();
		}
		args.add(String.valueOf(taskId));
		// The task id goes last to match the final placeholder. Continuing the example with task 7
		// and condition syncstatus=0, the selection is "templateid IN (?,?) AND taskid=? AND
		// syncstatus=0" with args [A, B, 7].
		String selection = "templateid IN (" + in + ") AND taskid=?" + (condition != null ? " AND " + condition : "");
		return queryTemplateData(selection, args.toArray(new String[0]), "_id ASC");
	}

	/**
	 * Fills every column, uuid included, so an update with these values rewrites the whole row.
	 */
	private static ContentValues values(TemplateDataInfo templateDataInfo) {
		ContentValues values = new ContentValues();
		values.put("uuid", templateDataInfo.getUuid());
		values.put("templateid", templateDataInfo.getTemplateId());
		values.put("taskid", templateDataInfo.getTaskId());
		values.put("templatedata", templateDataInfo.getTemplateData());
		values.put("syncstatus", templateDataInfo.getSyncStatus());
		values.put("formidtoserver", templateDataInfo.getFormIdToServer());
		values.put("syncstatusforformid", templateDataInfo.getSyncStatusForFormId());
		values.put("synctime", templateDataInfo.getSyncTime());
		return values;
	}

	public TemplateDataInfo getTemplateDataInfo(String uuid) {
		// uuid is UNIQUE, so at most one row matches.
		List<TemplateDataInfo> list = queryTemplateData("uuid=?", new String[]{uuid}, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public void insertTemplateDataInfo(TemplateDataInfo templateDataInfo) {
		// When the uuid is already stored, the provider's insert fails and returns null.
		// updateTemplateDataInfo replaces the row instead.
		contentResolver.insert(TemplateContentProvider.TEMPLATE_DATA_URI, values(templateDataInfo));
	}

	/** Stores the form under its uuid, adding it when it is not stored yet. */
	public void updateTemplateDataInfo(TemplateDataInfo templateDataInfo) {
		ContentValues values = values(templateDataInfo);
		int count = contentResolver.update(TemplateContentProvider.TEMPLATE_DATA_URI, values, "uuid=?",
				new String[]{templateDataInfo.getUuid()});
		if (count == 0) {
			contentResolver.insert(TemplateContentProvider.TEMPLATE_DATA_URI, values);
		}
	}

	/** The latest saved form of the template for the task, or null. */
	public TemplateDataInfo getTemplateDataByTemplateIdAndTaskId(String templateId, long taskId) {
		List<TemplateDataInfo> list = queryTemplateData("templateid=? AND taskid=?",
				new String[]{templateId, String.valueOf(taskId)}, "_id DESC");
		return list.isEmpty() ? null : list.get(0);
	}

	public List<TemplateDataInfo> getTemplateDataListByTemplateIdArrayAndTaskId(String[] templateIds, long taskId) {
		return queryForTask(templateIds, taskId, null);
	}

	public void deleteTemplateDataByTask_id(String taskId) {
		// The task id arrives as text and is bound as a string argument, like the task ids in the
		// other queries.
		contentResolver.delete(TemplateContentProvider.TEMPLATE_DATA_URI, "taskid=?", new String[]{taskId});
	}

	/** Forms of every task that are not sent yet. */
	public List<TemplateDataInfo> getUnSnchedTemplateData() {
		// Covers every task and template, oldest first.
		return queryTemplateData("syncstatus=0", null, "_id ASC");
	}

	public List<TemplateDataInfo> getUnSnchedTemplateDataByTemplateIdArrayAndTaskId(String[] templateIds, long taskId) {
		return queryForTask(templateIds, taskId, "syncstatus=0");
	}

	/** Server ids of the task's sent forms that are not yet reported with the task. */
	public List<String> getUnSnchedUpdateTaskMinimumForFormIds(String[] templateIds, long taskId) {
		List<String> formIds = new ArrayList<String>();
		for (TemplateDataInfo templateDataInfo : queryForTask(templateIds, taskId,
				"syncstatus=1 AND syncstatusforformid=0 AND formidtoserver>0")) {
			formIds.add(String.valueOf(templateDataInfo.getFormIdToServer()));
		}
		return formIds;
	}

	/** Marks the task's forms with these server ids as reported with the task. */
	public void updateSyncStatusForFormIds(long taskId, List<String> formIds) {
		ContentValues values = new ContentValues();
		values.put("syncstatusforformid", 1);
		// Runs one update per id, and an id not stored for this task changes nothing. formIds must
		// not be null.
		for (String formId : formIds) {
			contentResolver.update(TemplateContentProvider.TEMPLATE_DATA_URI, values, "taskid=? AND formidtoserver=?",
					new String[]{String.valueOf(taskId), formId});
		}
	}
}
