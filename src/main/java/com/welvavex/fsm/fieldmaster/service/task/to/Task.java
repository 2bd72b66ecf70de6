/*
 * Holds one task as deserialized from the task server's JSON through TaskGson, together with local
 * state such as active, outstanding and meta info. TaskContentProviderHelper stores the whole
 * object as JSON in a data column and copies taskId, resourceId, externalTaskReference, active and
 * outstanding into searchable columns. Parcelling reuses the same JSON, so a task crosses a Parcel
 * as one string. Two static coordinates, set by setCurrentLocation, are shared by every task and
 * drive the distance comparator; Gson skips static fields, so they never reach storage.
 */
package com.welvavex.fsm.fieldmaster.service.task.to;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Date;

/**
 * A task (job) assigned to a resource, as the task server sends it plus the local state kept
 * with it (active, hours, meta info). Status codes: FDS, DIS, ONR, INP, COM, INC, RET, ...
 */
public class Task implements Parcelable {

	/**
	 * Pairs with writeToParcel by reading back the one JSON string written there, so a new field
	 * travels through a Parcel without Parcel code as long as TaskGson can serialize it.
	 */
	public static final Creator<Task> CREATOR = new Creator<Task>() {
		@Override
		public Task createFromParcel(Parcel source) {
			return TaskGson.GSON.fromJson(source.readString(), Task.class);
		}

		@Override
		public Task[] newArray(int size) {
			return new Task[size];
		}
	};

	/** Reference point of getDistanceComparator(), set from the device position. */
	private static double currentLatitude;
	/**
	 * Both start at 0 until setCurrentLocation runs, so any distance measured before the first
	 * position is set is taken from latitude 0, longitude 0.
	 */
	private static double currentLongitude;

	/**
	 * The sole identity of a task: equals, hashCode and the helper's taskid lookups and
	 * update-or-insert all key on it.
	 */
	private long taskId;
	private String taskStatus;
	/** 1 while the task belongs to the resource's lists; 0 once returned or rejected. */
	private int active = 1;
	/** 1 for a task offered to the resource and not yet accepted. */
	private int outstandingTask;
	/**
	 * storeTaskList replaces 0 with the resource being synced, so tasks sent without a resource
	 * still land in that resource's lists.
	 */
	private long resourceId;
	private long orgUnitId;
	private String title;
	/**
	 * Copied into the externalreference column, where getTaskByExternalReference finds the task.
	 */
	private String externalTaskReference;
	private String customerReference;
	private String workOrderReference;
	private String taskType;
	private String notes;
	private String closureNotes;
	private String incompleteReason;
	private String resourceDisplayName;
	/** "A", "C" or "S". */
	private String commitmentType;
	private long timezoneId;
	private String timezoneName;
	private Date scheduledDateTime;
	private Date scheduledFinishDateTime;
	private Date estimatedArrivalTime;
	private Date commitmentDateTime;
	private Date earliestArrivalDateTime;
	private Date latestArrivalDateTime;
	private Date secondaryCommitmentDateTime;
	private Date serviceRestoreDateTime;
	/** Minutes. */
	private int duration;
	private int adjustedDuration;
	/** Minutes. */
	private long estimatedTimeRemaining;
	private int importance;
	private int geofenceRadius;
	/**
	 * Only the first entry feeds getDistance.
	 */
	private Address[] addresses;
	private Contact[] contacts;
	private CustomField[] customField;
	private TaskHours[] taskHours;
	private HistoricalSiteInfo[] historicalSiteInfo;
	/**
	 * May be null; storeTaskList creates one when it has to carry the local hours status over to
	 * the server's copy.
	 */
	private MetaInfo metaInfo;
	private Capabilities capabilities;

	public long getTaskId() {
		return taskId;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	/**
	 * Written to the active column; the helper's resource lists only show tasks with 1.
	 */
	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	/**
	 * Written to the outstanding column; getTaskList(1, ...) selects tasks with 1, and list 0
	 * selects those with 0.
	 */
	public int getOutstandingTask() {
		return outstandingTask;
	}

	public void setOutstandingTask(int outstandingTask) {
		this.outstandingTask = outstandingTask;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public void setOrgUnitId(long orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getExternalTaskReference() {
		return externalTaskReference;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public String getWorkOrderReference() {
		return workOrderReference;
	}

	public void setWorkOrderReference(String workOrderReference) {
		this.workOrderReference = workOrderReference;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getClosureNotes() {
		return closureNotes;
	}

	public String getIncompleteReason() {
		return incompleteReason;
	}

	public String getResourceDisplayName() {
		return resourceDisplayName;
	}

	public String getCommitmentType() {
		return commitmentType;
	}

	public void setCommitmentType(String commitmentType) {
		this.commitmentType = commitmentType;
	}

	public void setTimezoneId(long timezoneId) {
		this.timezoneId = timezoneId;
	}

	public String getTimezoneName() {
		return timezoneName;
	}

	public void setTimezoneName(String timezoneName) {
		this.timezoneName = timezoneName;
	}

	public Date getScheduledDateTime() {
		return scheduledDateTime;
	}

	public Date getScheduledFinishDateTime() {
		return scheduledFinishDateTime;
	}

	public Date getEstimatedArrivalTime() {
		return estimatedArrivalTime;
	}

	public Date getCommitmentDateTime() {
		return commitmentDateTime;
	}

	public void setCommitmentDateTime(Date commitmentDateTime) {
		this.commitmentDateTime = commitmentDateTime;
	}

	public Date getEarliestArrivalDateTime() {
		return earliestArrivalDateTime;
	}

	public void setEarliestArrivalDateTime(Date earliestArrivalDateTime) {
		this.earliestArrivalDateTime = earliestArrivalDateTime;
	}

	public Date getLatestArrivalDateTime() {
		return latestArrivalDateTime;
	}

	public void setLatestArrivalDateTime(Date latestArrivalDateTime) {
		this.latestArrivalDateTime = latestArrivalDateTime;
	}

	public Date getSecondaryCommitmentDateTime() {
		return secondaryCommitmentDateTime;
	}

	public Date getServiceRestoreDateTime() {
		return serviceRestoreDateTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getAdjustedDuration() {
		return adjustedDuration;
	}

	public long getEstimatedTimeRemaining() {
		return estimatedTimeRemaining;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public void setGeofenceRadius(int geofenceRadius) {
		this.geofenceRadius = geofenceRadius;
	}

	public Address[] getAddresses() {
		return addresses;
	}

	public void setAddresses(Address[] addresses) {
		this.addresses = addresses;
	}

	public Contact[] getContacts() {
		return contacts;
	}

	public void setContacts(Contact[] contacts) {
		this.contacts = contacts;
	}

	public CustomField[] getCustomField() {
		return customField;
	}

	public void setCustomField(CustomField[] customField) {
		this.customField = customField;
	}

	public TaskHours[] getTaskHours() {
		return taskHours;
	}

	public void setTaskHours(TaskHours[] taskHours) {
		this.taskHours = taskHours;
	}

	/** Never null, so callers can pass it to Arrays.asList directly. */
	public HistoricalSiteInfo[] getHistoricalSiteInfo() {
		return historicalSiteInfo != null ? historicalSiteInfo : new HistoricalSiteInfo[0];
	}

	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(MetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(Capabilities capabilities) {
		this.capabilities = capabilities;
	}

	/**
	 * Static and shared by all tasks. Call it before sorting with getDistanceComparator, and sort
	 * again after the position changes, since distances are not cached.
	 */
	public static void setCurrentLocation(double latitude, double longitude) {
		currentLatitude = latitude;
		currentLongitude = longitude;
	}

	/**
	 * Metres from the current location to the task's first address; tasks without a position
	 * count as farthest.
	 */
	private double getDistance() {
		// No addresses, a null first address or coordinates of exactly 0,0 count as no position.
		// MAX_VALUE then sorts the task after every located one, and two such tasks compare equal.
		if (addresses == null || addresses.length == 0 || addresses[0] == null
				|| (addresses[0].getLocationLat() == 0 && addresses[0].getLocationLong() == 0)) {
			return Double.MAX_VALUE;
		}
		// Location.distanceBetween writes the metres into results[0] as a float; an array of
		// length 1 is enough because bearings are not needed.
		float[] results = new float[1];
		Location.distanceBetween(currentLatitude, currentLongitude,
				addresses[0].getLocationLat(), addresses[0].getLocationLong(), results);
		return results[0];
	}

	/** The same task whatever its state: lists look a stored task up by it (indexOf). */
	@Override
	public boolean equals(Object other) {
		// Only taskId is compared, so a stored copy and a freshly fetched copy with different
		// fields count as equal.
		return other instanceof Task && ((Task) other).taskId == taskId;
	}

	@Override
	public int hashCode() {
		// Hashes the same taskId that equals compares, keeping HashSet and HashMap lookups
		// consistent with equals.
		return Long.hashCode(taskId);
	}

	/** Nearest first, from the point given to setCurrentLocation. */
	public static Comparator<Task> getDistanceComparator() {
		// Distances are recomputed on every comparison. For example, a task 500 m away sorts
		// before one 2000 m away, and both sort before a task without coordinates.
		return (task, another) -> Double.compare(task.getDistance(), another.getDistance());
	}

	/** Lowest importance value first. */
	public static Comparator<Task> getImportanceComparator() {
		// Integer.compare avoids the overflow that subtraction could cause; for example,
		// importance 1 sorts before 3.
		return (task, another) -> Integer.compare(task.importance, another.importance);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the whole task as one JSON string, without the static fields, and CREATOR reads
		// that string back.
		dest.writeString(TaskGson.GSON.toJson(this));
	}
}
