/*
 * One past visit. It is read from the task JSON as an entry of Task.historicalSiteInfo and can
 * also be parcelled on its own as a single JSON string through TaskGson.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One earlier visit to a task's site: who went, how it ended, its time entries and forms.
 */
public class HistoricalSiteInfo implements Parcelable {

	/**
	 * Must stay paired with writeToParcel, because it expects exactly the one JSON string written
	 * there.
	 */
	public static final Creator<HistoricalSiteInfo> CREATOR = new Creator<HistoricalSiteInfo>() {
		@Override
		public HistoricalSiteInfo createFromParcel(Parcel source) {
			return TaskGson.GSON.fromJson(source.readString(), HistoricalSiteInfo.class);
		}

		@Override
		public HistoricalSiteInfo[] newArray(int size) {
			return new HistoricalSiteInfo[size];
		}
	};

	/**
	 * A string here, unlike Task's numeric resourceId.
	 */
	private String resourceId;
	private String firstName;
	private String lastName;
	private String taskStatus;
	private String closureNotes;
	private String incompleteReason;
	private TaskTimeType[] taskTimeTypes;
	/**
	 * Time of the visit's progression, kept as UtcTime rather than Date.
	 */
	private UtcTime progressionDateTime;
	private HistoricalFormDataDetails formDataDetails;

	public String getResourceId() {
		return resourceId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public String getClosureNotes() {
		return closureNotes;
	}

	public String getIncompleteReason() {
		return incompleteReason;
	}

	/** Never null, so callers can loop over it directly. */
	public TaskTimeType[] getTaskTimeTypes() {
		return taskTimeTypes != null ? taskTimeTypes : new TaskTimeType[0];
	}

	public UtcTime getProgressionDateTime() {
		return progressionDateTime;
	}

	public HistoricalFormDataDetails getFormDataDetails() {
		return formDataDetails;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so this returns 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the whole object as JSON, including its time entries and forms, in one string.
		dest.writeString(TaskGson.GSON.toJson(this));
	}
}
