package com.welvavex.fsm.fieldmaster.service.task.to;

import java.io.Serializable;

/**
 * A pending change of a task's ETA, completion time or restore time. data is the JSON-RPC body
 * to send; dataType its method; syncStatus 0 means not yet sent.
 */
public class TaskExtention implements Serializable {

	private long task_id;
	private String dataType;
	private String data;
	private Integer syncStatus = 0;
	private String error;

	public long getTask_id() {
		return task_id;
	}

	public void setTask_id(long task_id) {
		this.task_id = task_id;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Integer getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
