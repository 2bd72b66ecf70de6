/*
 * Starts a StubServer, signs in through the app as tech1, then calls ServerEmployeeAPI and
 * LandmarkBGService the way a caller would and prints each result to standard output. The employee
 * calls print what they return directly. The landmark tasks report only through RunTask's return
 * value, so after the tasks that change it, the landmark store is read back through
 * LandmarkDBTransactionMgr to show what the task left there. The server is started and the user
 * signed in before any library object is created. The calls run in a fixed order because task 4
 * looks up the landmark that task 3 adds.
 */
package com.welvavex.fsm.fieldmaster;

import android.os.Bundle;

import com.welvavex.supervisor.employee.GsonAlert;
import com.welvavex.supervisor.employee.GsonEmployee;
import com.welvavex.supervisor.employee.ServerEmployeeAPI;
import com.welvavex.supervisor.employee.common.GsonPathPoints;
import com.welvavex.supervisor.landmark.LandmarkBGService;
import com.welvavex.supervisor.landmark.db.Landmark;
import com.welvavex.supervisor.landmark.db.LandmarkDBTransactionMgr;
import com.welvavex.supervisor.landmark.db.LandmarkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import stubserver.StubServer;

/**
 * The supervisor library's example (README): starts the stand-in server, signs in through the app
 * as the seed's tech1, then makes the library's calls as a caller would and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SupervisorExample {

    @Test
    public void run() throws Exception {
        StubServer server = TestSupport.startServer();
        TestSupport.signIn("tech1", "tech1-pass");
        ServerEmployeeAPI employees = new ServerEmployeeAPI();

        System.out.println("== getEmployeeList(10, 1, null, null)");
        // Only getResourceList() of the paged result is printed, so any paging data it carries is
        // not shown.
        print(employees.getEmployeeList(10, 1, null, null).getResourceList());
        System.out.println("== getClosestEmployeeList(45.7640, 4.8357, 5 km, road distance)");
        // Per the printed header, 5 is the radius in km and true asks for road distance. print
        // then adds each employee's road distance and leaves it out when it is null.
        print(employees.getClosestEmployeeList(45.7640, 4.8357, 5, true, null, null));
        System.out.println("== getEmployeeDetails(\"VAN-01\")");
        print(employees.getEmployeeDetails("VAN-01"));

        System.out.println("== getAllAlerts()");
        // Each alert prints on one line: id, timestamp, type, resource, message and position.
        for (GsonAlert a : employees.getAllAlerts()) {
            System.out.println("   " + a.getAlertId() + " " + a.getTimestamp() + " " + a.getAlertType() + " resource "
                    + a.getResourceId() + ": " + a.getMessage() + " at " + a.getLatitude() + "," + a.getLongitude());
        }

        // The day is taken in UTC, so near midnight it can differ from the local calendar day.
        // LocalDate.toString() gives yyyy-MM-dd, and the two times extend it to a whole-day window
        // such as "2024-05-01 00:00:00" to "2024-05-01 23:59:59".
        String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();
        System.out.println("== getMobilePathList(1001, " + yesterday + " 00:00:00 to 23:59:59)");
        for (GsonPathPoints p : employees.getMobilePathList(1001, yesterday + " 00:00:00", yesterday + " 23:59:59")) {
            System.out.println("   " + p.getTime() + " " + p.getLatitude() + "," + p.getLongitude()
                    + " speed " + p.getSpeed() + " heading " + p.getHeading());
        }

        LandmarkBGService landmarks = new LandmarkBGService();
        LandmarkDBTransactionMgr store = LandmarkDBTransactionMgr.getDBTransactionManagerInstance();
        // RunTask's result is printed as returned. The landmark types it stored are then read from
        // the store, with LandmarkType::new building each row.
        System.out.println("== task 1, landmark types: " + landmarks.RunTask(1, new Bundle()));
        for (LandmarkType t : store.getLandmarkTypes(LandmarkType::new)) {
            System.out.println("   " + t.getTypeId() + " " + t.getTypeName());
        }
        // Task 2 takes its point and radius from these three Bundle keys; DISTANCE is 5, matching
        // the 5 km in the header.
        Bundle around = new Bundle();
        around.putDouble("LATITUDE", 45.7640);
        around.putDouble("LONGITUDE", 4.8357);
        around.putInt("DISTANCE", 5);
        System.out.println("== task 2, landmarks within 5 km of 45.7640,4.8357: " + landmarks.RunTask(2, around));
        printLandmarks(store);
        Bundle add = new Bundle();
        // Task 3 receives the new landmark as one JSON string: name, anchor point, type id, shape
        // type and radius.
        add.putString("LANDMARK_PARAMS", "{\"name\":\"North Yard\",\"anchor\":{\"latitude\":45.7700,\"longitude\":4.8300},"
                + "\"type_id\":1,\"shape_type\":1,\"radius\":120}");
        System.out.println("== task 3, add North Yard: " + landmarks.RunTask(3, add));
        Bundle details = new Bundle();
        // The name is the one task 3 added, so this lookup only finds something if that add was
        // stored.
        details.putString("LANDMARK_NAME", "North Yard");
        System.out.println("== task 4, details of North Yard: " + landmarks.RunTask(4, details));
        printLandmarks(store);

        TestSupport.stop(server);
    }

    /**
     * Each employee takes two lines: identity, organisation, device and status first, then
     * location, optional road distance, phones and email.
     */
    private static void print(List<GsonEmployee> list) {
        for (GsonEmployee e : list) {
            System.out.println("   " + e.getResourceId() + " " + e.getEmployeeId() + " " + e.getDisplayName()
                    + " (" + e.getFirstName() + " " + e.getLastName() + ", " + e.getDescription() + ") client "
                    + e.getClientId() + ", " + e.getOrgUnitName() + " [" + e.getOrgUnitId() + "], " + e.getDeviceLabel()
                    + " [" + e.getDeviceId() + "], " + e.getFieldDeviceType() + ", " + e.getWorkingStatus());
            System.out.println("      " + e.getLocationAddress() + " at " + e.getLatitude() + "," + e.getLongitude()
                    + (e.getRoadDistance() == null ? "" : ", " + e.getRoadDistance() + " km")
                    + "; work " + e.getWorkPhoneNumber() + ", home " + e.getHomePhoneNumber()
                    + ", mobile " + e.getMobilePhoneNumber() + ", " + e.getEmail());
        }
    }

    /**
     * Lists every landmark in the local store, with Landmark::new as the row factory.
     */
    private static void printLandmarks(LandmarkDBTransactionMgr store) {
        for (Landmark l : store.getLandmarks(Landmark::new)) {
            // The calculated distance is appended only when it is above 0. Landmarks loaded
            // without a distance query show none.
            System.out.println("   " + l.getLandmarkId() + " " + l.getName() + " (type " + l.getTypeId() + ") "
                    + l.getLocalizedAddressStr() + " at " + l.getLatitude() + "," + l.getLongitude()
                    + ", radius " + l.getRadius() + (l.getCalculatedDistance() > 0 ? ", " + l.getCalculatedDistance() + " km" : ""));
        }
    }
}
