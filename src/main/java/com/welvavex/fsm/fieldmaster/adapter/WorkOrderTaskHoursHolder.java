/*
 * Child row of the expandable work-order list, wrapping a nested RecyclerView. Each bind replaces
 * that list's adapter with a new WOTaskHourItemAdapter built from the hour, its group cast to
 * WorkOrderTaskHoursDetails and the child index. It also sets a fresh LinearLayoutManager that
 * takes the application context.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.task.to.WorkOrderTaskHour;

public class WorkOrderTaskHoursHolder extends ChildViewHolder {
    RecyclerView recyclerView=null;
    WOTaskHourItemAdapter woTaskHourItemAdapter=null;
    public WorkOrderTaskHoursHolder(View itemView) {
        super(itemView);
        recyclerView=(RecyclerView)itemView.findViewById(R.id.task_hours_recycler_wo);
    }

 public void setTaskHourDetails(WorkOrderTaskHour taskHour, ExpandableGroup group, int position)
 {
     woTaskHourItemAdapter= new WOTaskHourItemAdapter(taskHour,(WorkOrderTaskHoursDetails) group,position);
     // Tells the RecyclerView that adapter content changes do not change its own size.
     recyclerView.setHasFixedSize(true);
     // use a linear layout manager
     RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ApplicationContextProvider.getContext());
     recyclerView.setLayoutManager(mLayoutManager);
     recyclerView.setAdapter(woTaskHourItemAdapter);
 };

}
