/*
 * Holds one timeline entry of a daily report and lets Android pass it between components as a
 * Parcelable. The no-argument constructor sets every date to a fixed year-1675 placeholder and
 * every string to empty text. The report export tests for those values to spot times that were
 * never set. writeToParcel and the Parcel constructor must handle the fields in the same order.
 * latlon is not written to the parcel, so a copy rebuilt from a parcel has a null latlon.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportEvent implements Parcelable {

    /**
     * CREATOR is the factory Android looks up to rebuild instances from a Parcel and to size
     * arrays of them.
     */
    public static final Creator<ReportEvent> CREATOR = new Creator<ReportEvent>() {
        @Override
        public ReportEvent createFromParcel(Parcel source) {
            return new ReportEvent(source);
        }

        @Override
        public ReportEvent[] newArray(int size) {
            return new ReportEvent[size];
        }
    };
    /**
     * Date fields start as the year-1675 placeholder rather than null when the no-argument
     * constructor is used.
     */
    Date startTime;
    Date endTime;
    /**
     * duration is stored as a Date whose clock time holds the hours and minutes set by
     * setDuration.
     */
    Date duration;
    String name;
    String address;
    String event;
    int eventDefinitionId;
    int color;
    String notes;
    String parts;
    String refuel;
    /**
     * For non-break entries, the report export subtracts endTimeForCalculation from startTime to
     * get the duration cell.
     */
    Date endTimeForCalculation;
    String latlon;
    String startTravelType;
    String startTravelTypeName;
    String startTravelOdometer;
    String travelAddress;
    String travelLatLon;
    private String distance;

    public int getEventDefinitionId() {
        return eventDefinitionId;
    }

    public void setEventDefinitionId(int eventDefinitionId) {
        this.eventDefinitionId = eventDefinitionId;
    }

    /**
     * Parses text in the layout Date.toString produces: weekday, month, day, time, zone, year. Any
     * other layout throws ParseException.
     */
    public static Date toDate(String str) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("E MMM dd HH:mm:ss zzz yyyy");
        Date date = null;
        date = df.parse(str);
        return date;
    }

    /**
     * ParseException can only come from the placeholder parses. Parsing "1675" with pattern yyyy
     * gives midnight on the first of January of that year in the default zone.
     */
    public ReportEvent() throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        this.startTime = df.parse("1675");
        this.endTime = df.parse("1675");
        this.duration = df.parse("1675");

        this.name = "";
        this.address = "";
        this.notes = "";
        this.parts = "";
        this.refuel = "";
        this.event = "";
        this.endTimeForCalculation = df.parse("1675");
        this.latlon = "";
        this.startTravelType = "";
        this.startTravelTypeName = "";
        this.startTravelOdometer = "";
        this.travelAddress = "";
        this.travelLatLon = "";
        this.distance = "";
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setParts(String parts) {
        this.parts = parts;
    }

    public void setRefuel(String refuel) {
        this.refuel = refuel;
    }

    public void setTaskName(String name) {
        this.name = name;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setLatlon(String latlon) {
        this.latlon = latlon;
    }

    /**
     * These setters accept null. writeToParcel calls getTime on every date, so all four dates must
     * be non-null before the object is parcelled.
     */
    public void setStartTime(Date startTime) throws ParseException {
        this.startTime = startTime;
    }

    public void setEndTimeForCalculation(Date endTimeForCalculation) throws ParseException {
        this.endTimeForCalculation = endTimeForCalculation;
    }

    public void setEndTime(Date endTime) throws ParseException {
        this.endTime = endTime;
    }

    public String getTravelLatLon() {
        return travelLatLon;
    }

    public void setTravelLatLon(String travelLatLon) {
        this.travelLatLon = travelLatLon;
    }

    public String getTravelAddress() {
        return travelAddress;
    }

    public void setTravelAddress(String travelAddress) {
        this.travelAddress = travelAddress;
    }

    /**
     * Needs both startTime and endTime set. It takes the gap, wraps hours at 24, adds one to the
     * minute count and parses the result as HH:mm, so a 90-minute gap becomes 1:31. A 59-minute
     * remainder gives 60, which lenient SimpleDateFormat parsing rolls into the next hour.
     */
    public void setDuration() throws ParseException {
        long diff = endTime.getTime() - startTime.getTime();
        long hour = (int) ((diff / (60 * 60 * 1000)) % 24);
        long min = (int) ((diff / (60 * 1000)) % 60) + 1;
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        duration = df.parse(hour + ":" + min);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    public Date getEndTimeForCalculation() {
        return this.endTimeForCalculation;
    }

    public Date getDuration() {
        return this.duration;
    }

    public String getAddress() {
        return this.address;
    }

    public String getLatlon() {
        return this.latlon;
    }

    public String getParts() {
        return this.parts;
    }

    public String getRefuel() {
        return this.refuel;
    }

    public String getTaskName() {
        return this.name;
    }

    public String getEvent() {
        return this.event;
    }

    public String getNotes() {
        return this.notes;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getStartTravelType() {
        return startTravelType;
    }

    public void setStartTravelType(String startTravelType) {
        this.startTravelType = startTravelType;
    }

    public String getStartTravelTypeName() {
        return startTravelTypeName;
    }

    public void setStartTravelTypeName(String startTravelTypeName) {
        this.startTravelTypeName = startTravelTypeName;
    }

    public String getStartTravelOdometer() {
        return startTravelOdometer;
    }

    public void setStartTravelOdometer(String startTravelOdometer) {
        this.startTravelOdometer = startTravelOdometer;
    }

    @Override
    public String toString() {
        return "ReportEvent{" + "startTime=" + startTime + ", endTime=" + endTime + ", endTimeForCalculation=" + endTimeForCalculation + ", duration=" + duration + ", name='" + name + '\'' + ", address='" + address + '\'' + ", event='" + event + '\'' + ", color=" + color + ", notes='" + notes + '\'' + ", parts='" + parts + '\'' + ", refuel='" + refuel + '\'' + ", latlon='" + latlon + '\'' + ", startTravelType='" + startTravelType + '\'' + ", startTravelTypeName='" + startTravelTypeName + '\'' + ", startTravelOdometer='" + startTravelOdometer + '\'' + ", travelAddress='" + travelAddress + '\'' + ", travelLatLon='" + travelLatLon + '\'' + ", distance='" + distance + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This sequence is the parcel format. The Parcel constructor reads longs, strings and ints
        // back in exactly this order, so a new field must go at the same position in both methods.
        parcel.writeLong(startTime.getTime());
        parcel.writeLong(endTime.getTime());
        parcel.writeLong(duration.getTime());
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeInt(color);
        parcel.writeString(notes);
        parcel.writeString(parts);
        parcel.writeString(refuel);
        parcel.writeString(event);
        parcel.writeLong(endTimeForCalculation.getTime());
        parcel.writeString(startTravelType);
        parcel.writeString(startTravelTypeName);
        parcel.writeString(startTravelOdometer);
        parcel.writeString(travelAddress);
        parcel.writeString(travelLatLon);
        parcel.writeString(distance);
        parcel.writeInt(eventDefinitionId);

    }

    /**
     * A stored millisecond value of 0 is read back as a null Date. The year-1675 placeholder is a
     * negative value, so it comes back as a Date.
     */
    public ReportEvent(Parcel in) {
        long time = in.readLong();
        if (time != 0)
            startTime = new Date(time);
        time = in.readLong();
        if (time != 0)
            endTime = new Date(time);
        time = in.readLong();
        if (time != 0)
            duration = new Date(time);
        // String reads follow writeToParcel's order exactly. Reading them in any other order would
        // put values into the wrong fields.
        name = in.readString();
        address = in.readString();
        color = in.readInt();
        notes = in.readString();
        parts = in.readString();
        refuel = in.readString();
        event = in.readString();
        time = in.readLong();
        if (time != 0)
            endTimeForCalculation = new Date(time);
        startTravelType = in.readString();
        startTravelTypeName = in.readString();
        startTravelOdometer = in.readString();
        travelAddress = in.readString();
        travelLatLon = in.readString();
        distance = in.readString();
        eventDefinitionId = in.readInt();
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
