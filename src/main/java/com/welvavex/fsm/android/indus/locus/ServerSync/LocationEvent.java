/*
 * Holds one location sample as a mutable bean mirroring a row of the location provider's table.
 * LocationDataProviderHelper fills it from a cursor and turns it back into column values,
 * LocationSyncAdapter updates its sync and retry status, and ServerLocationEventAPI reads it to
 * build the upload JSON. The index is fixed at construction and identifies the row for updates and
 * deletes.
 */
package com.welvavex.fsm.android.indus.locus.ServerSync;

public class LocationEvent {
    /**
     * Sent as the tId of the upload's objectId.
     */
    String sTrackerID;

    double dLatitude;
    double dLongitude;

    /**
     * deleteArchive compares it with the current epoch milliseconds, and the date-range query
     * matches against it.
     */
    long time;

    /**
     * Sent as both the observed and the occurred date of the upload.
     */
    String sGMTTimeText;
    String sLocalTimeText;
    /**
     * Has no column; set to the UTC time at which the row was read and sent as the sent date.
     */
    String sCurrentTimeText;

    int iSpeed;
    float fHeading;
    /**
     * Formatted to at most two decimals and sent as the mileage custom attribute.
     */
    float iTotalDistance;
    int iStopDuration;

    /**
     * Sent as the invokeCode attribute; the app start and app stop codes add extra attributes to
     * the upload.
     */
    int iInvokeCode;
    String sInvokeCodeString;
    /**
     * Expected to hold a JSON array of name/value pairs, each sent as its own custom attribute.
     */
    String sAuxString;
    String sSwitchString;

    /**
     * 0 while pending, 1 once the server reported success, -1 after retries ran out.
     */
    int iSyncStatus;
    /**
     * Counts failed resends; rows are only fetched for upload while it is below 4.
     */
    int iRetryStatus;

    /**
     * The row's _id; final, so a different row needs a new object.
     */
    private final int index;

    /**
     * Printed by ServerLocationEventAPI before each send.
     */
    @Override
    public String toString() {
        return "LocationEvent{" +
                "index=" + index +
                ", sTrackerID='" + sTrackerID + '\'' +
                ", dLatitude=" + dLatitude +
                ", dLongitude=" + dLongitude +
                ", time=" + time +
                ", sGMTTimeText='" + sGMTTimeText + '\'' +
                ", sLocalTimeText='" + sLocalTimeText + '\'' +
                ", sCurrentTimeText='" + sCurrentTimeText + '\'' +
                ", iSpeed=" + iSpeed +
                ", fHeading=" + fHeading +
                ", iTotalDistance=" + iTotalDistance +
                ", iStopDuration=" + iStopDuration +
                ", iInvokeCode=" + iInvokeCode +
                ", sInvokeCodeString='" + sInvokeCodeString + '\'' +
                ", sAuxString='" + sAuxString + '\'' +
                ", sSwitchString='" + sSwitchString + '\'' +
                ", iSyncStatus=" + iSyncStatus +
                ", iRetryStatus=" + iRetryStatus +
                '}';
    }

    /**
     * The index must be the provider row's _id for updateSync, updateRetry and delete to reach the
     * right row.
     */
    public LocationEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getTrackerID() {
        return sTrackerID;
    }

    public void setTrackerID(String sTrackerID) {
        this.sTrackerID = sTrackerID;
    }

    public double getLatitude() {
        return dLatitude;
    }

    public void setLatitude(double dLatitude) {
        this.dLatitude = dLatitude;
    }

    public double getLongitude() {
        return dLongitude;
    }

    public void setLongitude(double dLongitude) {
        this.dLongitude = dLongitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getGMTTimeText() {
        return sGMTTimeText;
    }

    public void setGMTTimeText(String sGMTTimeText) {
        this.sGMTTimeText = sGMTTimeText;
    }

    public String getLocalTimeText() {
        return sLocalTimeText;
    }

    public void setLocalTimeText(String sLocalTimeText) {
        this.sLocalTimeText = sLocalTimeText;
    }

    public String getCurrentTimeText() {
        return sCurrentTimeText;
    }

    public void setCurrentTimeText(String sCurrentTimeText) {
        this.sCurrentTimeText = sCurrentTimeText;
    }

    public int getSpeed() {
        return iSpeed;
    }

    public void setSpeed(int iSpeed) {
        this.iSpeed = iSpeed;
    }

    public float getHeading() {
        return fHeading;
    }

    public void setHeading(float fHeading) {
        this.fHeading = fHeading;
    }

    public float getTotalDistance() {
        return iTotalDistance;
    }

    public void setTotalDistance(float iTotalDistance) {
        this.iTotalDistance = iTotalDistance;
    }

    public int getStopDuration() {
        return iStopDuration;
    }

    public void setStopDuration(int iStopDuration) {
        this.iStopDuration = iStopDuration;
    }

    public int getInvokeCode() {
        return iInvokeCode;
    }

    public void setInvokeCode(int iInvokeCode) {
        this.iInvokeCode = iInvokeCode;
    }

    public String getInvokeCodeString() {
        return sInvokeCodeString;
    }

    public void setInvokeCodeString(String sInvokeCodeString) {
        this.sInvokeCodeString = sInvokeCodeString;
    }

    public String getAuxString() {
        return sAuxString;
    }

    public void setAuxString(String sAuxString) {
        this.sAuxString = sAuxString;
    }

    public String getSwitchString() {
        return sSwitchString;
    }

    public void setSwitchString(String sSwitchString) {
        this.sSwitchString = sSwitchString;
    }

    public int getSyncStatus() {
        return iSyncStatus;
    }

    public void setSyncStatus(int iSyncStatus) {
        this.iSyncStatus = iSyncStatus;
    }

    public int getRetryStatus() {
        return iRetryStatus;
    }

    public void setRetryStatus(int iRetryStatus) {
        this.iRetryStatus = iRetryStatus;
    }
}
