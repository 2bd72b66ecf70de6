package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One card per map entry. The key is the displayed name and the value is a duration in minutes,
 * held as a String.
 */
public class workorderTimesheetCardAdapter extends RecyclerView.Adapter<workorderTimesheetCardAdapter.ViewHolder> {
   Map<String, String> values = new HashMap<>();
    Context context;
    List<String> keyList;

    public workorderTimesheetCardAdapter(Context context, Map<String, String> values) {
        this.values = values;
        this.context = context;
        // Keys are copied and sorted once here. Later changes to the map do not update this order.
        keyList = new ArrayList<>(this.values.keySet());
        if (keyList.size()>1 ) {
            Collections.sort(keyList, new Comparator<String>() {

                @Override

                public int compare(String s1, String s2)

                {
                    // Null keys sort last. Other keys use String natural order, which is
                    // case-sensitive, so uppercase letters come before lowercase ones.
                    if(s1 == null && s2 == null)
                    {
                        return 0;
                    }
                    if (s1 == null)
                    {
                        return 1;
                    }
                    if (s2 == null)
                    {
                        return -1;
                    }
                    return s1.compareTo(s2);
                }

                });
            };
       }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView workorder_timesheet_name;
        public TextView workorder_timesheet_duration;

        public ViewHolder(View v) {
            super(v);
            workorder_timesheet_name=(TextView)v.findViewById(R.id.workorder_timesheet_name);
            workorder_timesheet_duration=(TextView)v.findViewById(R.id.workorder_timesheet_duration);
        }

        }


    // Create new views (invoked by the layout manager)
    @Override
    public workorderTimesheetCardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {


        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(R.layout.work_order_timecard, parent, false);
        workorderTimesheetCardAdapter.ViewHolder vh = new workorderTimesheetCardAdapter. ViewHolder(v);
        return vh;


    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String key = keyList.get(position);
        // The value must parse as an int. A null or non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String value = values.get(key);
        holder. workorder_timesheet_name.setText(key);
        // Splits minutes into hours and minutes, padding values below 10 with a zero. For example,
        // "135" becomes 02h:15m, and "6000" becomes 100h:00m because hours have no cap.
        int mins = Integer.parseInt(value) %60;
        int hours = Integer.parseInt(value) /60;
        String timeString = ((hours>9) ?hours:("0"+hours))+ TechAppContextProvider.getContext().getString(R.string.h)+":" + ((mins > 9) ? mins:("0"+mins)) + TechAppContextProvider.getContext().getString(R.string.m);
        holder. workorder_timesheet_duration.setText(timeString);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        return values.size();

    }

    }
