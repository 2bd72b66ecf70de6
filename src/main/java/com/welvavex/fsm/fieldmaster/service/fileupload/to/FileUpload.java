/*
 * Carries one stored file's details between the database, the upload code and Android components
 * as a plain bean, read and written through its accessors and moved between components as a
 * Parcel. writeToParcel and the Parcel constructor pair up field by field, and CREATOR lets
 * Android rebuild instances, including arrays of them, from a Parcel.
 */
package com.welvavex.fsm.fieldmaster.service.fileupload.to;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file kept for a task or client: photos ("Image") and attachments ("attachment") waiting for
 * upload, downloaded ones ("history", "site"), master forms ("FORM") and parts catalogues
 * ("PARTS_CATALOG"). syncStatus 0 means waiting for upload, 1 sent (or not to be sent). _id is
 * the row id of the stored file, 0 until stored.
 */
public class FileUpload implements Parcelable {

    private long _id;
    private String fileName;
    private String label;
    private String fileLocation;
    private String extension;
    private String referenceId;
    private String referenceString;
    private String fileURL;
    private String error;
    private String type;
    private int syncStatus;
    private int retryCount;
    /**
     * Not included in toString; in a Parcel it travels as the int 1 or 0.
     */
    private boolean selected;

    public FileUpload() {
    }

    public long get_id() { return _id; }
    public void set_id(long _id) { this._id = _id; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getFileLocation() { return fileLocation; }
    public void setFileLocation(String fileLocation) { this.fileLocation = fileLocation; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    /** The task (or client) id as text. */
    public String getReferenceId() { return referenceId; }
    /**
     * Stores the id as decimal text, so 42 becomes "42"; getReferenceId hands back that text, and
     * the field stays null until this is called.
     */
    public void setReferenceId(long referenceId) { this.referenceId = String.valueOf(referenceId); }
    public String getReferenceString() { return referenceString; }
    public void setReferenceString(String referenceString) { this.referenceString = referenceString; }
    public String getFileURL() { return fileURL; }
    public void setFileURL(String fileURL) { this.fileURL = fileURL; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getSyncStatus() { return syncStatus; }
    public void setSyncStatus(int syncStatus) { this.syncStatus = syncStatus; }
    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    @Override
    public String toString() {
        // Lists only some fields: extension, referenceString, fileURL and selected are left out of
        // the text.
        return "FileUpload [_id=" + _id + ", fileName=" + fileName + ", label=" + label + ", fileLocation="
                + fileLocation + ", referenceId=" + referenceId + ", type=" + type + ", syncStatus="
                + syncStatus + ", retryCount=" + retryCount + ", error=" + error + "]";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: _id, nine strings, two ints,
     * then the selected flag; reordering one side without the other shifts every later value.
     */
    protected FileUpload(Parcel in) {
        _id = in.readLong();
        fileName = in.readString();
        label = in.readString();
        fileLocation = in.readString();
        extension = in.readString();
        referenceId = in.readString();
        referenceString = in.readString();
        fileURL = in.readString();
        error = in.readString();
        type = in.readString();
        syncStatus = in.readInt();
        retryCount = in.readInt();
        // Any value other than 1 reads as false, matching the 1 or 0 written for selected.
        selected = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(fileName);
        dest.writeString(label);
        dest.writeString(fileLocation);
        dest.writeString(extension);
        dest.writeString(referenceId);
        dest.writeString(referenceString);
        dest.writeString(fileURL);
        dest.writeString(error);
        dest.writeString(type);
        dest.writeInt(syncStatus);
        dest.writeInt(retryCount);
        // The flag is written as an int, 1 for true and 0 for false, which the Parcel constructor
        // reads back.
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so the content bitmask is 0.
        return 0;
    }

    /**
     * Android finds this static field by name when unparcelling; createFromParcel defers to the
     * Parcel constructor and newArray sizes typed arrays for parcelled lists.
     */
    public static final Creator<FileUpload> CREATOR = new Creator<FileUpload>() {
        @Override
        public FileUpload createFromParcel(Parcel in) {
            return new FileUpload(in);
        }

        @Override
        public FileUpload[] newArray(int size) {
            return new FileUpload[size];
        }
    };
}
