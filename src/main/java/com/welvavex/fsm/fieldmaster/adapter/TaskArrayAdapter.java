/*
 * Renders each task as a card row in a list, showing asset, title, address, priority, duration,
 * commitment and sync state, and turns the two row buttons into the next step of the task's status
 * flow. Each row re-reads its task from DelegateTaskAPI by id, so the card shows the stored copy
 * rather than the list item. A click first checks whether work has been started today, through a
 * shift timesheet or a stored date, and may prompt for it. It then maps the current status to a
 * progression method, saves the new status, sends the progression through the hosting activity and
 * repaints the card in place with updateUI. Rejections, returns and suspends go through a
 * confirmation dialog or a rejection-reason screen instead, and closing opens the close screen.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskCloseActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskProgressionStatusActivity;
import com.welvavex.fsm.fieldmaster.activity.TaskRejectionReason;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetGenericActivity;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.i18n.address.Address;
import com.welvavex.fsm.fieldmaster.i18n.address.AddressFormatter;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.MetaInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskExtention;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.timesheet.DelegateTimeSheetAPI;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;
import com.welvavex.templatelibrary.DelegateTemplateAPI;
import com.welvavex.templatelibrary.to.TemplateDataInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * TaskArrayAdapter class is used to represent Assigned Tasks and nearby Tasks.
 * Also it Shows Task Details, Progress Status, Task Property Details.
 * 
 * 
 */
public class TaskArrayAdapter extends ArrayAdapter<Task> {
	/**
	 * Used for inflation, strings and starting activities; it may be any Context, unlike activity
	 * below.
	 */
	private Context context;
	boolean nearByTab = true;
	/**
	 * The same list passed to the superclass; rows and click handlers look tasks up in it by
	 * position, reading it at the moment of use.
	 */
	List<Task> taskList;
	private LayoutInflater inflater;
	/**
	 * Set only when the context is a MyTasksActivity; the timesheet query, the dialogs,
	 * progression sending and the commitment text all dereference it, so the adapter needs that
	 * host.
	 */
	private MyTasksActivity activity;
	/**
	 * prefs Shared preference object.
	 */
	public SharedPreferences prefs = null;

	DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI.getInstance();
	/**
	 * Together with an outstanding task, a null value or "N" (any case) selects the closure/return
	 * flow instead of the normal status flow.
	 */
	String wm_forceaccept_outstanding_task = null;
	String assertString = "{\"asset\":{\"id\":5,\"name\":null,\"serialNumber\":\"1007ABCD1977\",\"make\":\"Ford\",\"model\":\"Capri\"}}";

	/**
	 * 
	 * TaskArrayAdapter Constructor set the values to prefs variable.
	 * 
	 * @param context
	 *            Context passed as param.
	 * @param tasks
	 *            Tasks List passed as param.
	 * @param isNearbyTab
	 *            Boolean isNearbyTab passed as param.
	 */
	public TaskArrayAdapter(Context context, List<Task> tasks,
			boolean isNearbyTab) {
		// Hands the row layout and the task list to ArrayAdapter, which supplies the item count
		// and items over that same list.
		super(context, R.layout.task_list_layout, tasks);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.taskList = tasks;
		this.nearByTab = isNearbyTab;
		if (context instanceof MyTasksActivity) {
			this.activity = (MyTasksActivity) context;
		}
		// Wraps the default shared preferences of the application context. The keys read here
		// ("workStartedDate", "Employee" and the force-accept flag) therefore come from that store
		// through the same wrapper.
		prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager
						.getDefaultSharedPreferences(ApplicationContextProvider
								.getContext()));
		// Cached for the adapter's lifetime. Button 1's click re-reads the flag, but the row
		// labels, button 2 and the dialogs use this cached value.
		wm_forceaccept_outstanding_task = prefs.getString(
				"wm_forceaccept_outstanding_task", null);
	}

	/**
	 * Parse assets details and export to string
	 * 
	 * @param task
	 * 
	 * @return assets
	 */
	private String parseAndShowAssets(Task task) {
		// Collects the non-empty serial number, make, model and name, in that order, each followed
		// by ", ".
		StringBuilder assetStructure = new StringBuilder();
		String assets = "";
		// getMetaInfo() is dereferenced without a null check; getView calls this method only after
		// confirming that metaInfo and the asset are non-null.
		if (task.getMetaInfo().getAsset() != null) {
			if (task.getMetaInfo().getAsset().getSerialNumber() != null
					&& !task.getMetaInfo().getAsset().getSerialNumber()
							.equals("")) {
				assetStructure.append(task.getMetaInfo().getAsset()
						.getSerialNumber());
				assetStructure.append(", ");
			}

			if (task.getMetaInfo().getAsset().getMake() != null
					&& !task.getMetaInfo().getAsset().getMake().equals("")) {
				assetStructure.append(task.getMetaInfo().getAsset().getMake());
				assetStructure.append(", ");
			}

			if (task.getMetaInfo().getAsset().getModel() != null
					&& !task.getMetaInfo().getAsset().getModel().equals("")) {
				assetStructure.append(task.getMetaInfo().getAsset().getModel());
				assetStructure.append(", ");
			}

			if (task.getMetaInfo().getAsset().getName() != null
					&& !task.getMetaInfo().getAsset().getName().equals("")) {
				assetStructure.append(task.getMetaInfo().getAsset().getName());
				assetStructure.append(", ");
			}
		}
		// Drops the trailing ", ". Example: serial "S1", empty make, model "M" and null name build
		// "S1, M, ", which becomes "S1, M".
		if (assetStructure.length() > 0) {
			assets = assetStructure
					.substring(0, assetStructure.length() - 2);
		}
		// Returns an empty string when there is no asset or when every field is null or empty.
		return assets;
	}

	/**
	 * getView is used to get view of different elements
	 * 
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates a new row on each call, so no listener or visibility set for a previous task
		// carries over.
		View rowView = inflater.inflate(R.layout.task_list_layout, parent,
				false);
		LinearLayout taskTimeRemainingLayout = (LinearLayout) rowView.findViewById(R.id.taskTimeRemaininglayout);
		// ui elements
		TextView estimatedTimeRemaining = (TextView) rowView.findViewById(R.id.taskRemainingTime);
		TextView externalTaskRef = (TextView) rowView.findViewById(R.id.taskReference);
		TextView taskTitle = (TextView) rowView.findViewById(R.id.taskTitle);
		TextView address = (TextView) rowView.findViewById(R.id.taskAddress);
		TextView duration = (TextView) rowView.findViewById(R.id.taskDurationtime);
		TextView assertNumber = (TextView) rowView.findViewById(R.id.taskassertlabel);
		TextView taskTimeSheetTime = (TextView) rowView.findViewById(R.id.taskTimeSheetTime);
		ImageView taskStatus = (ImageView) rowView.findViewById(R.id.taskstatusImage);
		ImageView taskPriority = (ImageView) rowView.findViewById(R.id.taskpriorityImage);
		ImageView taskSyncStatus = (ImageView) rowView.findViewById(R.id.taskProgressionStatusImage);
		final Button taskProgressionButton1 = (Button) rowView.findViewById(R.id.taskaction_button1);
		final Button taskProgressionButton2 = (Button) rowView.findViewById(R.id.taskaction_button2);
		TextView taskStatusText = (TextView) rowView.findViewById(R.id.taskCloseStatus);
		TextView customerReferenceLabel = (TextView) rowView.findViewById(R.id.taskCustomer);
		LinearLayout taskassertLayout = (LinearLayout) rowView.findViewById(R.id.taskassetLayout);

		// The list item supplies only the id; everything shown on the card comes from
		// originalTask.
		final Task currentTask = taskList.get(position);

		// If the store has no task with this id, the whole block below is skipped and the row
		// keeps its layout defaults and has no listeners.
		final Task originalTask = DelegateTaskAPI.getInstance().getTask(
				currentTask.getTaskId());
		if (originalTask != null) {
			// Unless the task has both metaInfo and an asset, the asset line is hidden rather than
			// shown empty.
			if (originalTask.getMetaInfo() != null
					&& originalTask.getMetaInfo().getAsset() != null) {
				assertNumber.setText(parseAndShowAssets(originalTask).toString());
			} else {
				taskassertLayout.setVisibility(View.GONE);
			}
			externalTaskRef
					.setText(originalTask.getExternalTaskReference());
			if (originalTask.getTitle() != null) {
				taskTitle.setText(originalTask.getTitle());
			} else {
				taskTitle.setText("");
			}
			// Remaining time shows only when it is positive. It is cast to int and formatted in
			// hours and minutes: for example, 90 gives one hour and 30 minutes followed by "
			// left".
			if(originalTask.getEstimatedTimeRemaining() > 0){
				taskTimeRemainingLayout.setVisibility(View.VISIBLE);
				estimatedTimeRemaining.setText(getCustomTaskDuration((int) originalTask.getEstimatedTimeRemaining())+ " left");
			}else{
				taskTimeRemainingLayout.setVisibility(View.GONE);
			}

			// Status codes pick the status icon; an unknown code leaves the layout's default
			// image. The checks are separate ifs, but at most one can match a given code.
			if (originalTask.getTaskStatus().equalsIgnoreCase("FDS")) {
				taskStatus.setBackgroundResource(R.drawable.dispatched);
			}
			if (originalTask.getTaskStatus().equalsIgnoreCase("DIS")) {
				taskStatus.setBackgroundResource(R.drawable.accepted);
			}
			if (originalTask.getTaskStatus().equalsIgnoreCase("ONR")) {
				taskStatus.setBackgroundResource(R.drawable.travel);
			}
			if (originalTask.getTaskStatus().equalsIgnoreCase("INP")) {
				taskStatus.setBackgroundResource(R.drawable.onsite);
			}
			if (originalTask.getTaskStatus().equalsIgnoreCase("COM")) {
				taskStatus.setBackgroundResource(R.drawable.closed);
			}
			if (originalTask.getTaskStatus().equalsIgnoreCase("INC")) {
				taskStatus.setBackgroundResource(R.drawable.incomplete);
			}

			// Only the first address is used. With a city it goes through the country formatter;
			// without a city, only the country is shown.
			if (originalTask.getAddresses() != null) {
				if (originalTask.getAddresses()[0].getCity() != null) {

					address.setText(constructAddress(originalTask));
				} else {
					address.setText(originalTask.getAddresses()[0].getCountry());
				}
			} else {
				address.setText("Address not defined");
			}

			// Lower importance numbers mean higher priority. 7 or less shows high, 15 or more
			// shows low, and 8 to 14 shows normal (for example, 10 is normal).
			if (originalTask.getImportance() <= 7) {
				taskPriority.setBackgroundResource(R.drawable.high);
			} else if (originalTask.getImportance() >= 15) {
				taskPriority.setBackgroundResource(R.drawable.low);
			} else
				taskPriority.setBackgroundResource(R.drawable.normal);
			// The adjusted duration wins when it is positive; otherwise the planned duration is
			// shown.
			duration.setText(getCustomTaskDuration((originalTask.getAdjustedDuration() > 0) ? originalTask
					.getAdjustedDuration() : originalTask.getDuration()));
			taskTimeSheetTime.setText(taskCommitment(originalTask));

			final String taskStatus2 = originalTask.getTaskStatus();
			// The closed-status text stays hidden unless the status turns out below to be COM or
			// INC.
			taskStatusText.setVisibility(View.INVISIBLE);

			// This rule for button 2 runs only when the user lacks the rejection capability. The
			// button is hidden for outstanding tasks and for FDS, and shown otherwise. With the
			// capability, the layout's default visibility applies.
			if (!TechAuthorizationUtil
					.hasCapability("myTasksAllowTaskRejectionAccess")) {
				if (!(originalTask.getOutstandingTask() == 1)
						&& !taskStatus2.equalsIgnoreCase("FDS")) {
					taskProgressionButton2.setVisibility(View.VISIBLE);
				} else {
					taskProgressionButton2.setVisibility(View.GONE);
				}
			}
			// Outstanding tasks, when force-accept is unset or "N", skip the normal flow whatever
			// their status: button 1 opens closure and button 2 returns the task.
			if ((originalTask.getOutstandingTask() == 1)
					&& (wm_forceaccept_outstanding_task == null || (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task
							.equalsIgnoreCase("N")))) {
				taskProgressionButton1
						.setText(context.getString(R.string.enter_closure_info));
				taskProgressionButton2.setText(context
						.getString(R.string.return_task));
			} else {

				// In the normal flow, labels name the next step for each status. COM and INC hide
				// both buttons and show the status text instead. Unknown statuses keep the
				// layout's labels.
				if (taskStatus2.equalsIgnoreCase("FDS")) {
					taskProgressionButton1.setText(context
							.getString(R.string.accept_task));
					taskProgressionButton2.setText(context
							.getString(R.string.reject_task));

				} else if (taskStatus2.equalsIgnoreCase("DIS")) {
					taskProgressionButton1.setText(context
							.getString(R.string.travel_task));
					taskProgressionButton2.setText(context
							.getString(R.string.onsite_task));

				} else if (taskStatus2.equalsIgnoreCase("ONR")) {
					taskProgressionButton1.setText(context
							.getString(R.string.onsite_task));
					taskProgressionButton2.setText(context
							.getString(R.string.quit_task));

				} else if (taskStatus2.equalsIgnoreCase("INP")) {
					taskProgressionButton1
							.setText(context
									.getString(R.string.enter_closure_info));
					taskProgressionButton2.setText(context
							.getString(R.string.supend_task));

				} else if (taskStatus2.equalsIgnoreCase("COM")) {
					taskProgressionButton1.setVisibility(View.GONE);
					taskProgressionButton2.setVisibility(View.GONE);
					taskStatusText.setVisibility(View.VISIBLE);

				} else if (taskStatus2.equalsIgnoreCase("INC")) {
					taskProgressionButton1.setVisibility(View.GONE);
					taskProgressionButton2.setVisibility(View.GONE);
					taskStatusText.setVisibility(View.VISIBLE);

				}
			}

			// Also wires the sync icon so that tapping it opens the progression-status screen.
			showTaskStatusIcon(position, taskSyncStatus, originalTask);
			// Customer Reference
			customerReferenceLabel.setText(originalTask
					.getCustomerReference());
			// Today's date as yyyy-MM-dd, captured when the row is built. It is compared with the
			// stored "workStartedDate", which storingWorkStartedInPreferences writes in the same
			// format.
			Date date = new Date();
			final String workStartedDate = new SimpleDateFormat("yyyy-MM-dd")
					.format(date);
			// Midnight today, the start of the timesheet window for day-shift employees.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date workShiftStartDate = null;
			Date workShiftEndDate = null;

			// Night-shift employees use the window from Utils.getNightshiftDay(1) and (2) instead;
			// day-shift queries pass a null end.
			workShiftStartDate = Utils.getNightshiftDay(1);
			workShiftEndDate = Utils.getNightshiftDay(2);

			// 2015 is the timesheet event definition of the work shift
			final List<TimeSheet> timeSheets = DelegateTimeSheetAPI.getInstance()
					.getTimeSheetDetailsByDate(
							new int[] { 2015 },
							(activity.isNightShiftEmp() ? workShiftStartDate
									: cal.getTime()),
							(activity.isNightShiftEmp() ? workShiftEndDate
									: null), 0L);

			// Button 1 proceeds at once when a shift timesheet with a start time exists or work
			// was already marked started today. Otherwise it prompts, except for an FDS task
			// labelled accept, reject or return.
			taskProgressionButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					System.out.println(
							"workStartedDate ===>>>> " + workStartedDate
									+ " date in preferences ==>>> "
									+ prefs.getString("workStartedDate", ""));
					// A shift timesheet with a recorded start time means work has begun, so no
					// prompt is needed.
					if (timeSheets != null && timeSheets.size() != 0
							&& timeSheets.get(0).getEventOccuredStartDt() != null) {
						taskProgressionButton1(v);
					} else if (prefs.getString("workStartedDate", "") != null
							&& !prefs.getString("workStartedDate", "")
									.equalsIgnoreCase(workStartedDate)) {
						// An FDS task can be accepted or returned without the start-of-work
						// prompt; any other action taken before work starts shows the dialog.
						if (originalTask.getTaskStatus().equalsIgnoreCase("FDS")
								&& (taskProgressionButton1
										.getText()
										.toString()
										.equalsIgnoreCase(
												context.getString(R.string.reject_task))
										|| taskProgressionButton1
												.getText()
												.toString()
												.equalsIgnoreCase(
														context.getString(R.string.return_task)) || taskProgressionButton1
										.getText()
										.toString()
										.equalsIgnoreCase(
												context.getString(R.string.accept_task)))) {
							taskProgressionButton1(v);
						} else
						{
							// "Later" performs the action and stores today's date, so the prompt
							// is not shown again today. "Yes" opens the timesheet screen to record
							// the shift start and does not perform the action.
							new AlertDialog.Builder(
									new ContextThemeWrapper(activity,
											R.style.WelvavexDialog))
									.setMessage(
											context.getText(R.string.work_notstarted_alertmessage))
									.setTitle(
											context.getText(R.string.alert))
									.setPositiveButton(
											context.getText(R.string.later),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													taskProgressionButton1(v);
													storingWorkStartedInPreferences();
													dialog.cancel();
												}
											})
									.setNegativeButton(
											context.getText(R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													startTimesheetGenericActivity();
													dialog.cancel();
												}
											}).show();
						}
					} else {
						// The stored date equals today, so work has already been acknowledged.
						taskProgressionButton1(v);
					}
				}

				// Performs button 1's action for the task at this position. The task is reloaded
				// from the store, so a status changed since the row was drawn is the one used.
				private void taskProgressionButton1(final View v) {
					DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI
							.getInstance();
					// Both buttons stay disabled for 3000 ms after a click and are re-enabled
					// below, which blocks a second progression from a double tap on either button.
					taskProgressionButton1.setEnabled(false);
					taskProgressionButton2.setEnabled(false);
					Task taskMaster = delegateTaskAPI
							.getTask(taskList.get(position).getTaskId());
					String taskStatus = taskMaster.getTaskStatus();

					// Re-read here rather than taken from the cached field, so a changed flag
					// takes effect without rebuilding the adapter.
					String wm_forceaccept_outstanding_task = prefs.getString(
							"wm_forceaccept_outstanding_task", null);

					Log.printLog(
							this,
							"taskProgressionButton1 - onclick - taskStatus and position - "
									+ taskStatus + ", " + position);

					// Outstanding tasks under the closure flow, and INP tasks, go to the close
					// screen instead of a status change.
					if (((taskMaster.getOutstandingTask() == 1) && (wm_forceaccept_outstanding_task == null || (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task
							.equalsIgnoreCase("N"))))
							|| taskStatus.equalsIgnoreCase("INP")) {

						Intent intent = new Intent(context,
								TaskCloseActivity.class);
						// Removes task dates and times left over from an earlier close, so the
						// close screen starts without them.
						clearingTaskDatePref();
						intent.putExtra("closeTaskObject",
								taskList.get(position));
						context.startActivity(intent);

					} else {
						// Maps the current status to the next method: FDS to acceptTask, DIS to
						// onRoute, ONR to onSite. Other statuses leave it null, so nothing is
						// saved or sent, though the buttons are still locked for 3 s.
						String progressMethod = null;
						if (taskStatus.equalsIgnoreCase("FDS")) {
							progressMethod = context
									.getString(R.string.acceptTask);
						} else if (taskStatus.equalsIgnoreCase("DIS")) {
							progressMethod = context
									.getString(R.string.onRoute);
						} else if (taskStatus.equalsIgnoreCase("ONR")) {
							progressMethod = context.getString(R.string.onSite);
						}

						TaskProgression taskProgression = new TaskProgression();
						taskProgression.setTaskId(taskMaster.getTaskId());
						taskProgression.setMethod(progressMethod);
						if (progressMethod != null) {

							// The status is advanced locally before saving; for example, an FDS
							// task becomes DIS. updateUI then sets the same status again and
							// repaints the card.
							if (taskProgression.getMethod().equals(
									context.getString(R.string.acceptTask))) {
								taskMaster.setTaskStatus("DIS");
							} else if (taskProgression.getMethod().equals(
									context.getString(R.string.onRoute))) {
								taskMaster.setTaskStatus("ONR");
							} else if (taskProgression.getMethod().equals(
									context.getResources().getString(
											R.string.onSite))) {
								taskMaster.setTaskStatus("INP");
							}

							// The task is saved before the progression is sent and before updateUI
							// reloads it from the store.
							delegateTaskAPI.updateTask(taskMaster);
							activity.sendTaskProgressionWithOutReturnAction(taskProgression);

							updateUI(taskProgression, position, v);

						}
					}

					// Re-enables both buttons once the 3 s lock ends; posting through the view
					// runs this on the UI thread.
					taskProgressionButton1.postDelayed(new Runnable() {
						@Override
						public void run() {

							taskProgressionButton1.setEnabled(true);
							taskProgressionButton2.setEnabled(true);
						}
					}, 3000L);
				}
			});

			// Button 2 uses the same start-of-work gate as button 1, with its own rule for which
			// actions may skip the prompt.
			taskProgressionButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (timeSheets != null && timeSheets.size() != 0
							&& timeSheets.get(0).getEventOccuredStartDt() != null) {
						taskProgressionButton2(v);
					} else if (prefs.getString("workStartedDate", "") != null
							&& !prefs.getString("workStartedDate", "")
									.equalsIgnoreCase(workStartedDate)) {

						// Because && binds tighter than ||, the prompt shows for a non-outstanding
						// task unless its label is reject, and for an outstanding task unless its
						// label is return or accept. Otherwise the action runs directly.
						if (originalTask.getOutstandingTask() == 0
								&& !taskProgressionButton2
										.getText()
										.toString()
										.equalsIgnoreCase(
												context.getString(R.string.reject_task))
								|| (originalTask.getOutstandingTask() == 1 && (!taskProgressionButton2
										.getText()
										.toString()
										.equalsIgnoreCase(
												context.getString(R.string.return_task)) && !taskProgressionButton2
										.getText()
										.toString()
										.equalsIgnoreCase(
												context.getString(R.string.accept_task))))) {
							new AlertDialog.Builder(
									new ContextThemeWrapper(activity,
											R.style.WelvavexDialog))
									.setMessage(
											context.getText(R.string.work_notstarted_alertmessage))
									.setTitle(
											context.getText(R.string.alert))
									.setPositiveButton(
											context.getText(R.string.later),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													taskProgressionButton2(v);
													storingWorkStartedInPreferences();
													dialog.cancel();
												}
											})
									.setNegativeButton(
											context.getText(R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													startTimesheetGenericActivity();
													dialog.cancel();
												}
											}).show();
						} else {
							taskProgressionButton2(v);
						}
					} else {
						taskProgressionButton2(v);
					}
				}

				// Performs button 2's action for the reloaded task: reject or return, go on site,
				// or abort travel or suspend, depending on status and the outstanding flag.
				private void taskProgressionButton2(final View v) {
					taskProgressionButton1.setEnabled(false);
					taskProgressionButton2.setEnabled(false);
					DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI
							.getInstance();

					Task taskMaster = delegateTaskAPI
							.getTask(taskList.get(position).getTaskId());

					String taskStatus = taskMaster.getTaskStatus();
					String progressMethod = null;

					Log.printLog(
							this,
							"taskProgressionButton2 - onclick - taskStatus and position - "
									+ taskStatus + ", " + position);
					// Uses the force-accept value cached in the constructor. Outstanding tasks
					// under the closure flow always map to rejectTask, whose dialog then shows the
					// return message.
					if ((taskMaster.getOutstandingTask() == 1)
							&& (wm_forceaccept_outstanding_task == null || (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task
									.equalsIgnoreCase("N")))) {
						progressMethod = context
								.getString(R.string.rejectTask);
					} else {
						// In the normal flow, FDS rejects, DIS goes straight on site, and ONR and
						// INP map to onRouteAborted.
						if (taskStatus.equalsIgnoreCase("FDS")) {
							progressMethod = context
									.getString(R.string.rejectTask);
						} else if (taskStatus.equalsIgnoreCase("DIS")) {
							progressMethod = context.getString(R.string.onSite);
						} else if (taskStatus.equalsIgnoreCase("ONR")
								|| taskStatus.equalsIgnoreCase("INP")) {
							progressMethod = context
									.getString(R.string.onRouteAborted);
						}
					}

					TaskProgression taskProgression = new TaskProgression();
					taskProgression.setTaskId(taskMaster.getTaskId());
					taskProgression.setMethod(progressMethod);
					if (progressMethod != null) {

						// Rejecting, and anything from INP (a suspend), needs confirmation, so the
						// task is handed to alerTaskDialog without a local status change.
						if (progressMethod
								.equalsIgnoreCase(context
										.getString(R.string.rejectTask))
								|| taskStatus.equalsIgnoreCase("INP")) {
							alerTaskDialog(taskProgression, position, v,
									taskMaster);
						} else {

							if (taskProgression.getMethod().equals(
									context.getString(R.string.onSite))) {
								// DIS goes straight to INP, skipping the travel step.
								taskMaster.setTaskStatus("INP");
							} else if (taskProgression
									.getMethod()
									.equals(context
											.getString(R.string.onRouteAborted))) {
								// Aborting travel sends the task back to DIS and tags the
								// progression with the quit label text.
								taskMaster.setTaskStatus("DIS");
								MetaInfo metaInfo = new MetaInfo();
								metaInfo.setTaskProgressionString(context
										.getString(R.string.quit_task));
								taskProgression.setMetaInfo(metaInfo);
							} else if (taskProgression
									.getMethod()
									.equals(context
											.getString(R.string.rejectTask))) {
								taskMaster.setTaskStatus("RET");
								taskMaster.setActive(0);
							}

							delegateTaskAPI.updateTask(taskMaster);
							activity.sendTaskProgressionWithOutReturnAction(taskProgression);
							updateUI(taskProgression, position, v);
						}

					}

					// Releases the same 3 s lock as button 1.
					taskProgressionButton2.postDelayed(new Runnable() {
						@Override
						public void run() {
							taskProgressionButton1.setEnabled(true);
							taskProgressionButton2.setEnabled(true);
						}
					}, 3000L);
				}

			});

		}
		// Returned even when the task was not found, in which case the row is left unfilled.
		return rowView;
	}

	/**
	 * Method to start Time SheetActivity Storing Work Started Time
	 */
	private void startTimesheetGenericActivity() {
		// Builds a timesheet carrying the employee's resource, device and client ids and event
		// definition 2015, and opens the timesheet screen with it.
		TimeSheet ts = new TimeSheet();
		// The employee is stored as JSON under "Employee" and parsed with Gson. Its fields are
		// read without a null check, so that entry must be present.
		String gsonString = prefs.getString(
				"Employee", "");
		Gson gson = new Gson();
		Employee employee = gson.fromJson(gsonString, Employee.class);
		ts.setPersonId(employee.getResourceId());
		ts.setSensorId(employee.getDeviceId());
		ts.setTenantId(employee.getClientId());
		ts.setEventDefinitionId(2015);
		Intent intent = new Intent(activity,
				TimeSheetGenericActivity.class);
		intent.putExtra("timesheet", ts);
		// The date is stored before the screen opens, so the prompt will not reappear today even
		// if the user backs out.
		storingWorkStartedInPreferences();
		context.startActivity(intent);
	}

	/**
	 * Method For storing work started date & time in preferences
	 */
	private void storingWorkStartedInPreferences() {
		SharedPreferences storingWorkStartedPrefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager
						.getDefaultSharedPreferences(ApplicationContextProvider
								.getContext()));
		// The format must stay yyyy-MM-dd to match the comparison in getView.
		Date startedAt = new Date();
		String workStartedDate = new SimpleDateFormat("yyyy-MM-dd")
				.format(startedAt);
		storingWorkStartedPrefs.edit();
		SharedPreferences.Editor editor = storingWorkStartedPrefs.edit();
		editor.putString("workStartedDate", workStartedDate);
		// commit writes synchronously, so a row built right afterwards sees the new date.
		editor.commit();
	}

	/**
	 * Method for Show Sync Or Unsync Status Images
	 * 
	 * @param position
	 * @param taskSyncStatus
	 * @param originalTask
	 */
	private void showTaskStatusIcon(int position, ImageView taskSyncStatus,
			Task originalTask) {

		if (originalTask != null) {
			DelegateTaskAPI delegateTaskAPI = DelegateTaskAPI.getInstance();
			// Progressions are fetched by sync flag: 0 for unsynchronised and 1 for synchronised.
			List<TaskProgression> unsynchedTaskProgression = delegateTaskAPI
					.getTaskProgressionForTaskIdWithSync(
							originalTask.getTaskId(), 0);
			List<TaskProgression> synchedTaskProgression = delegateTaskAPI
					.getTaskProgressionForTaskIdWithSync(
							originalTask.getTaskId(), 1);
			DelegatePartsCatalogAPI.getInstance().getTaskPartsListByTaskId(originalTask.getTaskId());
			List<TaskExtention> unsynchedTaskExtentions = DelegateTaskAPI
					.getInstance().getTaskExtentionUnsynchedListForTask(
							originalTask.getTaskId());

			int templateStatus = 0; // 0 - none , 1 - unsynced , 2 - Synced

			List<TemplateDataInfo> templateDataList = null;

			// Template data is loaded only when the task names at least one template id.
			if (originalTask.getMetaInfo() != null
					&& originalTask.getMetaInfo().getTemplateIdArray() != null
					&& originalTask.getMetaInfo().getTemplateIdArray().length > 0) {

				templateDataList = DelegateTemplateAPI.getInstance()
						.getTemplateDataListByTemplateIdArrayAndTaskId(
								originalTask.getMetaInfo().getTemplateIdArray(),
								originalTask.getTaskId());

			}

			// A single template entry with sync status 0 makes the templates unsynced (1);
			// otherwise they are all synced (2).
			if (templateDataList != null && templateDataList.size() > 0) {
				boolean hasUnsynched = false;
				for (TemplateDataInfo templateDataInfo : templateDataList) {
					if (templateDataInfo.getSyncStatus() == 0) {
						hasUnsynched = true;
						break;
					}
				}
				if (hasUnsynched) {
					templateStatus = 1;
				} else {
					templateStatus = 2;
				}
			}

			int taskHoursSyncStatus = 0; // 0 - none , 1 -unsynced , 2 - Synced
			// Hours status is unsynced (1) if any progression awaits sync or metaInfo reports 0.
			// It is synced (2) if nothing is pending and something was synced, or metaInfo reports
			// 1. Otherwise it stays 0.
			if ((unsynchedTaskProgression != null && unsynchedTaskProgression
					.size() > 0)
					|| (originalTask.getMetaInfo() != null && originalTask
							.getMetaInfo().getTaskHoursSyncStatus() == 0)) {
				taskHoursSyncStatus = 1;
			} else if (((unsynchedTaskProgression != null && (unsynchedTaskProgression
					.size() == 0)) && (synchedTaskProgression != null && synchedTaskProgression
					.size() > 0))
					|| (originalTask.getMetaInfo() != null && originalTask
							.getMetaInfo().getTaskHoursSyncStatus() == 1)) {
				taskHoursSyncStatus = 2;
			}

			int taskExtentionSyncStatus = 0; // 0 - none , 1 -unsynced , 2-
												// Synced

			if (unsynchedTaskExtentions != null
					&& unsynchedTaskExtentions.size() > 0) {
				// Extensions have only an unsynced state; there is no synced value for them.
				taskExtentionSyncStatus = 1;
			}

			// Any unsynced source wins and shows the unsync icon. Example: synced templates (2),
			// empty progression lists with null metaInfo (hours 0) and no extensions show the sync
			// icon. If all three are 0, the icon is hidden.
			if (taskExtentionSyncStatus == 1 || templateStatus == 1
					|| taskHoursSyncStatus == 1) {
				taskSyncStatus.setVisibility(View.VISIBLE);
				taskSyncStatus.setImageResource(R.drawable.task_unsync);
			} else if ((templateStatus == 2 && taskHoursSyncStatus != 1 && taskExtentionSyncStatus != 1) || 
					taskHoursSyncStatus == 2 && templateStatus != 1 && taskExtentionSyncStatus != 1) { // synched
				taskSyncStatus.setVisibility(View.VISIBLE);
				taskSyncStatus.setImageResource(R.drawable.task_sync);
			} else {
				taskSyncStatus.setVisibility(View.GONE);
			}

			// Show Task Progress Status here
			callingTaskSyncPage(position, taskSyncStatus);
		}

	}

	/**
	 * Calling Task Progression Method
	 * 
	 * @param position
	 * @param taskSyncStatus
	 */
	private void callingTaskSyncPage(final int position,
			ImageView taskSyncStatus) {
		// The listener reads taskList at click time, so it opens whatever task then sits at this
		// position, with fromCloseScreen set to false.
		taskSyncStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						TaskProgressionStatusActivity.class);
				intent.putExtra("task", taskList.get(position));
				intent.putExtra("fromCloseScreen", false);
				context.startActivity(intent);
			}
		});

	}

	/**
	 * Method For Task Duration
	 * 
	 * @param duration
	 * @return
	 */
	private String getCustomTaskDuration(long duration) {
		// Splits the minutes into whole hours (min) and remaining minutes (leftHours). Example:
		// 135 gives min 2 and leftHours 15, which takes the plural-hours-and-minutes branch.
		int taskDurationInMin = (int) duration;
		int min = taskDurationInMin / 60;
		int leftHours = taskDurationInMin % 60;
		String textDuration = null;
		// The singular unit is used for exactly one hour. With no whole hours, only minutes are
		// shown: 45 gives "45" and the minutes label, then the ofwork text, which is appended with
		// no space before it.
		if (min > 0) {
			if (min == 1 && leftHours == 0) {
				textDuration = min + " " + context.getString(R.string.hour)
						+ context.getString(R.string.ofwork);
			} else if (min == 1 && leftHours > 0) {
				textDuration = min + " " + context.getString(R.string.hour)
						+ " " + context.getString(R.string.and) + " "
						+ leftHours + " " + context.getString(R.string.minutes)
						+ context.getString(R.string.ofwork);

			} else if (min > 1 && leftHours == 0) {

				textDuration = min + " " + context.getString(R.string.hours)
						+ context.getString(R.string.ofwork);
			} else if (min > 1 && leftHours > 0) {

				textDuration = min + " " + context.getString(R.string.hours)
						+ " " + context.getString(R.string.and) + " "
						+ leftHours + " " + context.getString(R.string.minutes)
						+ context.getString(R.string.ofwork);
			}

		} else {
			textDuration = leftHours + " " + context.getString(R.string.minutes)
					+ context.getString(R.string.ofwork);
		}

		return textDuration;
	}

	/**
	 * Clear The Task Date Preferences
	 */
	private void clearingTaskDatePref() {
		// Replaces the shared prefs field with a fresh wrapper over the same default preferences
		// before removing the four task date and time keys.
		prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				PreferenceManager
						.getDefaultSharedPreferences(ApplicationContextProvider
								.getContext()));
		// Each removal is committed separately and synchronously.
		prefs.edit().remove("taskStartDate").commit();
		prefs.edit().remove("taskEndDate").commit();
		prefs.edit().remove("taskStartTime").commit();
		prefs.edit().remove("taskEndTime").commit();

	}

	/**
	 * Construct Address
	 * 
	 * @param originalTask
	 * @return addressFormatter
	 */
	private String constructAddress(Task originalTask) {
		// The formatter is chosen by the first address's country.
		AddressFormatter addressFormatter = AddressFormatter
				.getInstance(originalTask.getAddresses()[0].getCountry());
		Address address = new Address();
		address.setStreetAddress(originalTask.getAddresses()[0]
				.getStreetAddress());
		address.setCity(originalTask.getAddresses()[0].getCity());
		address.setCounty(originalTask.getAddresses()[0].getCounty());
		address.setState(originalTask.getAddresses()[0].getState());
		address.setCountry(originalTask.getAddresses()[0].getCountry());
		address.setCode(originalTask.getAddresses()[0].getCode());
		address.setFlatNumber(originalTask.getAddresses()[0].getHouseNoOrName());
		// The street line becomes "cross/street" when both parts exist: "Elm" and "Main" give
		// "Elm/Main". A cross street alone leaves a trailing slash. This value replaces the street
		// address set above.
		StringBuffer street = new StringBuffer();
		if (originalTask.getAddresses()[0].getCrossStreetName() != null) {
			street.append(originalTask.getAddresses()[0].getCrossStreetName());
			street.append("/");
		}
		if (originalTask.getAddresses()[0].getStreetAddress() != null) {
			street.append(originalTask.getAddresses()[0].getStreetAddress());
		}
		address.setStreetAddress(street.toString());

		return addressFormatter.format(address);
	}

	/**
	 * Method used to update UI of progression status Change work started date
	 * 
	 * @param progression
	 * @param position
	 * @param v
	 */
	protected void updateUI(TaskProgression progression, int position, View v) {
		String method = null;
		// Walks up from the clicked button to its LinearLayout parent, then a FrameLayout, then
		// the card FrameLayout. The row layout must keep this nesting or the casts fail.
		LinearLayout lineLayout = (LinearLayout) v.getParent();
		FrameLayout frmlayout = (FrameLayout) lineLayout.getParent();
		FrameLayout card = (FrameLayout) frmlayout.getParent();
		Button taskProgressionButton1 = (Button) lineLayout
				.findViewById(R.id.taskaction_button1);
		Button taskProgressionButton2 = (Button) lineLayout
				.findViewById(R.id.taskaction_button2);
		ImageView taskStatus = (ImageView) card
				.findViewById(R.id.taskstatusImage);
		ImageView taskSyncStatus = (ImageView) card
				.findViewById(R.id.taskProgressionStatusImage);

		// Reloads the saved task; the status set below is written back to the store at the end of
		// this method.
		Task task = DelegateTaskAPI.getInstance().getTask(
				progression.getTaskId());

		task.getTaskStatus();
		method = progression.getMethod();

		// Refreshes the sync icon, since the progression just sent now counts as unsynced.
		showTaskStatusIcon(position, taskSyncStatus, task);

		Log.printLog(this, "updateUI progressMethod - " + method);

		// The branches compare against literal method names, while callers build methods from
		// string resources. The card repaints only if the resource values equal these literals.
		if (method.equals("acceptTask")) {
			// After an accept, an outstanding task under the closure flow keeps the closure and
			// return labels, and its status is not changed here.
			if (task.getOutstandingTask() == 1
					&& (wm_forceaccept_outstanding_task == null || (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task
							.equalsIgnoreCase("N")))) {
				taskProgressionButton1
						.setText(context.getString(R.string.enter_closure_info));
				taskProgressionButton2.setText(context
						.getString(R.string.return_task));
			} else {

				task.setTaskStatus("DIS");

				taskProgressionButton1.setText(context
						.getString(R.string.travel_task));
				taskProgressionButton2.setText(context
						.getString(R.string.onsite_task));
			}
			taskStatus.setBackgroundResource(R.drawable.accepted);
		} else if (method.equals("onRoute")) {

			task.setTaskStatus("ONR");
			taskProgressionButton1.setText(context
					.getString(R.string.onsite_task));
			taskProgressionButton2
					.setText(context.getString(R.string.quit_task));
			taskStatus.setBackgroundResource(R.drawable.travel);
		} else if (method.equals("onSite")) {

			task.setTaskStatus("INP");
			taskProgressionButton1
					.setText(context.getString(R.string.enter_closure_info));
			taskProgressionButton2.setText(context
					.getString(R.string.supend_task));
			taskStatus.setBackgroundResource(R.drawable.onsite);
		} else if (method.equals("onRouteAborted")) {

			// An aborted trip and a confirmed suspend both land back in DIS, with the travel and
			// on-site labels.
			task.setTaskStatus("DIS");
			taskProgressionButton1.setText(context
					.getString(R.string.travel_task));
			taskProgressionButton2.setText(context
					.getString(R.string.onsite_task));
			taskStatus.setBackgroundResource(R.drawable.accepted);
		} else if (method.equals("closeTaskComplete")) {
			// Closing clears the outstanding flag. Both closings use the closed icon and hide the
			// buttons with INVISIBLE, which keeps their space in the layout.
			task.setTaskStatus("COM");
			task.setOutstandingTask(0);
			taskProgressionButton1.setVisibility(View.INVISIBLE);
			taskProgressionButton2.setVisibility(View.INVISIBLE);
			taskStatus.setBackgroundResource(R.drawable.closed);
		} else if (method.equals("closeTaskIncomplete")) {
			task.setTaskStatus("INC");
			task.setOutstandingTask(0);
			taskProgressionButton1.setVisibility(View.INVISIBLE);
			taskProgressionButton2.setVisibility(View.INVISIBLE);
			taskStatus.setBackgroundResource(R.drawable.closed);
		} else if (method.equals("rejectTask")) {

		}

		// Saves whatever status this method set, which may differ from what the caller stored just
		// before.
		DelegateTaskAPI.getInstance().updateTask(task);

	}

	/**
	 * Task Commitment Checks Based on Id & shows Task Commitment
	 * 
	 * @param originalTask
	 * @return
	 */
	private String taskCommitment(Task originalTask) {

		// Date and time formats follow the device's locale and its 12/24-hour setting.
		java.text.DateFormat date_format = android.text.format.DateFormat
				.getDateFormat(this.context);
		java.text.DateFormat time_format = android.text.format.DateFormat
				.getTimeFormat(this.context);
		String taskCommitment = null;

		// Type S gives a start-by line and C a complete-by line, both from the commitment time. A
		// gives a two-line appointment window from the earliest and latest arrival. Missing dates
		// or any other type return null.
		if (originalTask.getCommitmentType().equalsIgnoreCase("S")
				&& originalTask.getCommitmentDateTime() != null) {
			taskCommitment = activity.getString(R.string.startby)
					+ " : "
					+ date_format
							.format(originalTask.getCommitmentDateTime())
					+ " "
					+ time_format
							.format(originalTask.getCommitmentDateTime());
		} else if (originalTask.getCommitmentType().equalsIgnoreCase("C")
				&& originalTask.getCommitmentDateTime() != null) {
			taskCommitment = activity.getString(R.string.completeby)
					+ " : "
					+ date_format
							.format(originalTask.getCommitmentDateTime())
					+ " "
					+ time_format
							.format(originalTask.getCommitmentDateTime());
		} else if (originalTask.getCommitmentType().equalsIgnoreCase("A")
				&& originalTask.getEarliestArrivalDateTime() != null
				&& originalTask.getLatestArrivalDateTime() != null) {

			taskCommitment = activity.getString(R.string.appointment)
					+ " : "
					+ "\n"
					+ activity.getString(R.string.start)
					+ " "
					+ date_format.format(originalTask
							.getEarliestArrivalDateTime())
					+ " "
					+ time_format.format(originalTask
							.getEarliestArrivalDateTime())
					+ "\n"
					+ activity.getString(R.string.end)
					+ "   "
					+ date_format.format(originalTask
							.getLatestArrivalDateTime())
					+ " "
					+ time_format.format(originalTask
							.getLatestArrivalDateTime());
		} else {

			taskCommitment = null;
		}
		return taskCommitment;
	}

	/**
	 * Method to show alert dialog message for different events
	 * 
	 * @param tp
	 * @param position
	 * @param v
	 * @param task
	 */
	private void alerTaskDialog(TaskProgression tp, int position, View v,
			Task task) {
		// Uses the platform's Holo dialog theme, unlike the start-of-work dialogs.
		AlertDialog.Builder alert = new AlertDialog.Builder(
				new ContextThemeWrapper(context,
						android.R.style.Theme_Holo_Dialog));
		constructAlert(alert, tp, position, v, task);
	}
	/**
	 * Method To show constructAlert Message for Task Reject and Suspend Tasks
	 * @param alert
	 * @param tp
	 * @param position
	 * @param v
	 * @param task
	 */		
	private void constructAlert(AlertDialog.Builder alert,
			final TaskProgression tp, final int position, final View v,
			final Task task) {

		// Defaults to the reject message. An outstanding reject under the closure flow gets the
		// return message, and an INP task gets the suspend message. An outstanding reject with
		// force-accept set to another value keeps the reject message.
		int alertMessage = R.string.rejectTask_message;

		if ((task.getOutstandingTask() == 1)
				&& tp.getMethod().equals(activity.getString(R.string.rejectTask))) {
			if (wm_forceaccept_outstanding_task == null
					|| (wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task
							.equalsIgnoreCase("N"))) {
				alertMessage = R.string.returnTask_message;
			}

		} else if (task.getTaskStatus().equalsIgnoreCase("INP")) {
			alertMessage = R.string.suspendTask_message;
		}

		SharedPreferences prefs = null;
		// Rejection reasons live in a separate preferences file, "taskRejectionReason", read
		// through the same wrapper.
		prefs = new ObscuredSharedPreferences(
				ApplicationContextProvider.getContext(),
				ApplicationContextProvider.getContext().getSharedPreferences(
						"taskRejectionReason", Context.MODE_PRIVATE));
		String object = prefs.getString("taskRejectionReasonList", null);
		// When a non-empty reasons list exists, a reject opens TaskRejectionReason for result
		// (request code 3) with the progression and task, and no dialog is shown. The progression
		// is not sent from here.
		if (object != null && !"[]".equalsIgnoreCase(object)
				&& tp.getMethod().equals(activity.getString(R.string.rejectTask))) {

			Intent intent = new Intent(activity,
					TaskRejectionReason.class);
			intent.putExtra("taskProgression", tp);
			intent.putExtra("task", task);
			activity.startActivityForResult(intent, 3);

		}

		else {

			alert.setMessage(context.getResources().getText(alertMessage))
					.setTitle(context.getResources().getText(R.string.task_alert))
					.setPositiveButton(
							context.getResources().getText(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// On "yes" for a suspend, the progression is tagged with the
									// suspend label and sent, and updateUI moves the task back to
									// DIS.
									if (task.getTaskStatus().equalsIgnoreCase("INP")
											&& !tp.getMethod().equals(
													activity.getString(R.string.rejectTask))) {
										MetaInfo metainfo = new MetaInfo();
										metainfo.setTaskProgressionString(context
												.getString(R.string.supend_task));
										tp.setMetaInfo(metainfo);
										activity.sendTaskProgressionWithOutReturnAction(tp);
										updateUI(tp, position, v);
									}

									else if (tp
											.getMethod()
											.equals(activity
													.getString(R.string.rejectTask))) {
										// On "yes" for a reject, the progression is sent first.
										// The task is then marked RET and inactive, saved, and the
										// whole list is reloaded so the task can leave it.
										activity.sendTaskProgressionWithOutReturnAction(tp);

										task.setTaskStatus("RET");
										task.setActive(0);
										DelegateTaskAPI.getInstance()
												.updateTask(task);
										activity.refreshAllTasks();
									}

									dialog.cancel();
								}
							})
					.setNegativeButton(context.getResources().getText(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// "No" only closes the dialog; the task and the progression
									// are left untouched.
									dialog.cancel();
								}
							}).show();
		}

	}
}
