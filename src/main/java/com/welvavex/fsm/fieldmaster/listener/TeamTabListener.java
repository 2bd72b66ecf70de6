/*
 * Reacts to selection of the team tab by either loading nearby teammate data or clearing the
 * cached team list and showing an error. Conditions are checked in a fixed order: network first,
 * then location status, then the stored teammates toggle. The error shown is therefore for the
 * first condition that fails. The reselect and unselect callbacks do nothing.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LocateActivity;
import com.welvavex.fsm.fieldmaster.activity.LocateNearbyStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

/**
 * TabListener for the team tab of the locate screen; loads nearby team data or shows the
 * reason it cannot be loaded.
 */
public class TeamTabListener implements ActionBar.TabListener
{
    /**
     * Supplies the strings, the context for the stale check and the locateNearbyViewHandler that
     * every branch below drives.
     */
    LocateActivity activity;

    public TeamTabListener(LocateActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        GPSTracker gpsObj = GPSTracker.getInstance();
        String errorCode = null;
        // Opens the wrapped default preferences that hold both the toggle read here and the cached
        // teamList entry removed on error.
        SharedPreferences ob = new ObscuredSharedPreferences(
                ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider
                                                                      .getContext()));
        // Only the int 1 turns teammates on; a missing key reads as 0, and any other value also
        // counts as off.
        int overallToggle = ob.getInt("toggleTeamMates", 0);
        boolean bState = false;
        if (overallToggle == 1)
        {
            bState = true;
        }
        if (ServiceHelper.isInternetConnectionAvailable())
        {
            String location_available = gpsObj.getLocationStatus();
            // Any status other than LOCATION_AVAILABLE is passed on unchanged as the error code
            // shown to the user.
            if(location_available.equals("LOCATION_AVAILABLE"))
            {
                if(!bState)
                {
                    errorCode = activity.getString(R.string.not_selected_text);
                }
                else
                {
                    // When a server call is needed, refreshData runs; otherwise loadData is called
                    // with null and the progress indicator is hidden here, since no request is
                    // pending.
                    if (LocateNearbyStaleHelper.isServerCallNeeded(activity))
                    {
                        activity.locateNearbyViewHandler.refreshData();
                    }
                    else
                    {
                        activity.locateNearbyViewHandler.loadData(null);
                        activity.locateNearbyViewHandler.showProgress(false);
                    }
                }
            }
            else
            {
                errorCode = location_available;
            }
        }
        else
        {
            errorCode = "NO_NETWORK_CONNECTION";
        }
        // Any of the three failures leads here: progress is hidden, the cached team list is
        // dropped, the view is reloaded with null and the error is displayed.
        if (errorCode != null)
        {
            activity.locateNearbyViewHandler.showProgress(false);
            // commit writes synchronously, so teamList is already removed from these preferences
            // before loadData runs and the error is shown.
            SharedPreferences.Editor editor = ob.edit();
            editor.remove("teamList");
            editor.commit();
            activity.locateNearbyViewHandler.loadData(null);
            ExceptionUtil.showErrorInfo(activity, errorCode);
        }
    }
}
