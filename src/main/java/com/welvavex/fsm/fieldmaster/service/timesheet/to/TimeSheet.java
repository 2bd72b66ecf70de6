/*
 * Holds one timesheet event in memory: the helper maps it to and from a database row, and it is
 * passed between components as a Parcelable. Dates may be null; in a parcel they are written as a
 * long, with Long.MIN_VALUE standing for null. The two attribute maps start empty and their
 * setters replace null with an empty map, so they are never null. priority is parcelled and drives
 * getPriorityComparator, but it has no database column, so events read from the provider have a
 * priority of 0.
 */
package com.welvavex.fsm.fieldmaster.service.timesheet.to;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One timesheet event. eventId is the local row id (0 until stored); eventUUID is the server's id
 * (null until the event was posted). Attribute maps hold values keyed by attribute code, such as
 * 3001 for notes.
 */
public class TimeSheet implements Parcelable {

    private long eventId;
    private String eventUUID;
    private int eventDefinitionId;
    private String eventName;
    private long personId;
    private long sensorId;
    private int tenantId;
    private Date eventOccuredStartDt;
    private Date eventOccuredEndDt;
    private Date eventObservedStartDt;
    private Date eventObservedEndDt;
    /**
     * Coordinates default to 0.0 when never set, and toValues stores them that way.
     */
    private double startLatitude;
    private double startLongitude;
    private double endLatitude;
    private double endLongitude;
    private String startAddress;
    private String endAddress;
    /**
     * Initialised here so that getters, getStartAttribute and the parcel constructor's readMap all
     * have a map to work on.
     */
    private HashMap<Integer, String> startAttributes = new HashMap<Integer, String>();
    private HashMap<Integer, String> endAttributes = new HashMap<Integer, String>();
    private int deleteStatus;
    private int syncStatus;
    private int priority;

    public TimeSheet() {
    }

    public long getEventId() { return eventId; }
    public void setEventId(long eventId) { this.eventId = eventId; }
    public String getEventUUID() { return eventUUID; }
    public void setEventUUID(String eventUUID) { this.eventUUID = eventUUID; }
    public int getEventDefinitionId() { return eventDefinitionId; }
    public void setEventDefinitionId(int eventDefinitionId) { this.eventDefinitionId = eventDefinitionId; }
    public String getEventName() { return eventName; }
    public void setEventName(String eventName) { this.eventName = eventName; }
    public long getPersonId() { return personId; }
    public void setPersonId(long personId) { this.personId = personId; }
    public long getSensorId() { return sensorId; }
    public void setSensorId(long sensorId) { this.sensorId = sensorId; }
    public int getTenantId() { return tenantId; }
    public void setTenantId(int tenantId) { this.tenantId = tenantId; }
    public Date getEventOccuredStartDt() { return eventOccuredStartDt; }
    public void setEventOccuredStartDt(Date d) { this.eventOccuredStartDt = d; }
    public Date getEventOccuredEndDt() { return eventOccuredEndDt; }
    public void setEventOccuredEndDt(Date d) { this.eventOccuredEndDt = d; }
    public Date getEventObservedStartDt() { return eventObservedStartDt; }
    public void setEventObservedStartDt(Date d) { this.eventObservedStartDt = d; }
    public Date getEventObservedEndDt() { return eventObservedEndDt; }
    public void setEventObservedEndDt(Date d) { this.eventObservedEndDt = d; }
    public double getStartLatitude() { return startLatitude; }
    public void setStartLatitude(double startLatitude) { this.startLatitude = startLatitude; }
    public double getStartLongitude() { return startLongitude; }
    public void setStartLongitude(double startLongitude) { this.startLongitude = startLongitude; }
    public double getEndLatitude() { return endLatitude; }
    public void setEndLatitude(double endLatitude) { this.endLatitude = endLatitude; }
    public double getEndLongitude() { return endLongitude; }
    public void setEndLongitude(double endLongitude) { this.endLongitude = endLongitude; }
    public String getStartAddress() { return startAddress; }
    public void setStartAddress(String startAddress) { this.startAddress = startAddress; }
    public String getEndAddress() { return endAddress; }
    public void setEndAddress(String endAddress) { this.endAddress = endAddress; }
    public int getDeleteStatus() { return deleteStatus; }
    public void setDeleteStatus(int deleteStatus) { this.deleteStatus = deleteStatus; }
    public int getSyncStatus() { return syncStatus; }
    public void setSyncStatus(int syncStatus) { this.syncStatus = syncStatus; }
    public void setPriority(int priority) { this.priority = priority; }

    /**
     * Returns the live map, so a caller's put changes this event directly.
     */
    public HashMap<Integer, String> getStartAttributes() { return startAttributes; }

    /** Keeps the given map itself when it is a HashMap; a null map clears the attributes. */
    public void setStartAttributes(Map<Integer, String> attributes) {
        this.startAttributes = toHashMap(attributes);
    }

    public HashMap<Integer, String> getEndAttributes() { return endAttributes; }

    public void setEndAttributes(Map<Integer, String> attributes) {
        this.endAttributes = toHashMap(attributes);
    }

    /**
     * The int key is boxed to Integer; a missing code gives null.
     */
    public String getStartAttribute(int key) {
        return startAttributes.get(key);
    }

    public String getEndAttribute(int key) {
        return endAttributes.get(key);
    }

    private static HashMap<Integer, String> toHashMap(Map<Integer, String> attributes) {
        if (attributes == null) {
            return new HashMap<Integer, String>();
        }
        // A HashMap argument is kept and shared, so the caller's later changes show here. Any
        // other Map, such as a TreeMap, is copied into a new HashMap. The cast is unchecked.
        return attributes instanceof HashMap ? (HashMap<Integer, String>) attributes
                : new HashMap<Integer, String>(attributes);
    }

    /** Orders rows by ascending priority, the position of their definition in the menu order. */
    public static Comparator<TimeSheet> getPriorityComparator() {
        return new Comparator<TimeSheet>() {
            @Override
            public int compare(TimeSheet a, TimeSheet b) {
                // Integer.compare is used instead of subtraction, so extreme values such as
                // Integer.MIN_VALUE and 1 cannot overflow into the wrong sign.
                return Integer.compare(a.priority, b.priority);
            }
        };
    }

    @Override
    public String toString() {
        return "TimeSheet [eventId=" + eventId + ", eventUUID=" + eventUUID + ", eventDefinitionId="
                + eventDefinitionId + ", eventName=" + eventName + ", start=" + eventOccuredStartDt
                + ", end=" + eventOccuredEndDt + ", startAttributes=" + startAttributes
                + ", endAttributes=" + endAttributes + ", deleteStatus=" + deleteStatus
                + ", syncStatus=" + syncStatus + "]";
    }

    /**
     * The reading order must match writeToParcel exactly. Field initialisers run before this body,
     * so the attribute maps already exist when readMap fills them.
     */
    protected TimeSheet(Parcel in) {
        eventId = in.readLong();
        eventUUID = in.readString();
        eventDefinitionId = in.readInt();
        eventName = in.readString();
        personId = in.readLong();
        sensorId = in.readLong();
        tenantId = in.readInt();
        eventOccuredStartDt = readDate(in);
        eventOccuredEndDt = readDate(in);
        eventObservedStartDt = readDate(in);
        eventObservedEndDt = readDate(in);
        startLatitude = in.readDouble();
        startLongitude = in.readDouble();
        endLatitude = in.readDouble();
        endLongitude = in.readDouble();
        startAddress = in.readString();
        endAddress = in.readString();
        // readMap adds entries into the existing map. The class loader given is the one used for
        // unparcelling the Integer keys and String values.
        in.readMap(startAttributes, Integer.class.getClassLoader());
        in.readMap(endAttributes, Integer.class.getClassLoader());
        deleteStatus = in.readInt();
        syncStatus = in.readInt();
        priority = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(eventId);
        dest.writeString(eventUUID);
        dest.writeInt(eventDefinitionId);
        dest.writeString(eventName);
        dest.writeLong(personId);
        dest.writeLong(sensorId);
        dest.writeInt(tenantId);
        writeDate(dest, eventOccuredStartDt);
        writeDate(dest, eventOccuredEndDt);
        writeDate(dest, eventObservedStartDt);
        writeDate(dest, eventObservedEndDt);
        dest.writeDouble(startLatitude);
        dest.writeDouble(startLongitude);
        dest.writeDouble(endLatitude);
        dest.writeDouble(endLongitude);
        dest.writeString(startAddress);
        dest.writeString(endAddress);
        dest.writeMap(startAttributes);
        dest.writeMap(endAttributes);
        dest.writeInt(deleteStatus);
        dest.writeInt(syncStatus);
        dest.writeInt(priority);
    }

    private static void writeDate(Parcel dest, Date date) {
        // Long.MIN_VALUE stands for a missing date. A Date with exactly that time would therefore
        // read back as null.
        dest.writeLong(date != null ? date.getTime() : Long.MIN_VALUE);
    }

    private static Date readDate(Parcel in) {
        long time = in.readLong();
        // This is the reverse of writeDate: the sentinel gives null, and any other value gives a
        // Date with that epoch millisecond.
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by its exact name to rebuild a TimeSheet from a parcel. newArray
     * supports typed arrays.
     */
    public static final Creator<TimeSheet> CREATOR = new Creator<TimeSheet>() {
        @Override
        public TimeSheet createFromParcel(Parcel in) {
            return new TimeSheet(in);
        }

        @Override
        public TimeSheet[] newArray(int size) {
            return new TimeSheet[size];
        }
    };
}
