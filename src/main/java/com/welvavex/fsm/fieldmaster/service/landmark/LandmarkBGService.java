/*
 * Runs the landmark work that the client hands over by task id. One path fetches the landmark
 * types from the server and stores each in the local landmark database. The other fetches
 * landmarks around a location and replaces the stored set with them. RunTask picks the path, and
 * the arguments arrive in a Bundle filled with the client's keys. Both paths use the singleton
 * database manager, and the landmark path holds a lock on it while rewriting the table.
 */
package com.welvavex.fsm.fieldmaster.service.landmark;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;
import com.welvavex.fsm.fieldmaster.service.landmark.db.LandmarkType;
import com.welvavex.fsm.fieldmaster.service.landmark.to.LandmarkResult;
import com.welvavex.fsm.fieldmaster.service.landmark.to.LandmarkTypeResult;
import com.welvavex.supervisor.landmark.db.LandmarkDBTransactionMgr;

import java.util.ArrayList;

/**
 * Background provider of DelegateLandmarkAPI: fetches landmark types (task 1) and the landmarks
 * around a location (task 2) and stores them in the local landmark database. Task 1 returns the
 * failure message; task 2 lets the server API's AndroidRuntimeException reach the caller.
 */
public class LandmarkBGService implements IServiceProvider {

    @Override
    public String RunTask(int taskId, Bundle bundle) {
        switch (taskId) {
            case DelegateLandmarkAPI.GET_LANDMARK_TYPES:
                return loadLandmarkTypes();
            case DelegateLandmarkAPI.GET_LANDMARK_LIST:
                return getLandmarks(bundle);
        }
        // An unknown task id does nothing and reports no error.
        return null;
    }

    private String loadLandmarkTypes() {
        try {
            // The server call sits inside the try, so its failure, or a null list making the loop
            // throw, ends in the catch and its message is returned.
            ArrayList<LandmarkTypeResult> resultSet = new ServerLandmarkAPI().getLandmarkTypes();
            // Each type is tagged with the signed-in resource id
            String resourceId = Long.toString(new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                    PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()))
                    .getLong("resourceId", 0));
            LandmarkDBTransactionMgr dbTransactionManager = LandmarkDBTransactionMgr.getDBTransactionManagerInstance();
            for (LandmarkTypeResult landmarkTypeResult : resultSet) {
                LandmarkType landmarkType = new LandmarkType();
                landmarkType.setTypeId(landmarkTypeResult.getTypeId());
                landmarkType.setTypeName(landmarkTypeResult.getName());
                landmarkType.setResourceId(resourceId);
                dbTransactionManager.insertLandmarkType(landmarkType);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            // The exception's message becomes the task result instead of propagating.
            return exp.getMessage();
        }
        // null marks success.
        return null;
    }

    /**
     * Replaces the stored landmarks with those found around the given location.
     */
    private String getLandmarks(Bundle bundle) {
        // The types come back as the parcelled LandmarkType list the client put in.
        ArrayList<LandmarkType> landmarkTypeList = bundle.getParcelableArrayList(DelegateLandmarkAPI.LANDMARK_TYPE_LIST);
        // The server is asked before the lock is taken and before anything is deleted, so a failed
        // call leaves the stored landmarks as they were and a slow call does not block another
        // replacement.
        ArrayList<LandmarkResult> result = new ServerLandmarkAPI().getLandmarkList(
                bundle.getDouble(DelegateLandmarkAPI.LATITUDE), bundle.getDouble(DelegateLandmarkAPI.LONGITUDE),
                bundle.getInt(DelegateLandmarkAPI.DISTANCE), landmarkTypeList, bundle.getInt(DelegateLandmarkAPI.UNITS));

        LandmarkDBTransactionMgr dbTransactionManager = LandmarkDBTransactionMgr.getDBTransactionManagerInstance();
        // One replacement at a time: two searches answered together would otherwise both delete
        // first and then both insert, leaving each landmark twice.
        synchronized (dbTransactionManager) {
            // Deleting first means the table ends up holding only this search's results; with a
            // null result it is left empty.
            dbTransactionManager.deletLandmarks();
            if (result != null) {
                for (LandmarkResult landmarkResult : result) {
                    // Each server result is copied field by field into a new database row object,
                    // shape and size included, and inserted on its own.
                    Landmark landmark = new Landmark();
                    landmark.setLandmarkId(landmarkResult.getLandmarkId());
                    landmark.setTypeId(landmarkResult.getLandmarkTypeId());
                    landmark.setName(landmarkResult.getName());
                    landmark.setLocalizedAddressStr(landmarkResult.getLocalizedAddressStr());
                    landmark.setBeginTime(landmarkResult.getBeginTime());
                    landmark.setEndTime(landmarkResult.getEndTime());
                    landmark.setOrgName(landmarkResult.getOrgName());
                    landmark.setLatitude(landmarkResult.getLatitude());
                    landmark.setLongitude(landmarkResult.getLongitude());
                    landmark.setRadius(landmarkResult.getRadius());
                    landmark.setWidth(landmarkResult.getWidth());
                    landmark.setHeight(landmarkResult.getHeight());
                    landmark.setShape_type(landmarkResult.getShape_type());
                    dbTransactionManager.insertLandmark(landmark);
                }
            }
        }
        return null;
    }
}
