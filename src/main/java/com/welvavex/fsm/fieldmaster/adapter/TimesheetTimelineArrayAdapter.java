/*
 * Binds a list of timesheet events and task-hour entries to the rows of a vertical timeline and
 * opens an editing screen when a row is tapped. For each row it picks an icon, a title, start and
 * end times and a duration. Each bound row also compares itself with the next item in the shared
 * list. When its end runs past the next start, it is marked as an overlap. When it ends a minute
 * or more before the next start, inside the window given by startworkIndex and endworkIndex, it is
 * marked as a gap. In both cases the next item's alert flag is set, so that item paints its start
 * time red only if it is bound after its predecessor.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetCustomActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetGenericActivity;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetTravelActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetSummaryActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetTaskHourActivity;
import com.welvavex.fsm.fieldmaster.common.TimesheetSumObjectForList;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskHours;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * <p> Custom adapter class for populating the timesheet timeline in a recycler view
 */

public class TimesheetTimelineArrayAdapter extends RecyclerView.Adapter<TimesheetTimelineArrayAdapter.MyViewHolder> {

    /**
     * Shared with the activity and mutated during binding through setShouldAlert; this adapter
     * only ever sets that flag to true, never back to false.
     */
    private List<TimesheetSumObjectForList> timesheetSumObjectForLists;
    private TimesheetSummaryActivity timesheetSummaryActivity;
    /**
     * List position of the first row inside the work window; -1 removes the lower bound from the
     * gap check in onBindViewHolder.
     */
    private int startworkIndex;
    /**
     * Position where the work window ends, exclusive for the gap check; -1 removes the upper
     * bound.
     */
    private int endworkIndex;

    /**
     * Holds the row's views, looked up once, and forwards taps on the whole row to whatever
     * listener the latest bind installed.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public TextView taskType;
        public TextView starttime;
        public TextView endtime;
        public TextView toLabel;
        public TextView duration;
        public ImageView imageview;
        public ImageView timesheetoverlapimage;
        public TextView timesheetoverlaptext;
        public ImageView timesheetoverlapimage1;
        public TextView timesheetoverlaptext1;
        public View verticlaLineView;
        CardView timelineRelative;
        /**
         * Captured once at construction so each bind can restore it after a disabled task-hour row
         * replaced it with a flat colour.
         */
        Drawable timelineDefaultBackground;
        private ItemClickListener clickListener;

        public MyViewHolder(View view) {
            super(view);
            view.setTag(view);
            view.setOnClickListener(this);
            imageview = view.findViewById(R.id.imageview);
            starttime = view.findViewById(R.id.starttime);
            endtime = view.findViewById(R.id.endtime);
            title = view.findViewById(R.id.title);
            taskType = view.findViewById(R.id.taskType);
            duration = view.findViewById(R.id.duration);
            toLabel = view.findViewById(R.id.toLabel);
            timesheetoverlaptext = view.findViewById(R.id.timesheetoverlaptext);
            timesheetoverlapimage = view.findViewById(R.id.timesheetoverlapimage);
            timesheetoverlaptext1 = view.findViewById(R.id.timesheetoverlaptext1);
            timesheetoverlapimage1 = view.findViewById(R.id.timesheetoverlapimage1);
            verticlaLineView = view.findViewById(R.id.verticlaLineView);
            timelineRelative = view.findViewById(R.id.timesheetSummaryItemCardView);
            timelineDefaultBackground = timelineRelative.getBackground();
        }

        /**
         * Called on every bind, so a recycled holder always acts for the item it currently shows.
         */
        public void setClickListener(ItemClickListener clickListener) {
            this.clickListener = clickListener;

        }

        /**
         * The position is read at tap time, not bind time, so the listener looks up the list item
         * that is in that slot now.
         */
        @Override
        public void onClick(View v) {
            //pass the view.
            clickListener.onClick(v, getPosition(), false);
        }

    }

    // click callback for the timeline rows
    public interface ItemClickListener {
        /**
         * Only ever called with isLongClick false here, because no long-click listener is
         * registered.
         */
        void onClick(View view, int position, boolean isLongClick);
    }


    /*
     * here we are defining the constructor for the array adapter and passing the array list and activity as paramters
     * */
    public TimesheetTimelineArrayAdapter(List<TimesheetSumObjectForList> timesheetSumObjectForLists, TimesheetSummaryActivity timesheetSummaryActivity, int startworkIndex, int endworkIndex) {
        // The list is kept by reference, not copied, so later changes to it by the caller show on
        // the next bind.
        super();
        this.timesheetSumObjectForLists = timesheetSumObjectForLists;
        this.timesheetSummaryActivity = timesheetSummaryActivity;
        this.startworkIndex = startworkIndex;
        this.endworkIndex = endworkIndex;
    }

    @Override
    public TimesheetTimelineArrayAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Attaching is left to the RecyclerView; passing false here avoids adding the row to the
        // parent twice.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.timesheet_timeline_singlerow, parent, false);
        return new MyViewHolder(itemView);
    }




    /**
     * Builds one row in a fixed order: reset recycled state, choose icon, title and duration,
     * write the times, then apply open-entry, overlap and gap styling. Later steps overwrite the
     * text of earlier ones, so moving a block changes what the row finally shows.
     */
    @Override
    public void onBindViewHolder(TimesheetTimelineArrayAdapter.MyViewHolder holder, int position) {

        TimesheetSumObjectForList timesheetSumObjectForList = timesheetSumObjectForLists.get(position);
        TimesheetSumObjectForList previousSumObject = null;
        // Holders are recycled, so the colour, enabled state and alpha from a previously shown
        // non-clickable row must be undone before anything else is set.
        holder.imageview.setBackgroundColor(Color.parseColor("#2d2d2d"));
        holder.timelineRelative.setBackground(holder.timelineDefaultBackground);
        holder.timelineRelative.setEnabled(true);
        holder.timelineRelative.setAlpha(1f);
        // The first row has no predecessor, so previousSumObject stays null there.
        if(position > 0){
            previousSumObject = timesheetSumObjectForLists.get(position - 1);
        }

        TimesheetSumObjectForList nextSumObject = null;
        // Only rows before the last get a neighbour; on the last row every overlap and gap check
        // below is skipped.
        if(position < timesheetSumObjectForLists.size() - 1){
            nextSumObject = timesheetSumObjectForLists.get(position + 1);
        }

        boolean isTimesheetObject = false;
        TimeSheet timesheet = null;
        TaskHours taskHours = null;

        // The wrapped object is either a TimeSheet or a TaskHours; any other type leaves both null
        // and is treated as a task row.
        if (timesheetSumObjectForList.getObject() instanceof TimeSheet) {
            timesheet = (TimeSheet) timesheetSumObjectForList.getObject();
            isTimesheetObject = true;
        } else if(timesheetSumObjectForList.getObject() instanceof TaskHours){
            taskHours = (TaskHours) timesheetSumObjectForList.getObject();
            isTimesheetObject = false;
            // Non-clickable task-hour rows are dimmed and disabled; the tap handler below checks
            // the same flag and shows a toast instead of opening an editor.
            if(timesheetSumObjectForList.isNotclickable())
            {
                holder.timelineRelative.setBackgroundColor(Color.parseColor("#202020"));
                holder.imageview.setBackgroundColor(Color.parseColor("#202020"));
                holder.timelineRelative.setEnabled( false);
                holder.timelineRelative.setAlpha(.7f);
            }
        }

        // Set the image
        if (isTimesheetObject) {
            // Event ids not listed here keep whatever image the recycled holder last showed.
            if (timesheet.getEventDefinitionId() == 2015) {
                holder.imageview.setImageResource(R.drawable.timesheet_summary_time);
            } else if (timesheet.getEventDefinitionId() == 2018) {
                holder.imageview.setImageResource(R.drawable.timesheet_travel);
            } else if (timesheet.getEventDefinitionId() == 2016) {
                holder.imageview.setImageResource(R.drawable.timesheet_summary_custom);
            }else if (timesheet.getEventDefinitionId() == 1012) {
                holder.imageview.setImageResource(R.drawable.timesheet_summary_break);
            } else if (timesheet.getEventDefinitionId() == 2014) {
                holder.imageview.setImageResource(R.drawable.timesheet_summary_warehouse);
            } else if (timesheet.getEventDefinitionId() == 2012) {
                holder.imageview.setImageResource(R.drawable.timesheet_summary_time);
            }
        } else {
            // The non-clickable check comes first, so such a row gets that icon whatever its task
            // status; the status comparisons ignore case.
            if (timesheetSumObjectForList.isNotclickable()) {
                holder.imageview.setImageResource(R.drawable.historical);
            } else if (timesheetSumObjectForList.getTaskStatus().equalsIgnoreCase("COM")) {
                holder.imageview.setImageResource(R.drawable.timesheet_summary_close);
            } else if (timesheetSumObjectForList.getTaskStatus().equalsIgnoreCase("INC")) {
                holder.imageview.setImageResource(R.drawable.incomplete);
            } else {
                holder.imageview.setImageResource(R.drawable.timesheet_summary_onsite);
            }
        }

        // Both views start hidden, so a timesheet row that skips the duration step never shows a
        // leftover value from a recycled row.
        holder.taskType.setVisibility(View.INVISIBLE);
        holder.duration.setVisibility(View.INVISIBLE);

        if (isTimesheetObject) {
            holder.title.setText(timesheet.getEventName());
        } else {
            holder.title.setText(timesheetSumObjectForList.getTaskExternalRef() + "");
            holder.taskType.setVisibility(View.VISIBLE);
            // A literal "null" string is treated like a missing type, so the row shows an empty
            // label instead of that word.
            holder.taskType.setText(timesheetSumObjectForList.getTaskType() == null || "null".equalsIgnoreCase(timesheetSumObjectForList.getTaskType()) ? "" : timesheetSumObjectForList.getTaskType());
        }
        // Follows the device's 12- or 24-hour setting, so the same times can read differently on
        // two devices.
        DateFormat use24HourFormatter = android.text.format.DateFormat.getTimeFormat(timesheetSummaryActivity);
        // Pattern without seconds; getDurationString runs each date through it to cut times down
        // to whole minutes.
        SimpleDateFormat stringToDateConverter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        int eventDefinitionId = 0;

        if (isTimesheetObject) {
            eventDefinitionId = timesheet.getEventDefinitionId();
        }

        // Timesheet rows with id 2015 or 2012 show no duration. Task rows always do, measured from
        // the list object's own start and end dates.
        if (isTimesheetObject) {
            if(eventDefinitionId != 2015 && eventDefinitionId != 2012) {
                holder.duration.setVisibility(View.VISIBLE);
                String duration = getDurationString(timesheet, stringToDateConverter);
                holder.duration.setText(duration);
            }
        } else {
            String duration = getDurationString(timesheetSumObjectForList, stringToDateConverter);
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(duration);
        }

        // Replaces the event-name title set above. Id 2016 uses start attribute 3007. Id 2015 or
        // 2012 get a fixed string when the name is null or matches the end-shift or stop-overtime
        // string, and otherwise keep the event name. Ids 1012, 2018 and 2014 use the list object's
        // timesheet name.
        if(isTimesheetObject) {
            if (eventDefinitionId == 2016) {
                String description = timesheet.getStartAttribute(3007);
                holder.title.setText(description);
            } else if (eventDefinitionId != 1012 && eventDefinitionId != 2018 && eventDefinitionId != 2014) {
                if (eventDefinitionId == 2015 && timesheet.getEventName() == null) {
                    holder.title.setText(R.string.start_work_shift);
                } else if (eventDefinitionId == 2015 && timesheet.getEventName() != null && timesheet.getEventName().equalsIgnoreCase(timesheetSummaryActivity.getString(R.string.end_work_shift))) {
                    holder.title.setText(R.string.end_work_shift);
                } else if (eventDefinitionId == 2012 && timesheet.getEventName() == null) {
                    holder.title.setText(R.string.start_overtime);
                } else if (eventDefinitionId == 2012 && timesheet.getEventName() != null && timesheet.getEventName().equalsIgnoreCase(timesheetSummaryActivity.getString(R.string.stop_overtime))) {
                    holder.title.setText(R.string.stop_overtime);
                }
            } else {
                holder.title.setText(timesheetSumObjectForList.getTimesheetName());
            }
        }

        // Clears overlap markers and end time left by a recycled holder; the end text stays empty
        // when the item has no end date.
        holder.endtime.setText("");
        holder.timesheetoverlapimage.setVisibility(View.GONE);
        holder.timesheetoverlaptext.setVisibility(View.GONE);
        holder.timesheetoverlapimage1.setVisibility(View.GONE);
        holder.timesheetoverlaptext1.setVisibility(View.GONE);
        holder.toLabel.setVisibility(View.VISIBLE);
        holder.starttime.setText(use24HourFormatter.format(timesheetSumObjectForList.getStartDate()));

        if(timesheetSumObjectForList.getEndDate() != null){
            holder.toLabel.setVisibility(View.VISIBLE);
            holder.toLabel.setText(R.string.small_to);
            holder.endtime.setText(use24HourFormatter.format(timesheetSumObjectForList.getEndDate()));
        }

        boolean isOpenTimesheet = false;

        if (isTimesheetObject) {
            // An entry with a start but no end counts as open, except ids 2015 and 2012. It shows
            // "now" as its end, carries the open-ended note, and later skips the overlap and gap
            // checks.
            if (timesheet.getEventOccuredStartDt() != null && timesheet.getEventOccuredEndDt() == null && eventDefinitionId != 2015 && eventDefinitionId != 2012) {
                isOpenTimesheet = true;
                String startTimeString = "<font color='#FF0000'>" + use24HourFormatter.format(timesheet.getEventOccuredStartDt()) + "</font>";

                // Red only when the alert flag was set by the previous row's bind.
                holder.starttime.setText(timesheetSumObjectForList.getShouldAlert() ? Html.fromHtml(startTimeString) : use24HourFormatter.format(timesheet.getEventOccuredStartDt()));
                holder.endtime.setText(R.string.now);
                holder.toLabel.setVisibility(View.VISIBLE);
                holder.toLabel.setText(R.string.small_to);
                holder.timesheetoverlaptext.setVisibility(View.VISIBLE);
                String statement1 = "<font color='#ffbe00'>" + timesheetSummaryActivity.getString(R.string.open_ended_entry) + "</font>";
                holder.timesheetoverlaptext.setText(Html.fromHtml(statement1));
                holder.timesheetoverlapimage.setVisibility(View.VISIBLE);

                // Following is to show the dot in green below the open ended job/timesheet on last entry.
                if (position == timesheetSumObjectForLists.size() - 1) {
                    // Green only on the last row; an open entry followed by more rows gets the
                    // error dot instead.
                    holder.timesheetoverlapimage.setImageResource(R.drawable.baseline_green);
                } else {
                    holder.timesheetoverlapimage.setImageResource(R.drawable.baseline_red_error);
                }
            } else {
                // For closed or excluded entries the "to" label is hidden unless the list object
                // has an end date.
                holder.starttime.setText(use24HourFormatter.format(timesheet.getEventOccuredStartDt()));
                holder.toLabel.setVisibility(View.GONE);

                if(timesheetSumObjectForList.getEndDate() != null){
                    holder.toLabel.setVisibility(View.VISIBLE);
                    holder.toLabel.setText(R.string.small_to);
                    holder.endtime.setText(use24HourFormatter.format(timesheetSumObjectForList.getEndDate()));
                }
            }
        }

        // Runs for every row and replaces whatever start text the branches above wrote. From here
        // the start time always comes from the list object, not from the timesheet's own start
        // date.
        if (timesheetSumObjectForList.getShouldAlert()) {
            String startTimeString = "<font color='#FF0000'>" + use24HourFormatter.format(timesheetSumObjectForList.getStartDate()) + "</font>";
            holder.starttime.setText(Html.fromHtml(startTimeString));
        } else {
            holder.starttime.setText(use24HourFormatter.format(timesheetSumObjectForList.getStartDate()));
        }

        // Overlap wins over gap because it is tested first. Since && binds tighter than ||, each
        // test is (id 2015 timesheet and start versus next start) or (end date present and end
        // versus next start). Example: end 10:30 and next start 10:15 is an overlap. End 10:00 and
        // next start 10:01 is a gap, because the difference is 60000 ms. End 10:00 and next start
        // 10:00:30 is neither.
        if (nextSumObject != null) {
            if (!isOpenTimesheet) {
                if (isTimesheetObject && eventDefinitionId == 2015 && timesheetSumObjectForList.getStartDate().after(nextSumObject.getStartDate())
                        || timesheetSumObjectForList.getEndDate() != null && timesheetSumObjectForList.getEndDate().after(nextSumObject.getStartDate())) {
                    //overlapping entries
                    nextSumObject.setShouldAlert(true);

                    // Without an end date the start time is painted red, otherwise the end time;
                    // the red marking goes on the value that clashes with the next row.
                    if (timesheetSumObjectForList.getEndDate() == null) {
                        String startTimeString = "<font color='#FF0000'>" + use24HourFormatter.format(timesheetSumObjectForList.getStartDate()) + "</font>";
                        holder.starttime.setText(Html.fromHtml(startTimeString));
                    } else {
                        String endTimeString = "<font color='#FF0000'>" + use24HourFormatter.format(timesheetSumObjectForList.getEndDate()) + "</font>";
                        holder.toLabel.setVisibility(View.VISIBLE);
                        holder.toLabel.setText(R.string.small_to);
                        holder.endtime.setText(Html.fromHtml(endTimeString));
                    }
                    getTheFormatForOverlapAndUnCounted(holder, true, false);
                } else if (isTimesheetObject && eventDefinitionId == 2015 && timesheetSumObjectForList.getStartDate().before(nextSumObject.getStartDate())
                        || timesheetSumObjectForList.getEndDate() != null && nextSumObject.getStartDate().getTime() - timesheetSumObjectForList.getEndDate().getTime() >= 60 * 1000) {
                    //uncounted entries, only flagged between start work and end work
                    if (startworkIndex != -1 && position < startworkIndex || endworkIndex != -1 && position >= endworkIndex) {
                        //Do nothing outside the work shift
                    } else {
                        // Reached only inside the work window. For example, with startworkIndex 2
                        // and endworkIndex 6, gaps are flagged on positions 2 to 5, while a gap
                        // after position 6 is ignored.
                        nextSumObject.setShouldAlert(true);
                        getTheFormatForOverlapAndUnCounted(holder, false, true);
                        if (timesheetSumObjectForList.getEndDate() == null) {
                            String startTimeString = "<font color='#FF0000'>" + use24HourFormatter.format(timesheetSumObjectForList.getStartDate()) + "</font>";
                            holder.starttime.setText(Html.fromHtml(startTimeString));
                        } else {
                            String end = "<font color='#FF0000'>" + use24HourFormatter.format(timesheetSumObjectForList.getEndDate()) + "</font>";
                            holder.toLabel.setVisibility(View.VISIBLE);
                            holder.toLabel.setText(R.string.small_to);
                            holder.endtime.setText(Html.fromHtml(end));
                        }
                    }
                }
            }
        }
        // The connecting line under a row is hidden only on the last row, and only when that row
        // is not open, so an open last entry still shows the line to its dot.
        if (position == timesheetSumObjectForLists.size() - 1 && !isOpenTimesheet) {
            holder.verticlaLineView.setVisibility(View.INVISIBLE);
        } else {
            holder.verticlaLineView.setVisibility(View.VISIBLE);
        }

        // Effectively final copy so the anonymous listener can read it.
        boolean finalIsTimesheetObject = isTimesheetObject;
        holder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {

                // Only short taps act; long taps never reach here.
                if (!isLongClick) {
                    Intent intent = null;
                    if (finalIsTimesheetObject) {
                        // The cast relies on the item at the tapped position still wrapping a
                        // TimeSheet, as it did at bind time.
                        TimeSheet timesheet = (TimeSheet) timesheetSumObjectForLists.get(position).getObject();

                        // Overtime entries open the work shift entry instead
                        if (timesheet.getEventDefinitionId() == 2012) {
                            // Uses the first id 2015 timesheet found in the list; if there is
                            // none, the id 2012 entry itself is opened.
                            for (TimesheetSumObjectForList object: timesheetSumObjectForLists) {
                                if (object.getObject() instanceof TimeSheet) {
                                    TimeSheet ts = (TimeSheet) object.getObject();

                                    if (ts.getEventDefinitionId() == 2015) {
                                        timesheet = ts;
                                        break;
                                    }
                                }
                            }
                        }

                        // Every editor gets the timesheet and "edit". Only the generic editor also
                        // gets fromTimesheetSummary. Any id other than 2016 or 2018 falls through
                        // to the generic editor.
                        if (timesheet.getEventDefinitionId() == 2016) {
                            intent = new Intent(timesheetSummaryActivity, TimeSheetCustomActivity.class);
                            intent.putExtra("timesheet", timesheet);
                            intent.putExtra("action", "edit");
                        } else if (timesheet.getEventDefinitionId() == 2018) {
                            intent = new Intent(timesheetSummaryActivity, TimeSheetTravelActivity.class);
                            intent.putExtra("action", "edit");
                            intent.putExtra("timesheet", timesheet);
                        } else {
                            intent = new Intent(timesheetSummaryActivity, TimeSheetGenericActivity.class);
                            intent.putExtra("timesheet", timesheet);
                            intent.putExtra("action", "edit");
                            intent.putExtra("fromTimesheetSummary", true);
                        }
                        timesheetSummaryActivity.startActivity(intent);
                        Log.d("TimesheetSummaryActivity", "Timesheet onclick item = [" + timesheet.toString() + "]");
                    } else {
                        // The flag is read from the item at the tapped position. The task id sent
                        // below comes from the item captured when this row was bound.
                        if(!timesheetSumObjectForLists.get(position).isNotclickable()) {
                            intent = new Intent(timesheetSummaryActivity, TimesheetTaskHourActivity.class);
                            intent.putExtra("taskId", timesheetSumObjectForList.getTaskId());
                            timesheetSummaryActivity.startActivity(intent);
                        }else{
                            // Shown when a non-clickable task-hour row is tapped; the row opens no
                            // editor.
                            final Toast toast = Toast.makeText(timesheetSummaryActivity ,timesheetSummaryActivity.getString(R.string.you_maynot_change_approved_taskhours) ,Toast.LENGTH_LONG);
                            toast.show();
                            // The handler is bound to the thread that runs this listener, and the
                            // toast is cut short after 2000 ms, before its long duration ends.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toast.cancel();
                                }
                            }, 2000);

                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the second marker line for a row. It hides the first note text and fills the second
     * with the overlap or gap message in the same red used for the error icon tint. Callers always
     * pass exactly one of the two flags as true.
     */
    private void getTheFormatForOverlapAndUnCounted(MyViewHolder holder, boolean overlapping, boolean uncounted) {
        if(overlapping || uncounted) {
            holder.timesheetoverlaptext.setVisibility(View.VISIBLE);
            holder.timesheetoverlaptext.setVisibility(View.INVISIBLE);
            holder.timesheetoverlapimage1.setVisibility(View.VISIBLE);
            holder.timesheetoverlaptext1.setVisibility(View.VISIBLE);

            // The overlapping flag is checked first, so it chooses the message if both are true.
            String statement2 = overlapping ?
                    "<font color='#D52A33'>" + timesheetSummaryActivity.getString(R.string.overlapping_entry) + "</font>"
                    : "<font color='#D52A33'>" + timesheetSummaryActivity.getString(R.string.gap_between_entries) + "</font>";
            holder.timesheetoverlaptext1.setText(Html.fromHtml(statement2));
            holder.timesheetoverlapimage1.setImageResource(R.drawable.baseline_error);
            int color = Color.parseColor("#D52A33");
            holder.timesheetoverlapimage1.setColorFilter(color);
        }
    }

    /**
     * Wraps the whole text in one italic span; the span covers index 0 up to the text's length.
     */
    private SpannableString getItalicString(String source) {
        SpannableString italicString = new SpannableString(source);
        italicString.setSpan(new StyleSpan(Typeface.ITALIC), 0, italicString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return italicString;
    }

    /**
     * Returns a duration as two-digit hours and minutes joined by the localized h and m strings.
     * The object is either a TimeSheet, read from its occurred start and end dates, or a list
     * object, read from its start and end dates.
     */
    private String getDurationString(Object object, SimpleDateFormat stringToDateConverter) {
        Date startDate = null;
        Date endDate = null;
        try {
            if (object instanceof TimeSheet) {
                TimeSheet timesheet = (TimeSheet) object;
                // Formatting to the minute pattern and parsing back drops seconds and
                // milliseconds, so 09:15:59 counts as 09:15.
                startDate = stringToDateConverter.parse(stringToDateConverter.format(timesheet.getEventOccuredStartDt()));
                if (timesheet.getEventOccuredEndDt() != null) {
                    endDate = stringToDateConverter.parse(stringToDateConverter.format(timesheet.getEventOccuredEndDt()));
                } else {
                    // An open entry is measured up to the current minute, or returns an empty
                    // string when its start is still in the future.
                    endDate = stringToDateConverter.parse(stringToDateConverter.format(new Date()));
                    if (startDate.getTime() > (new Date()).getTime()) {
                        return "";
                    }
                }
            } else {
                TimesheetSumObjectForList timesheetSumObjectForList = (TimesheetSumObjectForList) object;
                startDate = stringToDateConverter.parse(stringToDateConverter.format(timesheetSumObjectForList.getStartDate()));
                endDate = stringToDateConverter.parse(stringToDateConverter.format(timesheetSumObjectForList.getEndDate()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Worked example: start 09:15 and end 11:40 give 145 minutes, so minutes = 25 and hours =
        // 2, which renders as 02 and 25 with the unit strings. Hours wrap at 24, so a 26-hour span
        // also renders as 02.
        long diff = endDate.getTime() - startDate.getTime();
        int minutes = (int) (diff / (1000 * 60) % 60);
        int hours = (int) (diff / (1000 * 60 * 60) % 24);
        // Adds a leading zero below 10, so 5 becomes "05" and 12 stays "12".
        String h = hours > 9 ? hours + "" : "0" + hours;
        String m = minutes > 9 ? minutes + "" : "0" + minutes;
        // The unit letters come from string resources, so they follow the device language while
        // the digits keep this fixed layout.
        String duration = h + timesheetSummaryActivity.getString(R.string.h) + ":"
                + m + timesheetSummaryActivity.getString(R.string.m);
        return duration;

    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so the count stays in step with the list the caller
        // passed in.
        return timesheetSumObjectForLists.size();
    }

}
