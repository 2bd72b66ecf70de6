/*
 * Handles selection of the closed-tasks tab. Its logic matches AllTasksTabListener: it resets the
 * shared list position, cancels running task work, and then refreshes all tasks or reloads the
 * cache. It checks the same all-tasks staleness test and calls the same refreshAllTasks method.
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
public class ClosedTasksTabListener implements ActionBar.TabListener {
    MyTasksActivity activity;

    public ClosedTasksTabListener(MyTasksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Resets the position shared with TaskInfoFragment so the list starts from the top.
        TaskInfoFragment.position = 0;
        // Cancels any load still running so it cannot overwrite the data for this tab.
        activity.myTasksViewHandler.cancelAllTasks();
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
            // When offline, the cached list is shown without an error, and the all-tasks call time
            // is reset.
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
