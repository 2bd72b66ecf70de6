package com.welvavex.fsm.fieldmaster.service.task.to;

import java.util.List;

/**
 * One page of a site's task history: maxRows is the total the server holds.
 */
public class TaskHistoryDetails {

	private int maxRows;
	private List<Task> taskHistoryList;

	public int getMaxRows() {
		return maxRows;
	}

	public List<Task> getTaskHistoryList() {
		return taskHistoryList;
	}
}
