/*
 * Drives the portrait task screen, where the list and the details take turns in the same space.
 * initSelectedTask searches TaskListFragment.currentTaskList for the task whose id equals
 * MapInfoFragment.selectedId. When it finds one, it fills the detail fragment and hides the list,
 * the create and work-order buttons and the tabs. It also titles the action bar according to the
 * tab saved under "selectedTaskTab". setTabsPortraitOnBack restores the default title and the tabs
 * when the user returns to the list.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskListFragment;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles view framework of the Task List Activity for portrait mode
 * 
 */
public class MyTasksPortraitViewHandler extends MyTasksViewHandler {

	public MyTasksPortraitViewHandler(MyTasksActivity context) {
		super(context);
	}



	@Override
	public void initSelectedTask() {
		// In portrait, the detail fragment is a child of the list fragment, not of the activity's
		// own fragment manager.
		TaskInfoFragment taskInfo = (TaskInfoFragment) taskListFragment
				.getChildFragmentManager().findFragmentById(
						R.id.task_info_fragment);
		Log.printLog(this,
				"initSelectedTask:: TaskInfoFragment.selectedTaskId - "
						+ MapInfoFragment.selectedId + ", currentTaskList = "
						+ TaskListFragment.currentTaskList);
		// A selectedId of -1 means nothing is selected, and then the screen stays on the list.
		if (TaskListFragment.currentTaskList != null
				&& MapInfoFragment.selectedId != -1) {

			for (Task labelMapItem : TaskListFragment.currentTaskList) {
				if (MapInfoFragment.selectedId == labelMapItem.getTaskId()) {
					Log.printLog(this, "Map selection"
							+ MapInfoFragment.selectedId);
					// The details come from the item at TaskInfoFragment.position, not from the
					// matched item; the id match only decides whether to switch views.
					taskInfo.setDetails(TaskListFragment.currentTaskList
							.get(TaskInfoFragment.position));

					// Hide the tasks list and show the task details (without the map)
					myTasksActivity.myTasksViewHandler.tasksListContainer
							.setVisibility(View.GONE);
					myTasksActivity.myTasksViewHandler.createTaskButton
							.setVisibility(View.GONE);

					// Hiding the workorderbutton
					myTasksActivity.myTasksViewHandler.workOrderButton
							.setVisibility(View.GONE);

					// On tab 0, the title is the selected date label followed by its task count. A
					// label equal to today's date in the "MMM dd" pattern (case ignored) with 3
					// tasks gives "Today(3)". Any other label L with 2 tasks gives "L(2)".
					if (myTasksActivity.prefs.getInt("selectedTaskTab", -1) == 0) {
						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd",
								Locale.getDefault());
						// If the date list is null or empty, the title is left unchanged.
						if (null != MyTasksActivity.finalTaskDateList
								&& MyTasksActivity.finalTaskDateList.size() > 0) {

							if (MyTasksActivity.finalTaskDateList
									.get(MyTasksActivity.selectedPositionForCurrentTask)
									.equalsIgnoreCase(sdf.format(new Date()))) {
								actionBar
										.setTitle("Today("
												+ MyTasksActivity.dateWiseTaskMap
														.get(MyTasksActivity.finalTaskDateList
																.get(MyTasksActivity.selectedPositionForCurrentTask))
														.size() + ")");
							} else {
								actionBar
										.setTitle(MyTasksActivity.finalTaskDateList
												.get(MyTasksActivity.selectedPositionForCurrentTask)
												+ "("
												+ MyTasksActivity.dateWiseTaskMap
														.get(MyTasksActivity.finalTaskDateList
																.get(MyTasksActivity.selectedPositionForCurrentTask))
														.size() + ")");
							}
						}

					} else if (myTasksActivity.prefs.getInt("selectedTaskTab",
							-1) == 1) {
						// Tab 1 titles the screen with the closed label and the size of the whole
						// current list, and tab 2 does the same with the outstanding label. Any
						// other value, including the default -1, leaves the title as it is.
						actionBar.setTitle(myTasksActivity.getResources()
								.getString(R.string.closed)
								+ "("
								+ TaskListFragment.currentTaskList.size() + ")");
					} else if (myTasksActivity.prefs.getInt("selectedTaskTab",
							-1) == 2) {
						actionBar
								.setTitle(myTasksActivity.getResources()
										.getString(R.string.outstandingTasks)
										+ "("
										+ TaskListFragment.currentTaskList
												.size() + ")");
					}

					tabLayout.setVisibility(View.GONE);
					myTasksActivity.myTasksViewHandler.tasksDetailContainer
							.setVisibility(View.VISIBLE);
					// Stops at the first task with a matching id.
					break;
				}
			}
		}
	}

	@Override
	public void clearResults() {
		SwipeListView listView = (SwipeListView) myTasksActivity
				.findViewById(R.id.tasklist);
		// The list view may not be in the current layout, so a missing view is skipped; this only
		// hides the list and removes nothing.
		if (listView != null) {
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public void taskProgressionUpdateUI() {
		TaskListFragment listFragment = (TaskListFragment) myTasksActivity
				.getSupportFragmentManager().findFragmentById(
						R.id.task_list_fragment);
		// The detail fragment is looked up through the list fragment's child manager, the same way
		// initSelectedTask finds it.
		TaskInfoFragment taskInfoFragment = (TaskInfoFragment) taskListFragment
				.getChildFragmentManager().findFragmentById(
						R.id.task_info_fragment);

		// Reload the tasks on the list & show the activity view
		loadTasks(null);
		taskInfoFragment.setDetailsInFragment();

		// Hides the progress indicator after the list reload and the detail refresh.
		showProgress(false);
	}

	/**
	 * Set the tabs in portrait mode
	 */
	public void setTabsPortraitOnBack() {
		// Restores the default "my tasks" title, which initSelectedTask had replaced.
		actionBar.setTitle(R.string.mytasks);
		myTasksActivity.myTasksViewHandler.tabLayout.setVisibility(View.VISIBLE);
	}
}
