/*
 * Handles selection of the outstanding tasks tab. It resets the shared task position and cancels
 * running task work. Then it either refreshes all tasks from the server or reloads the list
 * already held, based on connectivity and TaskStaleHelper.
 */
package com.welvavex.fsm.fieldmaster.listener;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.fragment.TaskInfoFragment;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

public class OutstandingTasksTabListener implements ActionBar.TabListener{
	
	MyTasksActivity activity = null;
	
	public OutstandingTasksTabListener(MyTasksActivity myTasksActivity) {
		this.activity = myTasksActivity;
	}
 
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {

		// The static TaskInfoFragment.position is reset to the first task, so the details panel
		// starts from the top of the list.
		TaskInfoFragment.position = 0;
		// Task work still running is cancelled before a new load starts.
		activity.myTasksViewHandler.cancelAllTasks();
		if (ServiceHelper.isInternetConnectionAvailable()){
			if(TaskStaleHelper.isAllServerCallNeeded()){
					activity.refreshAllTasks();
			}else{
					activity.myTasksViewHandler.loadTasks(null);
					activity.myTasksViewHandler.showProgress(false);
			}
		}else{
			activity.myTasksViewHandler.showProgress(false);
			activity.myTasksViewHandler.loadTasks(null);
			// When offline, the held list is shown and the stale timer is reset instead of calling
			// the server.
			TaskStaleHelper.resetAllServerCallTime();
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
}
