package com.welvavex.fsm.fieldmaster.service.timesheet;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.AddressForTask;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.util.Date;
import java.util.List;

/**
 * Client side of TimesheetBGService. The async methods pack their arguments into a Bundle and run
 * the matching task; results come back on the caller's action. The local methods read and write
 * the timesheet store at once.
 */
public class DelegateTimeSheetAPI extends ServiceHelperBase {

    /** Task ids and bundle keys shared with TimesheetBGService. */
    public static class BackgroundMethods {
        public static final int SYNC_TIMESHEET_DEFINITION = 1;
        public static final int GET_LOCATION_UPDATE = 2;
        public static final int LOCATION_UPDATE = 3;
        public static final int SEARCH_ADDRESS = 4;
        public static final int GET_GEO_ADDRESS = 125;
        public static final int POST_TIMESHEET_EVENTS = 126;
        public static final String TENANT_ID = "TENANT_ID";
        public static final String PERSON_ID = "PERSON_ID";
        public static final String LATITUDE_PARAM = "LATITUDE_PARAM";
        public static final String LONGITUDE_PARAM = "LONGITUDE_PARAM";
        public static final String CREATETASK_PARAM = "CREATETASK_PARAM";
        public static final String TIME_SHEET = "TIME_SHEET";
        public static final String GEO_ADDRESS_PARAM = "GEO_ADDRESS_PARAM";
        public static final String ADDRESS_SERACH_PARAM = "ADDRESS_SERACH_PARAM";
    }

    private final TimeSheetContentProviderHelper localTimeSheetAPI = new TimeSheetContentProviderHelper();

    public DelegateTimeSheetAPI(String pintentosType) {
        super(ApplicationContextProvider.getContext(), TimesheetBGService.class.getName(), pintentosType);
    }

    /** A new instance each call; results are broadcast on pintentosType. */
    public static DelegateTimeSheetAPI getInstance(String pintentosType) {
        return new DelegateTimeSheetAPI(pintentosType);
    }

    /** For the local methods and fire-and-forget tasks: nothing is broadcast. */
    public static DelegateTimeSheetAPI getInstance() {
        return new DelegateTimeSheetAPI(null);
    }

    /** Fetches the definitions and the recent events of the person into the local store. */
    public void syncTimeSheetDefinition(int tenantId, long personId) {
        Bundle arguments = new Bundle();
        arguments.putInt(BackgroundMethods.TENANT_ID, tenantId);
        arguments.putLong(BackgroundMethods.PERSON_ID, personId);
        RunMethod(BackgroundMethods.SYNC_TIMESHEET_DEFINITION, arguments);
    }

    /** The address at the position comes back as LOCATION_UPDATE_RETURNPARAM. */
    public void getLocationUpdate(double latitude, double longitude, boolean createTask) {
        Bundle arguments = new Bundle();
        arguments.putDouble(BackgroundMethods.LATITUDE_PARAM, latitude);
        arguments.putDouble(BackgroundMethods.LONGITUDE_PARAM, longitude);
        arguments.putBoolean(BackgroundMethods.CREATETASK_PARAM, createTask);
        RunMethod(BackgroundMethods.GET_LOCATION_UPDATE, arguments);
    }

    /** The geocode reply comes back as GEO_ADDRESS_RESULT_PARAM. */
    public void getGeoAddress(AddressForTask addressForTask) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BackgroundMethods.GEO_ADDRESS_PARAM, addressForTask);
        RunMethod(BackgroundMethods.GET_GEO_ADDRESS, arguments);
    }

    /** The matching addresses come back as ADDRESS_SERACH_RESULT_PARAM, one per line. */
    public void searchAddress(String searchText) {
        Bundle arguments = new Bundle();
        arguments.putString(BackgroundMethods.ADDRESS_SERACH_PARAM, searchText);
        RunMethod(BackgroundMethods.SEARCH_ADDRESS, arguments);
    }

    /** Posts every unsynced event in the background. */
    public void postTimesheetEvents() {
        RunMethod(BackgroundMethods.POST_TIMESHEET_EVENTS, new Bundle());
    }

    /**
     * Stores the event (a new one gets its event id) as unsynced, then looks up its start address
     * and posts the unsynced events in the background. The screens give no position: an event
     * keeps the one stored with it, and a new one starts where the device is now.
     */
    public void updateTimeSheetDetail(TimeSheet timeSheet) {
        if (timeSheet.getStartLatitude() == 0 && timeSheet.getStartLongitude() == 0) {
            List<TimeSheet> stored = localTimeSheetAPI.getTimeSheetDetailByEventId(timeSheet.getEventId());
            TimeSheet from = stored.isEmpty() ? null : stored.get(0);
            timeSheet.setStartLatitude(from != null ? from.getStartLatitude() : GPSTracker.getInstance().getLatitude());
            timeSheet.setStartLongitude(from != null ? from.getStartLongitude() : GPSTracker.getInstance().getLongitude());
        }
        timeSheet.setSyncStatus(0);
        localTimeSheetAPI.updateTimeSheetDetail(timeSheet);
        Bundle arguments = new Bundle();
        arguments.putParcelable(BackgroundMethods.TIME_SHEET, timeSheet);
        RunMethod(BackgroundMethods.LOCATION_UPDATE, arguments);
    }

    /**
     * An event the server never saw is removed at once; otherwise it is marked deleted and the
     * deletion is posted.
     */
    public void deleteTimeSheetDetail(TimeSheet timeSheet) {
        if (timeSheet.getEventUUID() == null) {
            localTimeSheetAPI.delete(timeSheet);
            return;
        }
        timeSheet.setDeleteStatus(1);
        timeSheet.setSyncStatus(0);
        localTimeSheetAPI.updateTimeSheetDetail(timeSheet);
        postTimesheetEvents();
    }

    public void deleteAllTimeSheetDetails() {
        localTimeSheetAPI.deleteAll();
    }

    /** Events of the definitions (all when null) that started from "from" up to "to" (open when null). */
    public List<TimeSheet> getTimeSheetDetailsByDate(int[] eventDefinitionIds, Date from, Date to, long personId) {
        return localTimeSheetAPI.getTimeSheetDetails(eventDefinitionIds, from, to, null);
    }

    /** As getTimeSheetDetailsByDate, only events that have ended. */
    public List<TimeSheet> getTimeSheetDetailsByDateCompleteEvents(int[] eventDefinitionIds, Date from, Date to, long personId) {
        return localTimeSheetAPI.getTimeSheetDetails(eventDefinitionIds, from, to, "occuredend IS NOT NULL");
    }

    public List<TimeSheet> getTimeSheetDetailsByEventDefinition(int[] eventDefinitionIds) {
        return localTimeSheetAPI.getTimeSheetDetails(eventDefinitionIds, null, null, null);
    }

    /** Events of the definitions that are still open, that is without an end. */
    public List<TimeSheet> getCurrentTimeSheetDetailsByEventDefinition(int[] eventDefinitionIds) {
        return localTimeSheetAPI.getTimeSheetDetails(eventDefinitionIds, null, null, "occuredend IS NULL");
    }

    public List<TimeSheet> getTimeSheetDetailByEventId(long eventId) {
        return localTimeSheetAPI.getTimeSheetDetailByEventId(eventId);
    }

    public List<TimeSheet> getAllTimeSheetDetails() {
        return localTimeSheetAPI.getAllTimeSheetDetails();
    }

    public List<TimeSheet> getUnSyncedDataAsList() {
        return localTimeSheetAPI.getUnSyncedDataAsList(null);
    }

    /** Event ids of the unsynced events; selection, if given, narrows them. */
    public long[] getUnSyncedDataAsIds(String selection) {
        List<TimeSheet> list = localTimeSheetAPI.getUnSyncedDataAsList(selection);
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).getEventId();
        }
        return ids;
    }
}
