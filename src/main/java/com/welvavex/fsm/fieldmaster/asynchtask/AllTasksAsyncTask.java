/*
 * Loads the task list for the stored resource id in the background, but only when a network
 * connection is available. It splits the tasks into outstanding and accepted lists and saves each
 * as Gson JSON in preferences, then marks the task data fresh in TaskStaleHelper. onPreExecute
 * clears any error and shows progress. onPostExecute then either shows an error or follows one of
 * three UI paths chosen by the two constructor flags. The same obscured preferences instance
 * provides the resource id and stores the lists, and it also supplies the saved tab when a
 * rejection is finished.
 */
package com.welvavex.fsm.fieldmaster.asynchtask;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.fragment.TaskInfoFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.ArrayList;
import java.util.List;

public class AllTasksAsyncTask extends AsyncTask<String, Integer, String> {

	private MyTasksActivity activity;
	/**
	 * fromMethod and rejectTask only choose what onPostExecute does after a successful fetch;
	 * fromMethod wins when both are true.
	 */
	boolean fromMethod, rejectTask;
	SharedPreferences prefs;

	public AllTasksAsyncTask(MyTasksActivity activity, boolean fromMethod,
			boolean rejectTask) {
		this.activity = activity;
		this.fromMethod = fromMethod;
		this.rejectTask = rejectTask;
		// ObscuredSharedPreferences wraps the default preferences, so every read and write here
		// goes through that wrapper rather than straight to the default file.
		prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager
						.getDefaultSharedPreferences(ApplicationContextProvider
								.getContext()));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ExceptionUtil.hideErrorInfo(activity);
		activity.myTasksViewHandler.showProgress(true);
	}

	/*
	 * Fetches all tasks and stores them as accepted and outstanding lists
	 */
	@Override
	protected String doInBackground(String... params) {
		// With no connection nothing is fetched and the NO_NETWORK_CONNECTION marker is returned;
		// onPostExecute shows it as the error text.
		if (ServiceHelper.isInternetConnectionAvailable()) {
			List<Task> taskResultList = DelegateTaskAPI.getInstance()
					.getTaskDetailList(
							prefs.getLong("resourceId", 0L));
			List<Task> outstandingTaskList = null, acceptedTaskList = null;
			// When the server returns no tasks both lists stay null rather than empty. For
			// example, tasks flagged 1, 0, 1 give two outstanding tasks and one accepted task.
			if (taskResultList.size() > 0) {
				acceptedTaskList = new ArrayList<Task>();
				outstandingTaskList = new ArrayList<Task>();
				for (Task task : taskResultList) {
					// 1 marks an outstanding task
					if (task.getOutstandingTask() == 1)
						outstandingTaskList.add(task);
					else
						acceptedTaskList.add(task);
				}
			}
			Gson gson = new GsonBuilder().create();
			String acceptedTaskListJSON = gson.toJson(acceptedTaskList);
			String outstandingTaskListJSON = gson
					.toJson(outstandingTaskList);
			SharedPreferences.Editor editor = prefs.edit();
			if (acceptedTaskListJSON != null)
				editor.putString("acceptedTaskList", acceptedTaskListJSON);
			if (outstandingTaskListJSON != null)
				editor.putString("outstandingTaskList",
						outstandingTaskListJSON);
			editor.commit();
			// The timestamp is set only after the commit, so TaskStaleHelper treats the saved
			// lists as fresh for its window.
			TaskStaleHelper.setAllServerCallTime();
		} else {
			return "NO_NETWORK_CONNECTION";
		}
		return null;
	}

	@Override
	public void onPostExecute(String errMsg) {
		// Any non-empty string means failure and null means success; on failure progress is hidden
		// and the shown results are cleared.
		if (errMsg != null && errMsg.length() != 0) {
			ExceptionUtil.showErrorInfo(activity, errMsg);
			activity.myTasksViewHandler.showProgress(false);
			activity.myTasksViewHandler.clearResults();
		} else {

			if (fromMethod) {
				activity.myTasksViewHandler.taskProgressionUpdateUI();
			} else if (rejectTask) {
				callRejectTaskActions();
			} else {
				// fromMethod is already false in this branch, so the result depends only on
				// whether the task was cancelled.
				if (!isCancelled() && !fromMethod)
					activity.myTasksViewHandler.loadTasks(null);
				else
					activity.myTasksViewHandler.showProgress(false);
			}

		}
	}

	/**
	 * After a rejection, hides the detail view: the task info fragment's view in landscape, or the
	 * detail container in portrait, where the list and title come back. It then restores tab
	 * navigation and the saved tab, and reloads the tasks.
	 */
	private void callRejectTaskActions() {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			TaskInfoFragment fragment = (TaskInfoFragment) (activity
					.getSupportFragmentManager()
					.findFragmentById(R.id.task_info_fragment));
			fragment.getView().setVisibility(View.GONE);
		} else {
			activity.myTasksViewHandler.tasksDetailContainer
					.setVisibility(View.GONE);
			activity.myTasksViewHandler.tasksListContainer
					.setVisibility(View.VISIBLE);
			activity.myTasksViewHandler.actionBar.setTitle(R.string.mytasks);
		}
		// -1 means no tab was saved, so the selection step below is skipped.
		int tabIndex = prefs.getInt(
				"selectedTaskTab", -1);
		activity.invalidateOptionsMenu();
		activity.myTasksViewHandler.actionBar
				.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		if (tabIndex != -1)
			activity.getSupportActionBar().setSelectedNavigationItem(tabIndex);
		activity.myTasksViewHandler.loadTasks(null);
	}
}
