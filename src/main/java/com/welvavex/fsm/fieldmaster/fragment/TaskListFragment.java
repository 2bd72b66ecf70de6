/*
 * Shows the task list as a swipeable list and, when a row is tapped, hides the list and shows a
 * detail pane inside the same fragment, adjusting the host MyTasksActivity's action bar, buttons
 * and tabs. onCreateView inflates the layout and wires the swipe listener, loadAllTasks swaps in a
 * new adapter for a given list, and closeTaskDetail switches back from the detail pane. The tap
 * handler reads tasks by position from the static currentTaskList, not from the adapter, so that
 * list must hold the same tasks in the same order as the one last passed to loadAllTasks.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.adapter.TaskArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.listener.TasksTabsListener;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.text.SimpleDateFormat;
import java.util.List;

public class TaskListFragment extends Fragment {
	SwipeListView taskListView = null;
	TextView emptyView;
	Resources resources;
	TaskArrayAdapter arrayAdapter;
	public LinearLayout taskDetailContainer = null;
	LinearLayout taskListContainer = null;
	TaskInfoFragment taskInfoFragment;
	LinearLayout taskHeadingContainer = null;
	LinearLayout taskDateWiseNavigationLayout = null;
	AlertDialog taskAlert = null;
	MyTasksActivity myTasksActivity;
	public static List<Task> currentTaskList;
	View view;
	ViewPager pager = null;
	ActionBar actionBar = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast means only MyTasksActivity can host this fragment; any other host throws
		// ClassCastException here.
		myTasksActivity = (MyTasksActivity) getActivity();
		resources = getResources();
		actionBar = myTasksActivity.myTasksViewHandler.actionBar;
		view = inflater.inflate(R.layout.fragment_task_list, container, false);
		taskListView = (SwipeListView) view.findViewById(R.id.tasklist);
		taskDetailContainer = (LinearLayout)view.findViewById(R.id.task_info_fragment_container);
		taskListContainer = (LinearLayout) view.findViewById(R.id.task_list_container);
		taskListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
				Task task = currentTaskList.get(position);
				taskListView.closeItemsExceptAtPostion(position);
			}
			
			@Override
			public void onClickFrontView(int position) {
				taskDateWiseNavigationLayout = (LinearLayout)myTasksActivity.findViewById(R.id.taskDateWiseNavigationLayout);
				taskListView.closeOpenedItems();
				taskDateWiseNavigationLayout.setVisibility(View.GONE);
				myTasksActivity.myTasksViewHandler.createTaskButton.setVisibility(View.GONE);
				myTasksActivity.myTasksViewHandler.workOrderButton.setVisibility(View.GONE);
				TaskInfoFragment detailFragment = (TaskInfoFragment)getChildFragmentManager().findFragmentById(R.id.task_info_fragment);
				Task task = null;
				// With an empty list task stays null, so the detail pane is not filled, but the
				// list is still hidden and the detail container shown below.
				if(currentTaskList.size() > 0) {
					task = currentTaskList.get(position);
				}
				// Tab 0 titles the bar with the selected date and its task count, and only in
				// portrait; tabs 1 and 2 use a fixed label and the size of currentTaskList, so
				// four listed closed tasks give the closed label followed by " (4)".
				if(TasksTabsListener.getSelectedTabPosition() == 0) {					
					SimpleDateFormat inFormat = new SimpleDateFormat("MMM dd yyyy");
					SimpleDateFormat outFormat = new SimpleDateFormat("MMM dd");
				
					String selectedDate = MyTasksActivity.finalTaskDateList.get(MyTasksActivity.selectedPositionForCurrentTask);
					if(myTasksActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// The count comes from dateWiseTaskMap keyed by the same date string, so
						// that map and finalTaskDateList must agree on their keys.
						actionBar.setTitle(selectedDate + " (" + MyTasksActivity.dateWiseTaskMap.get(MyTasksActivity.finalTaskDateList.get(myTasksActivity.selectedPositionForCurrentTask)).size() + ")");
					}
				}else if(TasksTabsListener.getSelectedTabPosition() == 1) {
					actionBar.setTitle(getResources().getString(R.string.closed) + " (" + currentTaskList.size() + ")");
				} else if(TasksTabsListener.getSelectedTabPosition() == 2) {
					actionBar.setTitle(getResources().getString(R.string.outstandingTasks) + " (" + currentTaskList.size() + ")");
				}
				if(task != null) {
					// This static position is shared with TaskInfoFragment and is reset to -1 by
					// closeTaskDetail once no detail is open.
					TaskInfoFragment.position  = position;
					detailFragment.setDetails(currentTaskList.get(position));
					detailFragment.getView().setVisibility(View.VISIBLE);
				}
				SharedPreferences.Editor editor = ((MyTasksActivity)getActivity()).prefs.edit();
				editor.putInt("selectedTaskTab", TasksTabsListener.getSelectedTabPosition());
				editor.commit();
				myTasksActivity.myTasksViewHandler.tabLayout.setVisibility(View.GONE);
				taskListContainer.setVisibility(View.GONE);
				taskDetailContainer.setVisibility(View.VISIBLE);
				myTasksActivity.invalidateOptionsMenu();
			}
		});
		emptyView = (TextView) view.findViewById(R.id.emptyView); 
		return view;
	}
	/**
	 * Method that refreshes the task view with new set of tasks.
	 */
	public void loadAllTasks(List<Task> taskList, String tabId) {
		actionBar = myTasksActivity.myTasksViewHandler.actionBar;
		// A null or empty list shows a no-results message and hides the list; the adapter is
		// rebuilt only when both the list view and the empty view exist.
		if(taskList != null && taskList.size() > 0) {
			if(taskListView != null) {
				taskListView.setVisibility(View.VISIBLE);
				if(emptyView != null) {
					emptyView.setVisibility(View.GONE);
					arrayAdapter = new TaskArrayAdapter(getActivity(),taskList,false);
					taskListView.setAdapter(arrayAdapter);
					arrayAdapter.notifyDataSetChanged();
					
				}
			}
		} else {
			ExceptionUtil.showErrorInfo(getActivity(), getString(R.string.no_results_text));
			if(taskListView != null) {
				taskListView.setVisibility(View.GONE);
			}
		}
	}
	public boolean closeTaskDetail() {
		// Returns true after switching from the detail pane back to the list; if the pane was
		// already hidden it instead clears the selection kept in MapInfoFragment.selectedId and
		// TaskInfoFragment.position and returns false.
		if(taskDetailContainer != null && taskDetailContainer.getVisibility() != View.GONE) {
			taskDetailContainer.setVisibility(View.GONE);
			taskListContainer.setVisibility(View.VISIBLE);
			// The view handler decides the create button, while the work order button, hidden on
			// tap, comes back only when the user has the myTasksWOTimesheetApproval capability.
			myTasksActivity.myTasksViewHandler.showOrHideCreateTaskButton();
			if(TechAuthorizationUtil.hasCapability("myTasksWOTimesheetApproval")) {
				myTasksActivity.myTasksViewHandler.workOrderButton.setVisibility(View.VISIBLE);
    		}
			return true;
		} else {
			MapInfoFragment.selectedId = -1L;
			TaskInfoFragment.position = -1;
			return false;
		}
	}
}
