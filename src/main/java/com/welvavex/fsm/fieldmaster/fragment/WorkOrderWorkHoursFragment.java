/*
 * Shows a work order's logged work hours per task, grouped by calendar day, in an expandable list.
 * onCreate reads the task, work-order text, an optional timesheet approval and preloaded task
 * hours from the fragment arguments. When no approval was passed and the device is online,
 * onCreateView asks DelegateTaskAPI for approvals and tasks; the replies come back as broadcasts
 * on RETURN_ACTION. setupAdapter turns the chosen task list into list groups through
 * generateTaskHoursAndTasks. That method also writes the span of the kept entries into the static
 * WorkOrderMainActivity.startDate and endDate, which the activity later uses to trigger a
 * date-filtered rebuild through onDataUpdate.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.WorkOrderMainActivity;
import com.welvavex.fsm.fieldmaster.adapter.TaskHoursStartDateComparator;
import com.welvavex.fsm.fieldmaster.adapter.WorkOrderTaskHoursDetails;
import com.welvavex.fsm.fieldmaster.adapter.WorkOrderTaskHoursDetailsAdapter;
import com.welvavex.fsm.fieldmaster.common.ActivityCommunicator;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.FragmentCommunicator;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeType;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;
import com.welvavex.fsm.fieldmaster.service.task.to.WorkOrderTaskHour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Must be hosted by a WorkOrderMainActivity that also implements ActivityCommunicator, because
 * onAttach casts the activity to both types.
 */
public class WorkOrderWorkHoursFragment extends Fragment implements
		WorkOrderMainActivity.DataUpdateListener, FragmentCommunicator {

	private static final String INTERNAL_STORAGE_DIRECTORY = "Technician";
	/**
	 * Tags the requests sent to DelegateTaskAPI and filters the broadcasts this fragment receives,
	 * so replies arrive only when both use this same action.
	 */
	private static final String RETURN_ACTION = "com.welvavex.workorder.ActionResult";
	private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);
	RecyclerView taskListViewRecycler = null;
	WorkOrderTaskHoursDetailsAdapter arrayAdapter;
	/**
	 * Tasks from the tasks broadcast or from passDataToFragment; setupAdapter reads them whenever
	 * no approval with preloaded hours was passed in.
	 */
	List<Task> existingSiteHistoryList = new ArrayList<Task>();
	/**
	 * Filled only by the approvals broadcast or by passDataToFragment, and forwarded to the
	 * activity with the tasks when it is non-empty.
	 */
	List<WOTimesheetApproval> workOrderApprovalList = new ArrayList<WOTimesheetApproval>();
	public List<WorkOrderTaskHoursDetails> unApprovedWorkOrderTaskHoursDetailsList = new ArrayList<WorkOrderTaskHoursDetails>();
	TextView workOrderDateTimeTextview, workOrderTextView;
	private FirebaseAnalytics mFirebaseAnalytics;
    Task parenttask = null;
    SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
    TextView workOrderCustomerName = null;
    private ActivityCommunicator activityCommunicator;

    /**
     * Set from the "woa" argument; when non-null, onCreateView makes no network calls and
     * generateTaskHoursAndTasks keeps only hours carrying this approval's id.
     */
    WOTimesheetApproval woTimesheetApproval = null;

	List<Task> completeTaskHoursFromActivity;

	/**
	 * Medium date strings from this format also serve as day keys, so two entries fall into one
	 * day group exactly when their formatted dates are equal.
	 */
	java.text.DateFormat dateFormat = android.text.format.DateFormat
			.getMediumDateFormat(TechAppContextProvider
					.getContext());
    java.text.DateFormat timeFormat = android.text.format.DateFormat
            .getTimeFormat(TechAppContextProvider
                    .getContext());

	/**
	 * Earliest start and latest end among the entries kept by the last generateTaskHoursAndTasks
	 * call; null until an entry has been kept.
	 */
	Date startDate = null;
	Date endDate = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_work_hours,
				container, false);
		taskListViewRecycler = (RecyclerView) rootView
				.findViewById(R.id.workOrderRecyclier);
        mProgressFormView = rootView.findViewById(R.id.taskhistorystatus);
		workOrderDateTimeTextview = (TextView) rootView
				.findViewById(R.id.workOrderDateTimeTextview);
        workOrderTextView = (TextView) rootView
                .findViewById(R.id.workOrderTextView);

        workOrderCustomerName = (TextView) rootView
                .findViewById(R.id.workOrderCustomerName);
		// Called before any data arrives, so the header first shows the activity's stored range or
		// the passed approval's window.
		setStartAndEndDate();

		if(parenttask!=null && parenttask.getWorkOrderReference()!=null){
            workOrderTextView.setText(parenttask.getWorkOrderReference());
        }else {
            workOrderTextView.setText(workOrderName);
        }

		if(ServiceHelper.isInternetConnectionAvailable()) {
            // Only fetched when no approval was passed; with an approval, the hours must come from
            // the "completeTaskHours" argument.
            if(woTimesheetApproval==null){
                // the work order reference is preferred over the work order text
                DelegateTaskAPI.getInstance(RETURN_ACTION).getWOTimesheetApproval((parenttask!=null && parenttask.getWorkOrderReference()!=null)? parenttask.getWorkOrderReference() : workOrderName);
                DelegateTaskAPI.getInstance(RETURN_ACTION).getTaskForWorkOrder((parenttask!=null && parenttask.getWorkOrderReference()!=null)? parenttask.getWorkOrderReference() : workOrderName);
                // Only the tasks reply hides this indicator, so it stays visible until that reply
                // arrives.
                showProgress(true);
            }
		}else{
			// When offline nothing is requested, and the list stays empty unless the arguments
			// already carry an approval and hours.
			ExceptionUtil.showErrorAlert(getActivity(),
					getString(R.string.NO_NETWORK_CONNECTION)
			);
		}

        workOrderCustomerName.setText((parenttask!=null)?parenttask.getCustomerReference():"");
		// Registered here and unregistered in onDestroyView, so replies that arrive while no view
		// exists are not received.
		getActivity().registerReceiver(mBroadcastReceiver, mFilter, 4);

		// With an approval and non-empty preloaded hours, the list is built at once without
		// waiting for a broadcast.
		if(woTimesheetApproval!=null && completeTaskHoursFromActivity != null
				&& completeTaskHoursFromActivity.size() > 0){
			setupAdapter(false);
		}
		return rootView;
	}

	/**
	 * When an approval is present, its window overwrites the activity range text. The window holds
	 * seconds, so it is multiplied by 1000L to get milliseconds; for example 1,000,000 s becomes
	 * 1,000,000,000 ms. The activity range shows dates only, while the approval window adds times.
	 */
	private void setStartAndEndDate(){

		if (WorkOrderMainActivity.startDate != null
				&& WorkOrderMainActivity.endDate != null) {
			workOrderDateTimeTextview.setText(getAndroidDateString(WorkOrderMainActivity.startDate.getTime())
					+ "  " + "-" + "  " + getAndroidDateString(WorkOrderMainActivity.endDate.getTime()));
		}

		if(woTimesheetApproval!=null)
			workOrderDateTimeTextview
					.setText(dateFormat.format(new Date(woTimesheetApproval.getApprovalStartInSecsSinceEpoch() * 1000L)) + " "
							+ timeFormat.format(new Date(woTimesheetApproval.getApprovalStartInSecsSinceEpoch() * 1000L)) + " - "
							+ dateFormat.format(new Date(woTimesheetApproval.getApprovalFinishInSecsSinceEpoch() * 1000L)) + " "
							+ timeFormat.format(new Date(woTimesheetApproval.getApprovalFinishInSecsSinceEpoch() * 1000L)));
	}

	/**
	 * Activity callback. Passing true rebuilds the list and drops entries outside the activity's
	 * current date range.
	 */
	@Override
	public void onDataUpdate() {
		setStartAndEndDate();
		setupAdapter(true);

	}

	/**
	 * The listener registered here is removed in onDestroy, which keeps registration tied to the
	 * fragment's whole lifetime rather than to its view.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((WorkOrderMainActivity) activity).registerDataUpdateListener(this);
        activityCommunicator = (ActivityCommunicator) activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((WorkOrderMainActivity) getActivity())
				.unregisterDataUpdateListener(this);
	}

    String workOrderName = null;
	/**
	 * Requires arguments; with none, getArguments returns null and the first read throws. The four
	 * keys are read once here and used from onCreateView onward.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        parenttask = (Task)args.getParcelable("task");
        workOrderName = args.getString("workordertext");
        woTimesheetApproval = (WOTimesheetApproval)args.getParcelable("woa");
        completeTaskHoursFromActivity = args.getParcelableArrayList("completeTaskHours");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Dispatches on the METHOD_EXTRA int of each reply; replies with any other method value are
	 * only logged.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			 

            // Assumes every broadcast carries extras; getExtras returning null would throw here.
            Log.printLog(this,
					"RESULT_ACTION_EXTRA," + intent.getExtras().get(
							"RESULT_ACTION_EXTRA"));
			Log.printLog(this,
					"EXCEPTION_RESULT_EXTRA," + intent.getExtras().get(
							"EXCEPTION_RESULT_EXTRA"));
			Log.printLog(this,
					"METHOD_EXTRA," + intent.getExtras().get("METHOD_EXTRA"));

            // 17: tasks for the work order, 19: timesheet approvals
            if(intent.getExtras().getInt("METHOD_EXTRA") == DelegateTaskAPI.BackgroundMethods.GET_TASK_FOR_WORKORDER) {


				existingSiteHistoryList = (List) intent.getExtras()
						.get("WORKORDER_REFERENCE_RESULT");

				if (existingSiteHistoryList != null
						&& existingSiteHistoryList.size() > 0) {

                    // The two requests are sent separately, so whether approvals are forwarded
                    // depends on the approvals reply having arrived before the tasks reply.
                    if (workOrderApprovalList != null && workOrderApprovalList.size() > 0) {
                        activityCommunicator.passDataToActivity(existingSiteHistoryList,workOrderApprovalList);

					} else {
						activityCommunicator.passDataToActivity(existingSiteHistoryList,null);
					}
					// Built without the date filter, so every entry is shown and startDate and
					// endDate become the span of all kept entries.
					setupAdapter(false);



					// Publishes that span to the activity, refreshes the header, and tells the
					// activity the data changed.
					if (startDate != null && endDate != null) {
						WorkOrderMainActivity.startDate = startDate;
						WorkOrderMainActivity.endDate = endDate;
						setStartAndEndDate();
						((WorkOrderMainActivity) getActivity()).dataUpdated();

					}

				} else {

					// A null or empty tasks reply leaves the list as it was and shows this alert
					// instead.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							new ContextThemeWrapper(context, R.style.WelvavexDialog));
					alertDialog
							.setMessage(
									getText(R.string.work_order_not_available)
											.toString())
							.setTitle(getString(R.string.alert));

					alertDialog.setPositiveButton(getString(R.string.Ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (existingSiteHistoryList != null
											&& existingSiteHistoryList.size() > 0)
										;
								}
							});
					AlertDialog alert = alertDialog.create();
					alert.show();
				}
				// Runs for both the found and not-found cases, so the indicator hides after any
				// tasks reply.
				showProgress(false);
			}else if(intent.getExtras().getInt("METHOD_EXTRA") == DelegateTaskAPI.BackgroundMethods.GET_WO_TIMESHEET_APPROVAL){
				// Only stored here; the list is not rebuilt, and the value is used the next time a
				// tasks reply arrives.
				workOrderApprovalList = (List) intent.getExtras()
						.get("WORK_ORDER_GET_APPROVAL_RESULT");


			}

		}
	};
	/**
	 * Null until onCreateView runs, which is why showProgress checks it.
	 */
	View mProgressFormView;

	/**
	 * INVISIBLE rather than GONE keeps the indicator's layout space, so the surrounding views do
	 * not shift.
	 */
	public void showProgress(boolean show) {
        if(mProgressFormView!=null){
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }

	}

	/**
	 * Shows at most one alert, for the first approval whose start or finish falls between 00:00 of
	 * the activity start date and 23:59 of its end date. An approval whose start and finish both
	 * lie outside that span does not match.
	 */
	private void showOverlapDateAlert() {
		Iterator iter = workOrderApprovalList.iterator();
		while (iter.hasNext()) {
			WOTimesheetApproval wOTimesheetApproval = (WOTimesheetApproval) iter
					.next();
			if ((wOTimesheetApproval.getApprovalStartInSecsSinceEpoch() * 1000L >= fillStartDateWith0Hour(
					WorkOrderMainActivity.startDate).getTime() && wOTimesheetApproval
					.getApprovalStartInSecsSinceEpoch() * 1000L <= fillEndDateWith24Hour(
					WorkOrderMainActivity.endDate).getTime())
					||

					(wOTimesheetApproval.getApprovalFinishInSecsSinceEpoch() * 1000L >= fillStartDateWith0Hour(
							WorkOrderMainActivity.startDate).getTime() && wOTimesheetApproval
							.getApprovalFinishInSecsSinceEpoch() * 1000L <= fillEndDateWith24Hour(
							WorkOrderMainActivity.endDate).getTime())) {

				ExceptionUtil.showErrorAlert(getActivity(),
						getString(R.string.woapprovals_overlap_date));
				break;
			}
		}
	}

	/**
	 * A new adapter and layout manager are made on each call, so the list shows only the latest
	 * result. The activity receives the same list before it is displayed.
	 */
	private void setupAdapter(boolean flag) {

		List taskDetailsList = null;

        if(woTimesheetApproval!=null && completeTaskHoursFromActivity != null){
            taskDetailsList = generateTaskHoursAndTasks(completeTaskHoursFromActivity, flag);
        }else{
            taskDetailsList = generateTaskHoursAndTasks(existingSiteHistoryList, flag);
        }

        activityCommunicator.unWorkOrderTaskHours(taskDetailsList);

		arrayAdapter = new WorkOrderTaskHoursDetailsAdapter(taskDetailsList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		taskListViewRecycler.setLayoutManager(layoutManager);
		taskListViewRecycler.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();

	}

	/**
	 * Builds one expandable group per task that has at least one entry kept. Stored task hours and
	 * "HRS" time types from historical site info are merged and sorted. The entries are then
	 * filtered by date range (only when flag is true) and by approval id, and rendered as text
	 * lines grouped under formatted day keys.
	 */
	private List<? extends ExpandableGroup> generateTaskHoursAndTasks(
			List<Task> historicalSiteInfoList, boolean flag) {
        // Zero means no approval; in that case only hours with an approval id of zero or less are
        // kept.
        int woApprovalId = (woTimesheetApproval!=null)?woTimesheetApproval.getWoApprovalId():0;
		Task task = null;
		boolean isFirstTaskHourFetched = true;
		List<WorkOrderTaskHour> workOrderTaskHourList = new ArrayList<WorkOrderTaskHour>();
		List filterDetailsList = new ArrayList();
		LinkedHashMap<String, List<String>> existingTash = null;// hashMap lists
		List<TaskHours> taskHoursList = null;
		WorkOrderTaskHoursDetails workOrderTaskHoursDetails = null;
		Iterator iterTask = historicalSiteInfoList.iterator();

		while (iterTask.hasNext()) {
			task = (Task) iterTask.next();
			// A fresh map is made per task. LinkedHashMap keeps days in insertion order, which
			// follows the sorted start times.
			existingTash = new LinkedHashMap<String, List<String>>();
			taskHoursList = new ArrayList<TaskHours>();
			taskHoursList.clear();
			List<TaskHours> setWorkOrderTaskHoursList = new ArrayList<TaskHours>();
			TaskHours taskHours = null;
			// Copied into an ArrayList because the fixed-size list from Arrays.asList would reject
			// the add calls below.
			if (task.getTaskHours() != null && task.getTaskHours().length > 0) {
				taskHoursList = new ArrayList<TaskHours>(Arrays.asList(task
						.getTaskHours()));
			}

			// The historical site info array and each time-type array must be non-null, since
			// Arrays.asList with a null array throws.
			HistoricalSiteInfo[] historieslInfo = task.getHistoricalSiteInfo();
			Iterator itHis  = Arrays.asList(historieslInfo).iterator();
			while (itHis.hasNext()) {
				HistoricalSiteInfo historicalSiteInfo = (HistoricalSiteInfo) itHis
						.next();
				TaskTimeType[] taskTimeTypes = historicalSiteInfo
						.getTaskTimeTypes();

				List<TaskTimeType> taskTimeTypeList = Arrays
						.asList(taskTimeTypes);

				Iterator iterTimeType = taskTimeTypeList.iterator();
				while (iterTimeType.hasNext()) {
					TaskTimeType taskTimeType = (TaskTimeType) iterTimeType
							.next();

					// Only "HRS" entries, in any letter case, become hours. The time type must be
					// non-null.
					if (taskTimeType.getTimeType().equalsIgnoreCase("HRS")) {

						// The start is seconds times 1000 for milliseconds, then stored as epoch
						// minutes. The duration is treated as minutes: a start of 1,800,000 s
						// gives minute 30,000, and a duration of 90 gives an end at minute 30,090.
						taskHours = new TaskHours();
						Date taskHourStartDate = new Date(taskTimeType
								.getStartDateTime().getUtc()
								* 1000L);

						taskHours.setStartTime(taskHourStartDate.getTime() / 60000L);
						Date taskHourEndDate = new Date(taskHourStartDate
								.getTime()
								+ taskTimeType.getDuration()
								* 60
								* 1000);
						taskHours.setEndDTime(taskHourEndDate.getTime() / 60000L);
						taskHours.setTypeName(taskTimeType.getTypeName());
						taskHours.setWoApprovalId(taskTimeType.getWoApprovalId());
						taskHoursList.add(taskHours);
					}

				}

			}

			
	
			// The comparator order decides the order of the day groups and of the lines within
			// each day.
			if (taskHoursList.size() > 0) {
				Collections.sort(taskHoursList, new TaskHoursStartDateComparator());
			}
			
			Iterator iterTaskHours = taskHoursList.iterator();
		
			while (iterTaskHours.hasNext()) {
				taskHours = (TaskHours) iterTaskHours.next();
				// The day key for the entry. With flag true, the check below keeps starts from
				// 00:00 of the activity start date through 23:59 of its end date. Those static
				// dates must then be non-null, since Calendar.setTime would fail on null.
				String androidDateString = getAndroidDateStringFromEpochMinutes(taskHours
						.getStartTime());

				// when filtering, skip entries outside the selected date range
				if (!flag ||!(
						getDateValueFromEpochMinutes(taskHours.getStartTime())
								.before(fillStartDateWith0Hour(WorkOrderMainActivity.startDate))
								|| getDateValueFromEpochMinutes(
								taskHours.getStartTime()).after(
								fillEndDateWith24Hour(WorkOrderMainActivity.endDate)))) {

                    // keep only entries that belong to the current approval, or to no approval when there is none
                    if (woApprovalId > 0 && woApprovalId != taskHours.getWoApprovalId() || woApprovalId <= 0 && taskHours.getWoApprovalId() > 0)
                        continue;

					// Approval check example: with woApprovalId 12, entries with id 12 are kept
					// and those with 0 or 7 are skipped; with woApprovalId 0, entries with id 0
					// are kept and one with 5 is skipped. The flag is local, so the first kept
					// entry of each call resets the range, and later entries only widen it.
					if (isFirstTaskHourFetched) {
						isFirstTaskHourFetched = false;
						startDate = getDateValueFromEpochMinutes(taskHours
								.getStartTime());
						endDate = getDateValueFromEpochMinutes(taskHours
								.getEndTime());
					} else                // widen the overall range to cover this entry
					{
						if (startDate.after(getDateValueFromEpochMinutes(taskHours
								.getStartTime()))) {
							startDate = getDateValueFromEpochMinutes(taskHours
									.getStartTime());
						}

						if (endDate.before(getDateValueFromEpochMinutes(taskHours
								.getEndTime()))) {
							endDate = getDateValueFromEpochMinutes(taskHours
									.getEndTime());
						}

					}

					// Gets the day's line list, creating and storing it the first time the day is
					// seen.
					List<String> existingEntry = existingTash
							.get(androidDateString);
					if (existingEntry == null) {
						existingEntry = new ArrayList<String>();
						existingTash.put(androidDateString, existingEntry);
					}
					// The raw entries are kept with the group so that callers can use them as well
					// as the formatted lines.
					setWorkOrderTaskHoursList.add(taskHours);
					// For 30,000 to 30,090 minutes the difference is 90, giving hours 1 and
					// minutes 30, shown as "01" h ":" "30" m. Hours of 100 or more print all their
					// digits.
					int minutes = (int) ((taskHours.getEndDTime() - taskHours
							.getStartTime()) % 60L);
					int hours = (int) ((taskHours.getEndDTime() - taskHours
							.getStartTime()) / 60L);
					String s_for_hour = (hours > 9) ? String.valueOf(hours)
							: "0" + hours;

					String androidStartDateString = getAndroidDateStringFromEpochMinutes(taskHours
							.getStartTime());
					String androidEndDateString = getAndroidDateStringFromEpochMinutes(taskHours
							.getEndDTime());

					String timerTaskHours = s_for_hour
							+ TechAppContextProvider.getContext().getString(
							R.string.h) + ":"
							+ ((minutes > 9) ? String.valueOf(minutes) : "0" + minutes)
							+ TechAppContextProvider.getContext().getString(R.string.m)
							;

					// Compares formatted dates in the default time zone, so an entry that crosses
					// midnight shows the date on both ends.
					if (androidStartDateString
							.equalsIgnoreCase(androidEndDateString)) {

						// if both startdate and enddate is same dont show same
						// date twice
						existingEntry.add(getAndroidTimeStringFromEpochMinutes(taskHours
								.getStartTime())
								+ " - "
								+ getAndroidTimeStringFromEpochMinutes(taskHours
								.getEndDTime())
								+ "\n"
								+ ((taskHours.getTypeName() != null && taskHours.getTypeName().length()>0)?taskHours.getTypeName():"")
								+ "  "
								+ timerTaskHours + "\n\n");
					} else {
						// if both start and enddates are different show both
						// of them on the display
						existingEntry.add(getAndroidDateStringFromEpochMinutes(taskHours
								.getStartTime())
								+ " "
								+ getAndroidTimeStringFromEpochMinutes(taskHours
								.getStartTime())
								+ " - "
								+ getAndroidDateStringFromEpochMinutes(taskHours
								.getEndDTime())
								+ " "
								+ getAndroidTimeStringFromEpochMinutes(taskHours
								.getEndDTime())
								+ "\n"
								+ ((taskHours.getTypeName() != null && taskHours.getTypeName().length()>0)?taskHours.getTypeName():"")
								+ "  "
								+ timerTaskHours + "\n\n");

					}

				}
			}

			 
			// Each day becomes a WorkOrderTaskHour in map order; a task with no kept entries adds
			// no group.
			if (existingTash != null && existingTash.size() > 0) {

				Set<Map.Entry<String, List<String>>> sets = existingTash
						.entrySet();
				Iterator<Map.Entry<String, List<String>>> iter = sets
						.iterator();
				workOrderTaskHourList = new ArrayList<WorkOrderTaskHour>();
				while (iter.hasNext()) {
					Map.Entry<String, List<String>> entry = iter.next();
					WorkOrderTaskHour timeDuration = new WorkOrderTaskHour();
					timeDuration.setDate(entry.getKey());
					List<String> stringList = entry.getValue();
					timeDuration.setTaskHourTimeDurationStrings(stringList);

					workOrderTaskHourList.add(timeDuration);
				}
				if (workOrderTaskHourList.size() > 0) {
					// The group title is the task id as text.
					workOrderTaskHoursDetails = new WorkOrderTaskHoursDetails(
							String.valueOf(task.getTaskId()),
							workOrderTaskHourList);
					workOrderTaskHoursDetails.setTask(task);
					workOrderTaskHoursDetails
							.setTaskHoursList(setWorkOrderTaskHoursList);
					filterDetailsList.add(workOrderTaskHoursDetails);
				}

			}// if ends
		}// while ends

		// Also runs after a filtered rebuild, so the activity's range then narrows to the span of
		// the entries that stayed; if no entry was kept, the previous values are written back.
		if (startDate != null && endDate != null) {

			WorkOrderMainActivity.startDate = startDate;
			WorkOrderMainActivity.endDate = endDate;

		}

		return filterDetailsList;
	}

	/**
	 * Uses the default time zone. Only hour and minute are set, so seconds and milliseconds of the
	 * input date are kept.
	 */
	private Date fillStartDateWith0Hour(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		return cal.getTime();
	}
	
	/**
	 * Sets 23:59 on the same day; seconds and milliseconds again come from the input date.
	 */
	private Date fillEndDateWith24Hour(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		return cal.getTime();
	}
	
	/**
	 * Epoch minutes times 60000 give milliseconds; for example minute 30,000 becomes 1,800,000,000
	 * ms.
	 */
	private String getAndroidDateStringFromEpochMinutes(
			final long epochMinutes) {
		final Date date = new Date(epochMinutes * 60000L);
		return dateFormat.format(date);
	}

	private Date getDateValueFromEpochMinutes(final long epochMinutes) {
		final Date date = new Date(epochMinutes * 60000L);
		return date;
	}

	private String getAndroidTimeStringFromEpochMinutes(
			final long epochMinutes) {
		final Date date = new Date(epochMinutes * 60000L);
		return  timeFormat.format(date);
	}

	/**
	 * Takes milliseconds directly, unlike the minute-based helpers above.
	 */
	private String getAndroidDateString(final long epochMs) {
		final Date date = new Date(epochMs);
		return dateFormat.format(date);
	}

	/**
	 * Only replaces the stored references and does not rebuild the list; the next setupAdapter
	 * call uses them.
	 */
	@Override
	public void passDataToFragment(final List<Task> existingSiteHistoryList, final List<WOTimesheetApproval> workOrderApprovalList,List<WorkOrderTaskHoursDetails> unApprovedWorkOrderTaskHoursDetailsList){
		this.existingSiteHistoryList = existingSiteHistoryList;
		this.workOrderApprovalList = workOrderApprovalList;
		this.unApprovedWorkOrderTaskHoursDetailsList = unApprovedWorkOrderTaskHoursDetailsList;
	}

}
