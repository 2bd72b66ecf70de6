/*
 * Holds one task-part row. The helper fills it from a cursor and turns it back into ContentValues,
 * and Parcelable lets it travel in Bundles and Intents. The Parcel constructor reads the fields in
 * the same order that writeToParcel writes them, so the two must change together.
 */
package com.welvavex.fsm.fieldmaster.service.parts.to;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A part logged on a task (a row of partscatalogtask_table). source is "parts" for the task's
 * planned parts from the server, "catalog" or "custom" for parts the technician added;
 * syncstatus 0 means not yet sent.
 */
public class PartsTaskCatalog implements Parcelable {

    /**
     * Set from the id the provider assigns on insert; it stays 0 on a new object until then.
     */
    private int _id;
    private String description;
    private String guid;
    /**
     * The quantities and cost are kept as text, just as they are read from and written to their
     * columns; nothing here parses them.
     */
    private String qtyUsed;
    private String qtyPlanned;
    private String measurementType;
    private String cost;
    private String temporary;
    private String unplanned;
    private String source;
    /**
     * The task id is a string and is bound directly as a selection argument when parts are deleted
     * by task, description and source.
     */
    private String taskid;
    private String error;
    /**
     * Apart from _id, this is the only int field, and both travel through the parcel with readInt
     * and writeInt.
     */
    private int syncstatus;

    public PartsTaskCatalog() {
    }

    public int get_id() { return _id; }
    public void set_id(int _id) { this._id = _id; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getQtyUsed() { return qtyUsed; }
    public void setQtyUsed(String qtyUsed) { this.qtyUsed = qtyUsed; }
    public String getQtyPlanned() { return qtyPlanned; }
    public void setQtyPlanned(String qtyPlanned) { this.qtyPlanned = qtyPlanned; }
    public String getMeasurementType() { return measurementType; }
    public void setMeasurementType(String measurementType) { this.measurementType = measurementType; }
    public String getCost() { return cost; }
    public void setCost(String cost) { this.cost = cost; }
    public String getTemporary() { return temporary; }
    public void setTemporary(String temporary) { this.temporary = temporary; }
    public String getUnplanned() { return unplanned; }
    public void setUnplanned(String unplanned) { this.unplanned = unplanned; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getTaskid() { return taskid; }
    public void setTaskid(String taskid) { this.taskid = taskid; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public int getSyncstatus() { return syncstatus; }
    public void setSyncstatus(int syncstatus) { this.syncstatus = syncstatus; }

    /**
     * Reads an int, then eleven strings, then an int, which is the sequence writeToParcel emits.
     * Reading out of that order would shift values into the wrong fields.
     */
    protected PartsTaskCatalog(Parcel in) {
        _id = in.readInt();
        description = in.readString();
        guid = in.readString();
        qtyUsed = in.readString();
        qtyPlanned = in.readString();
        measurementType = in.readString();
        cost = in.readString();
        temporary = in.readString();
        unplanned = in.readString();
        source = in.readString();
        taskid = in.readString();
        error = in.readString();
        syncstatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(description);
        dest.writeString(guid);
        dest.writeString(qtyUsed);
        dest.writeString(qtyPlanned);
        dest.writeString(measurementType);
        dest.writeString(cost);
        dest.writeString(temporary);
        dest.writeString(unplanned);
        dest.writeString(source);
        dest.writeString(taskid);
        dest.writeString(error);
        dest.writeInt(syncstatus);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Parcel uses CREATOR to rebuild instances, and newArray supplies typed arrays of this class.
     */
    public static final Creator<PartsTaskCatalog> CREATOR = new Creator<PartsTaskCatalog>() {
        @Override
        public PartsTaskCatalog createFromParcel(Parcel in) {
            return new PartsTaskCatalog(in);
        }

        @Override
        public PartsTaskCatalog[] newArray(int size) {
            return new PartsTaskCatalog[size];
        }
    };
}
