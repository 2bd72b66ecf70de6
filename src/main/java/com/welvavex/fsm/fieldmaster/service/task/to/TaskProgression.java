/*
 * Holds one step of a task and passes it between components as one JSON string. writeToParcel
 * serialises the whole object with TaskGson, including metaInfo, the custom fields and the time
 * details. CREATOR parses it back with the same instance. Because TaskGson writes Dates as epoch
 * milliseconds, occuredTime keeps its exact instant across the parcel.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * One step of a task (acceptTask, onRoute, onSite, closeTaskComplete, ...). syncStatus 0 means
 * waiting to be sent, 1 sent; error holds the server's code when it refused the step.
 */
public class TaskProgression implements Parcelable {

	/**
	 * Reads back the one string that writeToParcel wrote, so the read and the write must stay
	 * paired on TaskGson.
	 */
	public static final Creator<TaskProgression> CREATOR = new Creator<TaskProgression>() {
		@Override
		public TaskProgression createFromParcel(Parcel source) {
			return TaskGson.GSON.fromJson(source.readString(), TaskProgression.class);
		}

		@Override
		public TaskProgression[] newArray(int size) {
			return new TaskProgression[size];
		}
	};

	/** Row id in the local store; 0 until stored. */
	private long id;
	private long taskId;
	private long resourceId;
	private String method;
	private int syncStatus;
	private String error;
	/** Epoch seconds. */
	private long progressionTime;
	/**
	 * In JSON this is epoch milliseconds through TaskGson, while progressionTime is seconds.
	 * Mixing the two is off by a factor of 1000.
	 */
	private Date occuredTime;
	private String notes;
	/**
	 * There is no setter for this field here; the parcel JSON still carries it.
	 */
	private String address;
	private double latitude;
	private double longitude;
	private MetaInfo metaInfo;
	/**
	 * Setter only; the custom fields are written into the parcel JSON with the rest of the object.
	 */
	private CustomField[] customField;
	private List<TaskHours> completionTimeDetailsList;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getSyncStatus() {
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

	public long getProgressionTime() {
		return progressionTime;
	}

	public void setProgressionTime(long progressionTime) {
		this.progressionTime = progressionTime;
	}

	public Date getOccuredTime() {
		return occuredTime;
	}

	public void setOccuredTime(Date occuredTime) {
		this.occuredTime = occuredTime;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Takes both coordinates at once, so one is never updated without the other.
	 */
	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(MetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	public void setCustomField(CustomField[] customField) {
		this.customField = customField;
	}

	/** Non-null only for a close, which carries the task's time details. */
	public List<TaskHours> getCompletionTimeDetailsList() {
		return completionTimeDetailsList;
	}

	public void setCompletionTimeDetailsList(List<TaskHours> completionTimeDetailsList) {
		this.completionTimeDetailsList = completionTimeDetailsList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each TaskHours in completionTimeDetailsList goes in as plain fields of this JSON, not
		// through its own writeToParcel.
		dest.writeString(TaskGson.GSON.toJson(this));
	}
}
