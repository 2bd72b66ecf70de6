package com.welvavex.fsm.fieldmaster.service.landmark;

import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelperBase;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;
import com.welvavex.fsm.fieldmaster.service.landmark.db.LandmarkType;
import com.welvavex.fsm.fieldmaster.service.landmark.to.LandmarkTypeResult;
import com.welvavex.supervisor.landmark.db.LandmarkDBTransactionMgr;

import java.util.ArrayList;

/**
 * Client side of LandmarkBGService. Created with a return action, the server calls run in the
 * background and their result is broadcast on that action (METHOD_EXTRA 1: landmark types, 2:
 * landmarks). The local database is read synchronously.
 */
public class DelegateLandmarkAPI extends ServiceHelperBase {

    static final int GET_LANDMARK_TYPES = 1;
    static final int GET_LANDMARK_LIST = 2;
    static final String LATITUDE = "LATITUDE";
    static final String LONGITUDE = "LONGITUDE";
    static final String DISTANCE = "DISTANCE";
    static final String UNITS = "UNITS";
    static final String LANDMARK_TYPE_LIST = "LANDMARK_TYPE_LIST";

    private final String pintentosType;

    public DelegateLandmarkAPI(String pintentosType) {
        super(ApplicationContextProvider.getContext(), LandmarkBGService.class.getName(), pintentosType);
        this.pintentosType = pintentosType;
    }

    public static DelegateLandmarkAPI getInstance(String pintentosType) {
        return new DelegateLandmarkAPI(pintentosType);
    }

    public static DelegateLandmarkAPI getInstance() {
        return new DelegateLandmarkAPI(null);
    }

    /**
     * Opens the local landmark database, creating it on first use.
     */
    public static void initializeLandmarkDb() {
        LandmarkDBTransactionMgr.getDBTransactionManagerInstance().getWritableDatabase();
    }

    /**
     * With a return action the types are fetched and stored in the background and null is
     * returned; without one they are fetched on the calling thread and returned.
     */
    public ArrayList<LandmarkTypeResult> getLandmarkTypes() {
        if (pintentosType == null) {
            return new ServerLandmarkAPI().getLandmarkTypes();
        }
        RunMethod(GET_LANDMARK_TYPES, new Bundle());
        return null;
    }

    public ArrayList<LandmarkType> getLandmarkTypeList() {
        return LandmarkDBTransactionMgr.getDBTransactionManagerInstance().getLandmarkTypes(LandmarkType::new);
    }

    /**
     * Fetches the landmarks of the given types within maxDistance of the location. The unit label
     * is mapped to the service's unit code: 1 for miles, 0 for kilometres.
     */
    public void getLandmarkList(double latitude, double longitude, int maxDistance,
                                ArrayList<LandmarkType> landmarkTypes, String distanceUnit) {
        Bundle arguments = new Bundle();
        arguments.putDouble(LATITUDE, latitude);
        arguments.putDouble(LONGITUDE, longitude);
        arguments.putInt(DISTANCE, maxDistance);
        arguments.putParcelableArrayList(LANDMARK_TYPE_LIST, landmarkTypes);
        arguments.putInt(UNITS, distanceUnit != null && distanceUnit.trim().toLowerCase().startsWith("mi") ? 1 : 0);
        RunMethod(GET_LANDMARK_LIST, arguments);
    }

    public ArrayList<Landmark> getLandmarksList() {
        return LandmarkDBTransactionMgr.getDBTransactionManagerInstance().getLandmarks(Landmark::new);
    }
}
