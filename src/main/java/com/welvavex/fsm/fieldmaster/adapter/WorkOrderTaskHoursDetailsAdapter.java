/*
 * Drives an expandable RecyclerView of work-order groups. Each WorkOrderTaskHoursDetails group is
 * drawn with the task list row layout in a WorkOrderHeaderTaskHolder. Each WorkOrderTaskHour child
 * is drawn with the task-hour header row layout in a WorkOrderTaskHoursHolder. Binding a child
 * finds it by childIndex in the group's items and hands the child, its group and the index to the
 * holder, which builds that row's nested list.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.task.to.WorkOrderTaskHour;

import java.util.List;

public class WorkOrderTaskHoursDetailsAdapter extends ExpandableRecyclerViewAdapter<WorkOrderHeaderTaskHolder, WorkOrderTaskHoursHolder> {

    public WorkOrderTaskHoursDetailsAdapter(List<? extends ExpandableGroup> groups) {
        super(groups);
    }

    @Override
    public WorkOrderHeaderTaskHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false gives the row the RecyclerView's layout params
        // without attaching it; the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.workorder_task_list_layout, parent, false);
        return new WorkOrderHeaderTaskHolder(view);
    }

    @Override
    public WorkOrderTaskHoursHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.workordertaskhour_header_row_layout, parent, false);
        return new WorkOrderTaskHoursHolder(view);
    }

    @Override
    public void onBindChildViewHolder(WorkOrderTaskHoursHolder holder, int flatPosition, ExpandableGroup group,
                                      int childIndex) {
        // Every group given to the constructor must be a WorkOrderTaskHoursDetails, or this cast
        // throws ClassCastException at bind time.
        WorkOrderTaskHoursDetails genre = (WorkOrderTaskHoursDetails) group;
        WorkOrderTaskHour artist = genre.getItems().get(childIndex);
        holder.setTaskHourDetails(artist,group,childIndex);
    }

    @Override
    public void onBindGroupViewHolder(WorkOrderHeaderTaskHolder holder, int flatPosition, ExpandableGroup group) {
        holder.setGenreTitle(group);
    }
}
