/*
 * A work-order approval passed between components as one Gson JSON string. writeToParcel writes it
 * and CREATOR parses it back, both with the same TaskGson. The task list and the task hours map
 * travel inside that string, and any TaskHours in them becomes plain JSON fields rather than its
 * own parcel. compareTo orders approvals by approval start alone, so sorting lists them earliest
 * first.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * A customer's sign-off of a work order's hours over a period (epoch seconds). The natural
 * order is by approval start.
 */
public class WOTimesheetApproval implements Parcelable, Comparable<WOTimesheetApproval> {

	/**
	 * Parses the single string that writeToParcel writes, so the two must keep using TaskGson.
	 */
	public static final Creator<WOTimesheetApproval> CREATOR = new Creator<WOTimesheetApproval>() {
		@Override
		public WOTimesheetApproval createFromParcel(Parcel source) {
			return TaskGson.GSON.fromJson(source.readString(), WOTimesheetApproval.class);
		}

		@Override
		public WOTimesheetApproval[] newArray(int size) {
			return new WOTimesheetApproval[size];
		}
	};

	private int woApprovalId;
	private String woReference;
	private long approvalStartInSecsSinceEpoch;
	private long approvalFinishInSecsSinceEpoch;
	private String approvarName;
	private String requesterName;
	private String note;
	/**
	 * This field and the requester one below have setters only. Their names, odd spelling
	 * included, are the JSON keys Gson writes into the parcel.
	 */
	private String approvarSignatureLocation;
	private String requesterSignatuteLocatioon;
	private List<Task> taskList;
	/**
	 * Gson writes the Long keys as JSON strings, for example 42 as "42", and converts them back to
	 * Long when the parcel is read.
	 */
	private Map<Long, List<TaskHours>> taskHoursMap;

	public int getWoApprovalId() {
		return woApprovalId;
	}

	public void setWoReference(String woReference) {
		this.woReference = woReference;
	}

	public long getApprovalStartInSecsSinceEpoch() {
		return approvalStartInSecsSinceEpoch;
	}

	public void setApprovalStartInSecsSinceEpoch(long approvalStartInSecsSinceEpoch) {
		this.approvalStartInSecsSinceEpoch = approvalStartInSecsSinceEpoch;
	}

	public long getApprovalFinishInSecsSinceEpoch() {
		return approvalFinishInSecsSinceEpoch;
	}

	public void setApprovalFinishInSecsSinceEpoch(long approvalFinishInSecsSinceEpoch) {
		this.approvalFinishInSecsSinceEpoch = approvalFinishInSecsSinceEpoch;
	}

	public String getApprovarName() {
		return approvarName;
	}

	public void setApprovarName(String approvarName) {
		this.approvarName = approvarName;
	}

	public String getRequesterName() {
		return requesterName;
	}

	public void setRequesterName(String requesterName) {
		this.requesterName = requesterName;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setApprovarSignatureLocation(String approvarSignatureLocation) {
		this.approvarSignatureLocation = approvarSignatureLocation;
	}

	public void setRequesterSignatuteLocatioon(String requesterSignatuteLocatioon) {
		this.requesterSignatuteLocatioon = requesterSignatuteLocatioon;
	}

	public void setTaskList(List<Task> taskList) {
		this.taskList = taskList;
	}

	public void setTaskHoursMap(Map<Long, List<TaskHours>> taskHoursMap) {
		this.taskHoursMap = taskHoursMap;
	}

	@Override
	public int compareTo(WOTimesheetApproval another) {
		// Long.compare avoids the int overflow that subtracting two epoch-second values could
		// give; equal starts compare as 0.
		return Long.compare(approvalStartInSecsSinceEpoch, another.approvalStartInSecsSinceEpoch);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(TaskGson.GSON.toJson(this));
	}
}
