/*
 * Binds the header of an expandable group built from WorkOrderTaskHoursDetails. It shows the
 * resource name, the task title, a status icon and a priority icon. setGenreTitle adds up end
 * minus start minutes per time type name into a string map, then hands it to
 * workorderTimesheetCardAdapter as a frozen three-column grid. A private helper turns epoch
 * minutes into a device-formatted date and time. Another builds a sorted TaskHours list from a
 * task's own hours plus the HRS entries in its historical site info.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.task.to.HistoricalSiteInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkOrderHeaderTaskHolder extends GroupViewHolder {

    private TextView taskemployeeName;
    private TextView taskTitle;
    RecyclerView recyclerView;
    /**
     * Replaced on every bind that has hours, and set to null when there are none.
     */
    RecyclerView.Adapter recyclerViewAdapter;
    GridLayoutManager recyclerViewLayoutManager;
    ImageView taskStatusImage;
    ImageView taskpriorityImage;

    ImageView arrow;
    private TextView taskHoursGroup;

    /**
     * The views are looked up once per holder and reused across binds.
     */
    public WorkOrderHeaderTaskHolder(View v) {
        super(v);
        taskemployeeName = (TextView) v.findViewById(R.id.taskemployeeName);
        taskTitle = (TextView) v.findViewById(R.id.taskTitle);
        taskStatusImage = (ImageView) v.findViewById(R.id.taskstatusImage);
        taskpriorityImage = (ImageView) v.findViewById(R.id.taskpriorityImage);
        recyclerView = (RecyclerView) v.findViewById(R.id.workorder_timesheetcard_recycle);

    }

    /**
     * Animate Expand of the header layout
     */
    private void animateExpand() {
        // Rotates from 360 to 180 degrees about the view's centre over 300 ms, and fillAfter keeps
        // the final angle so the arrow stays flipped.
        RotateAnimation rotate =
                new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
    }

    /**
     * Animate Collapse of the header layout
     */
    private void animateCollapse() {
        // The reverse of animateExpand, turning the arrow from 180 back to 360 degrees.
        RotateAnimation rotate =
                new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
    }

    /**
     * Groups of any other type leave every view as it was last bound.
     */
    public void setGenreTitle(ExpandableGroup genre) {
        if (genre instanceof WorkOrderTaskHoursDetails) {
            Map<String, String> timeTypeMap = new HashMap<>();
            WorkOrderTaskHoursDetails taskrDetails = (WorkOrderTaskHoursDetails) genre;
            Task task = taskrDetails.getTask();
            List<TaskHours> taskHours = taskrDetails.getTaskHoursList();
            taskemployeeName.setText(task.getResourceDisplayName());

            // Sum up the worked minutes per time type
            for (TaskHours childObj : taskHours) {
                String timeType = childObj.getTypeName();
                // Totals are kept as strings, so each addition parses the stored value and writes
                // it back. Example: two entries of one type lasting 30 and 45 minutes store "30",
                // then "75". A null type name is a valid HashMap key, so untyped hours are summed
                // together.
                if (timeTypeMap.containsKey(timeType)) {

                    String time = String.valueOf(Long.parseLong(timeTypeMap.get(timeType)) + (childObj.getEndDTime() - childObj.getStartTime()));
                    timeTypeMap.put(childObj.getTypeName(), time);
                } else {
                    String time = String.valueOf(childObj.getEndDTime() - childObj.getStartTime());
                    timeTypeMap.put(childObj.getTypeName(), time);
                }
            }
            // The grid is built only when there is at least one entry; with none, the recycler
            // is cleared.
            if (timeTypeMap.size() > 0) {
                // A new layout manager and adapter are built on each bind, so the grid always
                // reflects the current map.
                recyclerViewLayoutManager =
                        new GridLayoutManager(TechAppContextProvider.getContext(), 3);
                recyclerView.setLayoutManager(recyclerViewLayoutManager);
                recyclerViewAdapter = new workorderTimesheetCardAdapter(TechAppContextProvider.getContext(), timeTypeMap);
                recyclerView.setAdapter(recyclerViewAdapter);
                recyclerViewAdapter.notifyDataSetChanged();
                // Freezing stops the grid from scrolling or laying itself out again inside the
                // header row.
                recyclerView.setLayoutFrozen(true);
            } else {
                recyclerViewAdapter = null;
                recyclerView.setAdapter(null);
            }

            taskTitle.setText(task.getTitle());

            // An unlisted status clears the icon's background.
            if (task.getTaskStatus().equalsIgnoreCase("FDS")) {
                taskStatusImage.setBackgroundResource(R.drawable.dispatched);
            } else if (task.getTaskStatus().equalsIgnoreCase("DIS")) {
                taskStatusImage.setBackgroundResource(R.drawable.accepted);
            } else if (task.getTaskStatus().equalsIgnoreCase("ONR")) {
                taskStatusImage.setBackgroundResource(R.drawable.travel);
            } else if (task.getTaskStatus().equalsIgnoreCase("INP")) {
                taskStatusImage.setBackgroundResource(R.drawable.onsite);
            } else if (task.getTaskStatus().equalsIgnoreCase("COM")) {
                taskStatusImage.setBackgroundResource(R.drawable.closed);
            } else if (task.getTaskStatus().equalsIgnoreCase("INC")) {
                taskStatusImage.setBackgroundResource(R.drawable.incomplete);
            } else if (task.getTaskStatus().equalsIgnoreCase("HIS")) {
                taskStatusImage.setBackgroundResource(R.drawable.historical);
            } else if (task.getTaskStatus().equalsIgnoreCase("NAS")) {
                taskStatusImage.setBackgroundResource(R.drawable.unassign);
            } else {
                taskStatusImage.setBackgroundResource(0);
            }

            // Lower importance numbers rank higher: 7 or less gets the high icon, 15 or more gets
            // low, and 8 to 14 gets normal.
            if (task.getImportance() <= 7) {
                taskpriorityImage.setBackgroundResource(R.drawable.high);
            } else if (task.getImportance() >= 15) {
                taskpriorityImage.setBackgroundResource(R.drawable.low);
            } else {
                taskpriorityImage.setBackgroundResource(R.drawable.normal);
            }
        }
    }

    /**
     * Formats epoch minutes, multiplied by 60000 into milliseconds, as the device's medium date
     * followed by its time format.
     */
    private String getAndroidTimeStringFromEpochMinutes(long epochMinutes) {

        DateFormat androidMediumDateFormat = android.text.format.DateFormat
                .getMediumDateFormat(TechAppContextProvider.getContext());
        DateFormat androidTimeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        String dateTimeAndroidFormat = androidMediumDateFormat
                .format(new Date(epochMinutes * 60000L))
                + " "
                + androidTimeFormat.format(new Date(epochMinutes * 60000L));
        return dateTimeAndroidFormat;
    }

    private List<TaskHours> getTaskhoursForTask(Task taskObj) {
        List<TaskHours> taskHoursList = new ArrayList<>();
        // An empty or null hours array leaves the list empty, and historical entries may still be
        // added after it.
        if (taskObj.getTaskHours() != null && taskObj.getTaskHours().length > 0) {
            taskHoursList = new ArrayList<>(Arrays.asList(taskObj.getTaskHours()));
        }
        List<HistoricalSiteInfo> historicalSiteInfoList = Arrays.asList(taskObj.getHistoricalSiteInfo());
        for (HistoricalSiteInfo historicalinfo : historicalSiteInfoList) {
            TaskTimeType[] taskTimeTypesList = historicalinfo.getTaskTimeTypes();
            for (TaskTimeType taskTimeType : taskTimeTypesList) {
                // Only time types matching "HRS", ignoring case, become TaskHours, and every other
                // type is skipped.
                if (taskTimeType.getTimeType().equalsIgnoreCase("HRS")) {
                    TaskHours hours = new TaskHours();
                    // The UTC start is in seconds and becomes minutes via milliseconds, while the
                    // duration is in minutes. Example: utc 3600 gives start 60, and duration 90
                    // gives end 150.
                    Date fromdt = new Date(taskTimeType.getStartDateTime().getUtc() * 1000l);
                    hours.setStartTime(fromdt.getTime() / 60000);
                    Date todt = new Date(fromdt.getTime() + taskTimeType.getDuration() * 60 * 1000);
                    hours.setEndDTime(todt.getTime() / 60000);
                    hours.setTypeName(taskTimeType.getTypeName());
                    taskHoursList.add(hours);
                }
            }
        }
        if (taskHoursList != null && taskHoursList.size() > 0) {
            // The sort uses TaskHours' own natural ordering.
            Collections.sort(taskHoursList);
        }

        return taskHoursList;
    }
}
