/*
 * Hours worked on a task, carried between components as one Gson JSON string. writeToParcel writes
 * the whole object with TaskGson, and CREATOR reads it back with the same instance. Every field
 * therefore crosses the parcel, including the ones that have only a setter, and the write and the
 * read must keep using the same Gson. compareTo orders hours by startTime alone and ignores the
 * end.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Hours worked on a task. Start and end are epoch minutes, creation and update epoch seconds;
 * syncStatus 0 means not yet sent. The natural order is by start time.
 */
public class TaskHours implements Parcelable, Comparable<TaskHours> {

	/**
	 * Rebuilds the object from the single JSON string that writeToParcel wrote; nothing else is
	 * read from the parcel.
	 */
	public static final Creator<TaskHours> CREATOR = new Creator<TaskHours>() {
		@Override
		public TaskHours createFromParcel(Parcel source) {
			return TaskGson.GSON.fromJson(source.readString(), TaskHours.class);
		}

		@Override
		public TaskHours[] newArray(int size) {
			return new TaskHours[size];
		}
	};

	private long taskId;
	private String taskStatus;
	private long startTime;
	private long endDTime;
	private long creationTime;
	/**
	 * updateTime has a setter but no getter here, yet it still travels in the parcel JSON.
	 */
	private long updateTime;
	private String typeName;
	private int syncStatus;
	private int woApprovalId;
	/**
	 * Like updateTime, this has no getter; the parcel JSON carries it all the same.
	 */
	private String isLiveServer;
	private String localStartDateTime;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndDTime() {
		return endDTime;
	}

	public void setEndDTime(long endDTime) {
		this.endDTime = endDTime;
	}

	/** The end in epoch minutes, the same value as getEndDTime(). */
	public long getEndTime() {
		return endDTime;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	public int getWoApprovalId() {
		return woApprovalId;
	}

	public void setWoApprovalId(int woApprovalId) {
		this.woApprovalId = woApprovalId;
	}

	public void setIsLiveServer(String isLiveServer) {
		this.isLiveServer = isLiveServer;
	}

	public void setLocalStartDateTime(String localStartDateTime) {
		this.localStartDateTime = localStartDateTime;
	}

	@Override
	public int compareTo(TaskHours another) {
		// Long.compare avoids the overflow that a subtraction cast to int could hit. Equal starts
		// give 0, so hours with the same start keep their order in a stable sort.
		return Long.compare(startTime, another.startTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole object goes in as one string, so adding a field needs no change here or in
		// CREATOR.
		dest.writeString(TaskGson.GSON.toJson(this));
	}
}
