/*
 * Binds one WorkOrderTaskHour's list of duration strings, one row per string, and shows the
 * entry's date only on the first row. The adapter also gets the enclosing
 * WorkOrderTaskHoursDetails group and this entry's childIndex within it. With those it can tell
 * when it is drawing the final row of the group's final child, and only there does it show the
 * task's closure notes in a WebView. The row count and the binding both read the same duration
 * list, so each position always has a string.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.WorkOrderTaskHour;

import java.util.List;

public class WOTaskHourItemAdapter extends RecyclerView.Adapter<WOTaskHourItemAdapter.ViewHolder> {

    WorkOrderTaskHour workOrderTaskHour;
    WorkOrderTaskHoursDetails workOrderTaskHourDetails;
    List<String> keyList;
    /**
     * Zero-based index of this hour entry among the group's items, compared against
     * getItems().size() to find the last child.
     */
    public int childIndex;
    public int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The group and childIndex must belong together, or the closure-notes check compares against
     * the wrong item count.
     */
    public WOTaskHourItemAdapter(WorkOrderTaskHour workOrderTaskHour, WorkOrderTaskHoursDetails workOrderTaskHourDetails, int childIndex) {
        this.workOrderTaskHour = workOrderTaskHour;
        this.workOrderTaskHourDetails = workOrderTaskHourDetails;
        this.childIndex = childIndex;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView workOrderDateTextView;
        public TextView workorderTimeDurationTextView;
        public LinearLayout taskClosureLayout;
        public WebView taskClosureNotesEditText;

        public ViewHolder(View v) {
            super(v);
            workOrderDateTextView = (TextView) v.findViewById(R.id.workOrderDateTextView);
            workorderTimeDurationTextView = (TextView) v.findViewById(R.id.workorderTimeDurationTextView);
            taskClosureLayout = (LinearLayout) v.findViewById(R.id.taskClosureLayout);
            taskClosureNotesEditText = (WebView) v.findViewById(R.id.taskClosureNotesEditText);
        }
    }

    @Override
    public WOTaskHourItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(ApplicationContextProvider.getContext()).inflate(R.layout.wo_taskhours_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Both branches set visibility because a recycled holder may still show the date from
        // another row.
        if (position == 0) {
            holder.workOrderDateTextView.setVisibility(View.VISIBLE);
            holder.workOrderDateTextView.setText(workOrderTaskHour.getDate());
        } else {
            holder.workOrderDateTextView.setVisibility(View.GONE);
        }

        // The position is within range because getItemCount returns the size of this same list.
        holder.workorderTimeDurationTextView.setText((CharSequence) workOrderTaskHour.getTaskHourTimeDurationStrings().get(position));

        if (workOrderTaskHourDetails instanceof WorkOrderTaskHoursDetails) {
            WorkOrderTaskHoursDetails historicalTaskHours = workOrderTaskHourDetails;
            Task historicalTask = historicalTaskHours.getTask();

            // Closure notes are shown only below the last time entry of the last child
            if (workOrderTaskHourDetails.getItems().size() == childIndex + 1 &&
                    workOrderTaskHour.getTaskHourTimeDurationStrings().size() == position + 1) {

                if (historicalTask.getClosureNotes() != null && historicalTask.getClosureNotes().length() > 0) {
                    holder.taskClosureLayout.setVisibility(View.VISIBLE);

                    holder.taskClosureNotesEditText.setWebChromeClient(new WebChromeClient());
                    holder.taskClosureNotesEditText.getSettings().setJavaScriptEnabled(true);
                    holder.taskClosureNotesEditText.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    // htmlEncode escapes the notes so any markup in them displays as text, and pre
                    // with pre-wrap keeps their line breaks while still wrapping long lines.
                    String htmlString = "<pre style=\"white-space:pre-wrap;word-wrap: break-word;\">" + TextUtils.htmlEncode(historicalTask.getClosureNotes()) + "</pre>";
                    holder.taskClosureNotesEditText.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", null);

                } else {
                    // The layout is hidden explicitly so a recycled holder does not keep notes
                    // from an earlier bind.
                    holder.taskClosureLayout.setVisibility(View.GONE);
                }
            } else {
                holder.taskClosureLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return workOrderTaskHour.getTaskHourTimeDurationStrings().size();
    }

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
