/*
 * Handles task tab selection in a TabLayout by recording the chosen position in a static field
 * that getSelectedTabPosition returns. For positions 0, 1 and 2, it cancels running task work.
 * Then it refreshes all tasks from the server or reloads the list already held, using the same
 * online, offline and staleness rules as the outstanding tasks tab. Reselecting or leaving a tab
 * does nothing.
 */
package com.welvavex.fsm.fieldmaster.listener;

import com.google.android.material.tabs.TabLayout;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.asynchtask.TaskStaleHelper;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;

public class TasksTabsListener implements TabLayout.OnTabSelectedListener{

	MyTasksActivity activity = null;
	/**
	 * The position is static, so every instance shares the last selected position and it stays
	 * readable without a listener reference.
	 */
	static int position;
	
	public TasksTabsListener(MyTasksActivity myTasksActivity) {
		System.out.println("TasksTabsListener called");
		this.activity = myTasksActivity;
	}
 
	static public int getSelectedTabPosition(){
		return position;
	}
	
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The position is recorded before branching, so tabs beyond 2 are still recorded even
		// though they load nothing.
		position = tab.getPosition();
		// Positions 0 and 1 run exactly the same steps as position 2 below.
		if(tab.getPosition() == 0 || tab.getPosition() == 1) {
			activity.myTasksViewHandler.cancelAllTasks();
			if (ServiceHelper.isInternetConnectionAvailable()){
				if(TaskStaleHelper.isAllServerCallNeeded()){
					activity.refreshAllTasks();
				}else{
					activity.myTasksViewHandler.loadTasks(null);
					activity.myTasksViewHandler.showProgress(false);
				}
			}else{
				// When offline, the progress indicator is stopped and the held list is shown
				// before the stale timer is reset.
				activity.myTasksViewHandler.showProgress(false);
				activity.myTasksViewHandler.loadTasks(null);
				TaskStaleHelper.resetAllServerCallTime();
			}

		} else if(tab.getPosition() == 2) {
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
				TaskStaleHelper.resetAllServerCallTime();
			}
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}
}
