/*
 * Builds one list row per TimeSheet entry for the timesheet menu, choosing icon, status text and
 * button from the entry's event definition id. The constructor prepares locale-aware time formats
 * from the context, and getView formats the entry's start and end times before a switch on the
 * type decides what the row shows. Among the listed types only 2015 shows a button, whose click
 * opens TimeSheetGenericActivity with the entry unless the static
 * TimesheetMenuActivity.isLeaveToday flag is set, in which case an error alert appears. The
 * night-shift flag adds a date prefix to start times and turns the 2015 header into a two-day
 * range.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.TimeSheetGenericActivity;
import com.welvavex.fsm.fieldmaster.activity.TimesheetMenuActivity;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Creates View for timesheet types array list adapter
 *
 */
public class TimesheetMenuArrayAdapter extends ArrayAdapter<TimeSheet> {
    /**
     * Same list object handed to the superclass; getView indexes it directly by position, so rows
     * reflect whatever that list holds when drawn.
     */
    List<TimeSheet> timeSheetTypeList = null;
    /**
     * When true, start times get a weekday and date prefix and the 2015 row header spans two days
     * instead of showing today.
     */
    boolean isNightShiftEmp = false;
    /**
     * Pattern ends in a comma so that, followed by a space and the time, it reads like "Tue, Mar
     * 5, 9:30 AM"; it uses the default locale, unlike timeFormat.
     */
    SimpleDateFormat SFormat;

    private final Context context;
    private LayoutInflater inflater;
    DateFormat timeFormat = null;
    DateFormat mediumDateFormat = null;

    public TimesheetMenuArrayAdapter(Context context, List<TimeSheet> items, boolean isNightShiftEmp) {
        super(context, R.layout.timesheet_row_layout, items);
        this.context = context;
        timeSheetTypeList = items;
        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.isNightShiftEmp = isNightShiftEmp;
        // Follows the device's 12 or 24 hour setting, so the same entry can render differently
        // across devices.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        SFormat = new SimpleDateFormat("EEE, MMM d,");
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no state from a
        // recycled row has to be reset below.
        View rowView = inflater.inflate(R.layout.timesheet_row_layout, parent,
                false);
        TextView timesheetname = (TextView) rowView
                .findViewById(R.id.timesheetname);
        TextView timesheetstatus = (TextView) rowView
                .findViewById(R.id.timesheetstatus1);
        TextView timesheetduration = (TextView) rowView
                .findViewById(R.id.timesheetstatus2);
        ImageView imageView = (ImageView) rowView
                .findViewById(R.id.timesheetimage);
        final Button endButton = (Button) rowView
                .findViewById(R.id.work_start_end_button);

        TimeSheet timesheet = timeSheetTypeList.get(position);
        // Drives the switch below; ids not listed there fall into the default branch.
        final int timesheettype = timesheet.getEventDefinitionId();
        timesheetname.setText(timesheet.getEventName());

        String starttimes = null;
        String endtime = null;
        String duration = null;
        Date startTime = timesheet.getEventOccuredStartDt();
        if (null != startTime) {
            // starttimes stays null when the entry has no start date, and that null is what hides
            // the status line in several branches below.
            starttimes =
                    (isNightShiftEmp
                            ? SFormat.format(timesheet.getEventOccuredStartDt()) + " "
                                    + timeFormat.format(timesheet.getEventOccuredStartDt())
                            : timeFormat.format(timesheet.getEventOccuredStartDt()));
            if (null != timesheet.getEventOccuredEndDt()) {
                // endtime is only set when both start and end dates exist.
                endtime = timeFormat.format(timesheet.getEventOccuredEndDt());
                long diff = timesheet.getEventOccuredEndDt().getTime()
                        - timesheet.getEventOccuredStartDt().getTime();
                int diffMinutes = (int) (diff / (60 * 1000) % 60);
                int diffHours = (int) (diff / (60 * 60 * 1000) % 24);
                duration = (diffHours > 9 ? diffHours : "0" + diffHours) + ":"
                        + (diffMinutes > 9 ? diffMinutes : "0" + diffMinutes);
            }
        }

        String durationStatus;
        final TimeSheet timeSheet = timeSheetTypeList.get(position);
        // Unlike SFormat this pattern includes the year and is used only for the 2015 header.
        SimpleDateFormat sFormat = new SimpleDateFormat("EEE, MMM d, yyyy");

        switch (timesheettype) {

        case 1011:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.accident_new);
            break;
        case 2018:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.chargeble_travel);
            // The started-at line appears only while the event is open, that is, started but not
            // yet ended.
            if (null != starttimes && timesheet.getEventOccuredEndDt() == null) {
                timesheetstatus.setVisibility(View.VISIBLE);
                timesheetstatus
                        .setText(this.context.getString(R.string.startedat) + " " + starttimes);
            }
            break;
        case 2011:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.location_update);
            break;

        case 1012:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.lunchbrake);
            if (null != starttimes && timesheet.getEventOccuredEndDt() == null) {
                timesheetstatus.setVisibility(View.VISIBLE);
                timesheetstatus
                        .setText(this.context.getString(R.string.startedat) + " " + starttimes);
            }
            break;
        case 2014:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.warehouse);
            if (null != starttimes && timesheet.getEventOccuredEndDt() == null) {
                timesheetstatus.setVisibility(View.VISIBLE);
                // Same open-event rule as above but with check-in wording.
                timesheetstatus.setText(this.context.getString(R.string.checkedinat) + " " + starttimes);
            }
            break;
        case 2013:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.fuel);
            break;
        case 2016:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.other);
            if (null != starttimes && timesheet.getEventOccuredEndDt() == null) {
                timesheetstatus.setVisibility(View.VISIBLE);
                timesheetstatus
                        .setText(this.context.getString(R.string.startedat) + " " + starttimes);
            }
            break;
        case 1014:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.eventstimesheet);
            break;
        case 1013:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.lunch);
            // Unlike the other branches, this shows the start time even after the event has ended.
            if (null != starttimes) {
                timesheetstatus.setVisibility(View.VISIBLE);
                timesheetstatus
                        .setText(this.context.getString(R.string.startedat) + " " + starttimes);
            }
            break;
        case 1009:
            endButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.timesheet_summary);
            break;
        case 2015:
            // The night-shift header is built from these two dates in the order returned, joined
            // by a dash.
            final Date tomorrowdate1 = Utils.getNightshiftDay(1);
            final Date todaydate1 = Utils.getNightshiftDay(2);
            durationStatus = isNightShiftEmp ? sFormat.format(tomorrowdate1) + "  -  "
                    + sFormat.format(todaydate1) : sFormat.format(new Date());
            // For this type the icon is hidden and the name text is replaced by the date header.
            imageView.setVisibility(View.GONE);
            timesheetname.setText(durationStatus);

            // Button label precedence: an end time wins, then a start time, then the plain
            // start-work prompt when neither exists.
            if (timesheet.getEventOccuredEndDt() != null) {
                endButton.setVisibility(View.VISIBLE);
                String et = this.context.getString(R.string.endat);
                endButton.setText(et + " " + endtime);
            } else if (timesheet.getEventOccuredStartDt() != null) {
                endButton.setVisibility(View.VISIBLE);
                // Compares against the clock at render time, so a future start reads "start at"
                // and switches to "started at" only when the row is redrawn.
                if (timeSheet.getEventOccuredStartDt().before(new Date())) {
                    String sta = this.context.getString(R.string.startedat);
                    endButton.setText(sta + " " + starttimes);
                } else {
                    String sa = this.context.getString(R.string.startat);
                    endButton.setText(sa + " " + starttimes);
                }

            } else {
                endButton.setVisibility(View.VISIBLE);
                String sw = this.context.getString(R.string.start_work);
                endButton.setText(sw);
            }
            endButton.setTextColor(Color.BLACK);
            if (null != endButton) {
                endButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flag is read when the button is clicked, not when the row is drawn,
                        // so a change in between takes effect.
                        if (TimesheetMenuActivity.isLeaveToday == false) {
                            Intent i = new Intent(context,
                                    TimeSheetGenericActivity.class);
                            // Passing the entry as an extra requires TimeSheet to be Serializable
                            // or Parcelable.
                            i.putExtra("timesheet", timeSheet);
                            context.startActivity(i);
                        }
                        else {
                            ExceptionUtil.showErrorAlert(context, context.getString(R.string.canceltoday_leave_tocontinue));
                        }
                    }
                });
            }
            break;
        default:
            // The button's visibility is not touched here, so it keeps whatever the layout
            // defines.
            imageView.setImageResource(R.drawable.other);
            break;
        }
        return rowView;
    }
}
