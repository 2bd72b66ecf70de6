package com.welvavex.fsm.fieldmaster.activity;

import android.preference.PreferenceManager;

import com.welvavex.fsm.fieldmaster.adapter.MultiSelectionAdapter;
import com.welvavex.fsm.fieldmaster.listener.LocateTabsListener;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

/*
 * This class is used to hold the last server call information
 * It is required to implement the server call with  current requirement
 */
public class LocateNearbyStaleHelper {
    /**
     * -1 means no call since the last reset; a -1 time always counts as stale for the tabs that
     * check it.
     */
    private static long keyLocationCallTime = -1;
    private static long teamCallTime = -1;
    /**
     * 180000 ms = 3 minutes.
     */
    private static final long STALE_TIME = 180000;

    /*
     * This function checks for server if need client has to make a server call
     * Server call depends on various factors like selected tab and stale time out(3 minutes)
     */
    public static boolean isServerCallNeeded(LocateActivity locateActivity) {
        // flags for selected key locations and team
        boolean isKeyLocationSeleted = false;
        boolean isTeamSeleted = false;
        // check if key location is needed or not
        if (MultiSelectionAdapter.mList != null && MultiSelectionAdapter.mList.size() != 0) {
            if (MultiSelectionAdapter.getCheckedItems() != null && MultiSelectionAdapter.getCheckedItems().size() > 0) {
                isKeyLocationSeleted = true;
            }
        }

        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
        // Flag written by LocateNearbyChooseActivity.locateNearby before it starts LocateActivity.
        if (prefs.getInt("toggleTeamMates", 0) == 1) {
            isTeamSeleted = true;
        }

        // set respective server call time if required
        if (!isTeamSeleted) {
            // Stamping an unselected category with the current time keeps its timestamp from
            // forcing a server call.
            setTeamServerCallTime();
        }
        if (!isKeyLocationSeleted) {
            setKeyLocationServerCallTime();
        }

        // Check if stale time is passed or not according to selected tab
        boolean isStale = false;
        // Tab positions: 0 both, 1 team, 2 key locations. Any other position returns false.
        switch (LocateTabsListener.getSelectedTabPosition()) {
            case 0:   //Both team and key loactions are selected
                if (teamCallTime == -1 || (keyLocationCallTime == -1 ||
                        System.currentTimeMillis() - teamCallTime > STALE_TIME ||
                                System.currentTimeMillis() - keyLocationCallTime > STALE_TIME)
                        )
                    isStale = true;
                else
                    isStale = false;
                break;
            case 1: //team selected
                // E.g. last team call 200000 ms ago exceeds 180000, so stale; 120000 ms ago is
                // not.
                if (teamCallTime == -1 || System.currentTimeMillis() - teamCallTime > STALE_TIME)
                    isStale = true;
                else
                    isStale = false;
                break;
            case 2: //  keylocations are selected
                if (keyLocationCallTime == -1 || System.currentTimeMillis() - keyLocationCallTime > STALE_TIME)
                    isStale = true;
                else
                    isStale = false;
                break;
        }
        return isStale;
    }

    /*
     * This method is used to set teamCalltime when user call the webservice for team call
     */
    public static void setTeamServerCallTime() {
        teamCallTime = System.currentTimeMillis();
    }

    /*
      * This method is used to set keyLocationCallTime when user call the webservice for keylocation call
      */
    public static void setKeyLocationServerCallTime() {
        keyLocationCallTime = System.currentTimeMillis();
    }

    /*
     * To reset team server Call time
     */
    public static void resetTeamServerCallTime() {
        teamCallTime = -1;
    }

    public static void resetKeyLocationServerCallTime() {
        keyLocationCallTime = -1;
    }

    /**
     * Called from LocateNearbyChooseActivity.onResume, so the next check for any tab is stale.
     */
    public static void resetServerCallTime() {
        teamCallTime = -1;
        keyLocationCallTime = -1;
    }

}
