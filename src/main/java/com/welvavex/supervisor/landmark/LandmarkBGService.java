/*
 * Runs numbered landmark tasks whose inputs come in a Bundle, calls the server, and writes the
 * results into the local landmark database. RunTask picks a handler by task id. Each handler reads
 * its Bundle keys, calls the ServerLandmarkAPI held in a lazily created field, and stores what
 * comes back through the shared LandmarkDBTransactionMgr instance. Nearby-landmark results get a
 * straight-line distance in kilometres and then replace every stored landmark, while name-search
 * results are added without clearing. Each handler returns null on success; only landmark-type
 * loading turns a failure into a returned message instead of a thrown exception.
 */
package com.welvavex.supervisor.landmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.IServiceProvider;
import com.welvavex.supervisor.landmark.db.Landmark;
import com.welvavex.supervisor.landmark.db.LandmarkDBTransactionMgr;
import com.welvavex.supervisor.landmark.db.LandmarkType;
import com.welvavex.supervisor.landmark.to.LandmarkResult;
import com.welvavex.supervisor.landmark.to.LandmarkTypeResult;
import com.welvavex.supervisor.landmarkservice.R;

import java.util.ArrayList;

public class LandmarkBGService implements IServiceProvider {

    /**
     * Filled on first use by getServerAPI, so every task run on this service instance shares one
     * API object.
     */
    ServerLandmarkAPI serverLandmarkAPI = null;

    @Override
    public String RunTask(int taskId, Bundle bundle) {
        System.out.println("RunTask insider LandmarkBGService" + taskId);
        switch (taskId) {
            case 1:
                // get Landmark types
                return loadLandmarkTypes(bundle);
            case 2:
                // get Landmarks around a location
                return getLandmarks(bundle);
            case 3:
                // Add Landmark
                return addLandmark(bundle);
            case 4:
                // Landmark Details
                return getLandmarkDetails(bundle);
        }
        // Any id other than 1 to 4 reaches here, so an unknown task returns the same null as a
        // successful one.
        return null;
    }
    /**
     * Searches the server by name and inserts each match without deleting existing rows, unlike
     * getLandmarks. A null list means the response had no poiGeofences key, and nothing is
     * written. Exceptions from the server call are not caught here and leave RunTask.
     */
    private String getLandmarkDetails(Bundle bundle) {
        String searchText = bundle.getString("LANDMARK_NAME");
        ArrayList<Landmark> landmarkList = getServerAPI().getLandmarkDetails(searchText);
        if (landmarkList == null) {
            // No landmarks found for this search text
            return null;
        }
        LandmarkDBTransactionMgr dbTransactionManger = LandmarkDBTransactionMgr.getDBTransactionManagerInstance();
        for (Landmark landmark: landmarkList){
            dbTransactionManger.insertLandmark(landmark);
        }
        return null;
    }

    private String addLandmark(Bundle bundle) {
        // Get Input Details from Caller activity
        String landmarkParams = bundle.getString("LANDMARK_PARAMS");

        ServerLandmarkAPI serverLandmarkAPI = getServerAPI();
        // The new landmark id that addLandmark returns is dropped, so the caller only learns of a
        // failure through a thrown AndroidRuntimeException.
        serverLandmarkAPI.addLandmark(landmarkParams);

        return null;
    }

    /**
     * Missing Bundle keys read as 0 for the coordinates and radius and as null for the type list;
     * a null list sends no typeIds filter to the server.
     */
    private String getLandmarks(Bundle bundle) {
        // Get Input Details from Caller activity
        double latitude = bundle.getDouble("LATITUDE");
        double longitude = bundle.getDouble("LONGITUDE");
        int radius = bundle.getInt("DISTANCE");
        ArrayList<LandmarkType> landmarkTypeList = bundle.getParcelableArrayList("LANDMARK_TYPE_LIST");

        ServerLandmarkAPI serverLandmarkAPI = getServerAPI();
        ArrayList<LandmarkResult> result = serverLandmarkAPI.getLandmarkList(latitude, longitude, radius, landmarkTypeList);
        // The result is never null here, because getLandmarkList either returns a list or throws.
        // Distances are filled in before the DB write so that each stored row carries one.
        System.out.println("In LandmarkBGService landmarkList: " + result.toString());

        // Calculate straight-line distance (km) from the reference location
        ArrayList<LandmarkResult> landmarkList = calculateRoadDistance(result, latitude, longitude);

        // Add all Landmarks to DB
        pushLandmarksToDB(landmarkList);

        return null;
    }

    /**
     * Changes each element of result in place and returns the same list. One destination Location
     * is reused, and its coordinates are overwritten before each distanceTo call. distanceTo gives
     * metres, so dividing by 1000 gives kilometres; a landmark 2,500 m away is stored as 2.5.
     */
    private ArrayList<LandmarkResult> calculateRoadDistance(ArrayList<LandmarkResult> result, double latitude, double longitude) {
        System.out.println("In LandmarkBGService reference loc: lat: " + latitude + "lon: " + longitude);
        Location referenceLoc = new Location("source");
        referenceLoc.setLatitude(latitude);
        referenceLoc.setLongitude(longitude);

        Location landmarkLocation = new Location("destination");

        for (LandmarkResult landmarkResult : result) {
            landmarkLocation.setLatitude(landmarkResult.getLatitude());
            landmarkLocation.setLongitude(landmarkResult.getLongitude());
            double landmarkDistance = referenceLoc.distanceTo(landmarkLocation)/1000.0;

            landmarkResult.setCalculatedDistance(landmarkDistance);
        }

        System.out.println("In LandmarkBGService updated landmarkList: " + result.toString());

        return result;
    }

    /**
     * 1.Get Landmark Types and Call Server
     * 2.Parse Landmark Types and Store it in DB
     */
    public String loadLandmarkTypes(Bundle bundle) {
        // Stays null on success. On any exception it becomes the exception message, which is
        // ERR_SYSTEM_RETRY for failures wrapped by ServerLandmarkAPI.
        String response = null;
        try {
            System.out.println("loadLandmarkTypes-start");

            // call server to retrieve Landmark Types
            ServerLandmarkAPI serveLandmarkAPI = getServerAPI();
            ArrayList<LandmarkTypeResult> resultSet = serveLandmarkAPI.getLandmarkTypes();

            // Push Landmark Types to SQLite
            pushLandmarksTypesToDB(resultSet);
            System.out.println("loadLandmarkTypes-end");
        } catch (Exception exp) {
            exp.printStackTrace();
            response = exp.getMessage();
        }
        return response;
    }

    /**
     * 1. Get Instance of DB Class
     * 2. Insert each Landmark of the list into DB
     */
    private void pushLandmarksToDB(ArrayList<LandmarkResult> result) {
        // Old rows are deleted first so the table holds only the latest location search; an empty
        // result therefore leaves the table empty.
        LandmarkDBTransactionMgr dbTransactionManager = LandmarkDBTransactionMgr.getDBTransactionManagerInstance();

        // Before pushing new Landmarks, delete old ones
        dbTransactionManager.deletLandmarks();

        // Copies field by field from the server result type to the DB entity, so a property added
        // to either class needs a line here.
        for (LandmarkResult landmarkResult : result) {
            Landmark landmark = new Landmark();
            landmark.setLandmarkId(landmarkResult.getLandmarkId());
            landmark.setBeginTime(landmarkResult.getBeginTime());
            landmark.setLatitude(landmarkResult.getLatitude());
            landmark.setLongitude(landmarkResult.getLongitude());
            landmark.setEndTime(landmarkResult.getEndTime());
            landmark.setTypeId(landmarkResult.getLandmarkTypeId());
            landmark.setLocalizedAddressStr(landmarkResult.getLocalizedAddressStr());
            landmark.setName(landmarkResult.getName());
            landmark.setOrgName(landmarkResult.getOrgName());
            landmark.setRadius(landmarkResult.getRadius());
            landmark.setShape_type(landmarkResult.getShape_type());
            landmark.setWidth(landmarkResult.getWidth());
            landmark.setHeight(landmarkResult.getHeight());
            landmark.setCalculatedDistance(landmarkResult.getCalculatedDistance());
            // TODO -Check Calculated Distance is required or Not.

            dbTransactionManager.insertLandmark(landmark);
        }
    }

    /**
     * 1.Get Instance of DB Class
     * 2.Call insertLandmarkType on DB for Landamrk Type List
     */
    private void pushLandmarksTypesToDB(ArrayList<LandmarkTypeResult> result) {
        // The preferences file is named after the app_name string resource. A missing
        // user_resource_id reads as 0 and is stored as the text "0", and every type inserted in
        // this call gets the same value.
        SharedPreferences prefsName = ApplicationContextProvider.getContext().getSharedPreferences(ApplicationContextProvider.getContext().getString(R.string.app_name), Context.MODE_PRIVATE);
        String resourceId = Long.toString(prefsName.getLong("user_resource_id", 0));
        LandmarkDBTransactionMgr dbTransactionManager = LandmarkDBTransactionMgr.getDBTransactionManagerInstance();
        for (LandmarkTypeResult landmarkTypeResult : result) {
            LandmarkType landmarkType = new LandmarkType();
            landmarkType.setTypeId(landmarkTypeResult.getTypeId());
            landmarkType.setTypeName(landmarkTypeResult.getName());
            landmarkType.setResourceId(resourceId);
            // Types are only inserted, with no delete first, so repeated loads rely on
            // insertLandmarkType to handle rows that already exist.
            dbTransactionManager.insertLandmarkType(landmarkType);
        }
    }

    /**
     * Creates the API object lazily and caches it on this service. If construction throws, the
     * exception reaches the caller and the next call tries again.
     */
    public ServerLandmarkAPI getServerAPI() {
        if (serverLandmarkAPI == null) {
            try {
                serverLandmarkAPI = new ServerLandmarkAPI();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

        }
        return serverLandmarkAPI;
    }
}
