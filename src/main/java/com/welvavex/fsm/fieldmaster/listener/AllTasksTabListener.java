/*
 * Handles selection of the all-tasks tab on MyTasksActivity. It cancels any task work still
 * running, resets the shared list position, and then either refreshes from the server when online
 * and TaskStaleHelper reports stale data, or reloads the cached list. When offline it also resets
 * the all-tasks server-call time and shows no error.
 */
package com.welvavex.fsm.fieldmaster.listener;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.fragment.TaskInfoFragment;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

/**
 * Implements tab listener
 * 
 * 
 */
public class AllTasksTabListener implements ActionBar.TabListener {
    MyTasksActivity activity;

    public AllTasksTabListener(MyTasksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Pending task work is cancelled first so an earlier load cannot finish after the tab
        // switch and overwrite this one.
        activity.myTasksViewHandler.cancelAllTasks();

        // Static field shared with TaskInfoFragment; setting it to 0 makes the newly shown list
        // start from its first position.
        TaskInfoFragment.position = 0;
        if (ServiceHelper.isInternetConnectionAvailable()) {
            if (TaskStaleHelper.isAllServerCallNeeded()) {
                activity.refreshAllTasks();
            } else {
                activity.myTasksViewHandler.loadTasks(null);
                activity.myTasksViewHandler.showProgress(false);

            }
        } else {
            activity.myTasksViewHandler.showProgress(false);
            activity.myTasksViewHandler.loadTasks(null);
            // Offline, the cached list is still shown and the staleness time kept by
            // TaskStaleHelper is reset.
            TaskStaleHelper.resetAllServerCallTime();

        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
};
