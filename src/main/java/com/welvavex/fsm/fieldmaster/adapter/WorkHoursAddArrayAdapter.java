/*
 * Renders a task's TaskHours as card rows, each with a date or date range, start and end times, an
 * hours:minutes duration and an optional type name. Start and end are epoch minutes and go through
 * the two private formatters. Creation time is epoch seconds and decides the dimming after
 * binding. A row is dimmed (half alpha, black background, arrow hidden) when it was not created
 * today, or outside the night-shift window for night-shift employees, while the task status is
 * neither COM nor INC. A row is also dimmed when it carries a positive approval id. Rows are
 * recycled through a tagged holder that restores the card's default styling first.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WorkHoursAddArrayAdapter extends ArrayAdapter<TaskHours> {

    private Context context;
    List<TaskHours> workHoursList;
    Task task;
    TaskHours workHours;
    /**
     * When true, the arrow is hidden for every row regardless of task status.
     */
    boolean fromHistorical;
    /**
     * Chooses between the night-shift window and a plain today check for dimming.
     */
    boolean isNightshiftEmployee;

    /**
     * Caches the row's view lookups, and records the card's alpha, background and image visibility
     * once at inflation so each bind can reset them before applying the dimming rules.
     */
    class MyViewHolder {

        TextView name;
        TextView tasktimesubtype;
        TextView startDate;
        TextView endDate;
        TextView duration;
        ImageView whiteArrowImage;
        ImageView workorder_image;
        CardView taskHourCardView;
        int defaultWorkorderImageVisibility;
        float defaultCardAlpha;
        ColorStateList defaultCardBackground;

        MyViewHolder(View v) {

            name = (TextView) v.findViewById(R.id.timesheetnameinlist);
            tasktimesubtype = (TextView) v.findViewById(R.id.tasktimesubtype);
            startDate = (TextView) v.findViewById(R.id.timesheetstarttimeinlist);
            endDate = (TextView) v.findViewById(R.id.timesheetendtimeinlist);
            duration = (TextView) v.findViewById(R.id.timesheetnameduration);
            whiteArrowImage = (ImageView) v.findViewById(R.id.imageView1);
            workorder_image = (ImageView) v.findViewById(R.id.workorder_image);
            taskHourCardView = (CardView) v.findViewById(R.id.taskHourCardView);
            // Captured before any bind changes these views, so they hold the layout's own
            // defaults.
            defaultWorkorderImageVisibility = workorder_image.getVisibility();
            defaultCardAlpha = taskHourCardView.getAlpha();
            defaultCardBackground = taskHourCardView.getCardBackgroundColor();

        }
    }

    public WorkHoursAddArrayAdapter(Context context, List<TaskHours> list, Task task, boolean isFromHistorical, boolean isNightshiftEmployee) {

        super(context, R.layout.taskhours_row_layout, list);
        this.workHoursList = list;
        this.context = context;
        this.task = task;
        this.fromHistorical = isFromHistorical;
        this.isNightshiftEmployee = isNightshiftEmployee;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ViewHolder buffers the access to the individual fields of the row view
        MyViewHolder viewHolder = null;

        // ui setup
        View rowView = convertView;
        // A new row is inflated and tagged with its holder, and a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.taskhours_row_layout, parent, false);
            viewHolder = new MyViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (MyViewHolder) convertView.getTag();
        }

        // fill data
        TaskHours workHours = workHoursList.get(position);

        // Example: start 600 and end 735 give 135 minutes, so 135 % 60 = 15 and 135 / 60 = 2,
        // shown as "02", the h string, ":", "15", then the m string. Values of 10 or more are not
        // padded, and hours have no upper bound.
        int localDurationMinutes = (int) ((workHours.getEndDTime() - workHours.getStartTime()) % 60);
        int localDurationHours = (int) ((workHours.getEndDTime() - workHours.getStartTime()) / 60);
        String duraionMinutes = localDurationMinutes > 9 ? localDurationMinutes + getContext().getString(R.string.m)
                : "0" + localDurationMinutes + getContext().getString(R.string.m);
        String durationHours = localDurationHours > 9 ? localDurationHours + getContext().getString(R.string.h)
                : "0" + localDurationHours + getContext().getString(R.string.h);

        StringBuilder durationString = new StringBuilder();
        durationString.append(durationHours);
        durationString.append(":");
        durationString.append(duraionMinutes);
        String timeSheetDate = getAndroidDateStringFromEpochMinutes(workHours.getStartTime());
        String timeSheetEndDate = getAndroidDateStringFromEpochMinutes(workHours.getEndDTime());
        // The start and end dates are compared as formatted day strings, so an entry crossing
        // midnight shows "start - end".
        if (timeSheetDate.equalsIgnoreCase(timeSheetEndDate)) {
            viewHolder.name.setText(timeSheetDate);
        } else {
            viewHolder.name.setText(timeSheetDate + " - " + timeSheetEndDate);
        }


        viewHolder.duration.setText(durationString.toString());
        viewHolder.startDate.setText(context.getString(R.string.starttime) + ": "
                + getAndroidTimeStringFromEpochMinutes(workHours.getStartTime()));
        viewHolder.endDate.setText(context.getString(R.string.endtime) + ": "
                + getAndroidTimeStringFromEpochMinutes(workHours.getEndDTime()));

        // Only the non-null branch sets visibility, and the null branch just clears the text.
        if (workHours.getTypeName() != null) {
            viewHolder.tasktimesubtype.setVisibility(View.VISIBLE);
            viewHolder.tasktimesubtype.setText("Type:      " + workHours.getTypeName());
        } else {
            viewHolder.tasktimesubtype.setText("");
        }

        if (fromHistorical) {
            // 4 is View.INVISIBLE, which hides the arrow but keeps its space in the layout.
            viewHolder.whiteArrowImage.setVisibility(4);
        } else {
            if (task.getTaskStatus().equalsIgnoreCase("COM") || task.getTaskStatus().equalsIgnoreCase("INC")) {
                viewHolder.whiteArrowImage.setVisibility(4);
            } else {
                viewHolder.whiteArrowImage.setVisibility(View.VISIBLE);
            }
        }
        // Defaults are restored before the dimming checks, because a recycled row may still be
        // dimmed from another entry.
        viewHolder.taskHourCardView.setAlpha(viewHolder.defaultCardAlpha);
        viewHolder.taskHourCardView.setCardBackgroundColor(viewHolder.defaultCardBackground);
        viewHolder.workorder_image.setVisibility(viewHolder.defaultWorkorderImageVisibility);
        if (isNightshiftEmployee) {
            Date startDate = Utils.getNightshiftDay(1);
            Date endDate = Utils.getNightshiftDay(2);
            // Creation time is in seconds, unlike start and end, so it is multiplied by 1000 to
            // get milliseconds.
            Date hoursDate = new Date(workHours.getCreationTime() * 1000l);
            // Only times strictly before the start bound or after the end bound dim the row.
            if (hoursDate.getTime() < startDate.getTime() || hoursDate.getTime() > endDate.getTime()) {
                if (!task.getTaskStatus().equalsIgnoreCase("COM") && !task.getTaskStatus().equalsIgnoreCase("INC")) {
                    viewHolder.whiteArrowImage.setVisibility(4);
                    viewHolder.taskHourCardView.setAlpha(0.5f);
                    viewHolder.taskHourCardView.setCardBackgroundColor(Color.BLACK);
                }
            }
        } else {

            // DateUtils.isToday checks against the current day in the device's time zone.
            if (!DateUtils.isToday(workHours.getCreationTime() * 1000l)) {
                if (!task.getTaskStatus().equalsIgnoreCase("COM") && !task.getTaskStatus().equalsIgnoreCase("INC")) {
                    viewHolder.whiteArrowImage.setVisibility(4);
                    viewHolder.taskHourCardView.setAlpha(0.5f);
                    viewHolder.taskHourCardView.setCardBackgroundColor(Color.BLACK);
                }
            }
        }

        // A positive approval id dims the row even when the status is COM or INC, and it also
        // reveals workorder_image.
        if (workHours.getWoApprovalId() > 0) {
            viewHolder.workorder_image.setVisibility(View.VISIBLE);
            viewHolder.whiteArrowImage.setVisibility(4);
            viewHolder.taskHourCardView.setAlpha(0.5f);
            viewHolder.taskHourCardView.setCardBackgroundColor(Color.BLACK);
        }

        return rowView;

    }

    /**
     * Multiplies epoch minutes by 60000 to get milliseconds and formats them with the fixed
     * pattern "EEE, MMM d, yyyy" in the default locale. The same string is also used to compare
     * start and end days.
     */
    private String getAndroidDateStringFromEpochMinutes(long epochMinutes) {

        SimpleDateFormat formattedDate = new SimpleDateFormat("EEE, MMM d, yyyy");

        DateFormat androidMediumDateFormat = android.text.format.DateFormat
                .getTimeFormat(TechAppContextProvider.getContext());
        return formattedDate.format(new Date(epochMinutes * 60000L));
    }

    /**
     * Uses the device's time format, so 12- or 24-hour output follows the user's system setting.
     */
    private String getAndroidTimeStringFromEpochMinutes(long epochMinutes) {

        DateFormat androidMediumDateFormat = android.text.format.DateFormat
                .getMediumDateFormat(TechAppContextProvider.getContext());
        DateFormat androidTimeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        return androidTimeFormat.format(new Date(epochMinutes * 60000L));

    }

}
