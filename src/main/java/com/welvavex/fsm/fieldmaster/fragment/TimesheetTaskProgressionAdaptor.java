/*
 * Renders a flat list of ListItem objects in a RecyclerView as a mix of date header rows and
 * progression rows. getItemViewType takes each item's own type, onCreateViewHolder inflates the
 * layout for that type, and onBindViewHolder casts the item and holder to the matching classes and
 * sets one line of text. The list is kept by reference, so changes the owner makes show up after a
 * notifyDataSetChanged call.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;

import java.util.List;

class TimesheetTaskProgressionAdaptor extends RecyclerView.Adapter<TimesheetTaskProgressionAdaptor.TimesheetTaskProgressionAdaptorHolder> {
	private List<TaskProgression> taskProgressionList;
	List<ListItem> consolidatedList;
	java.text.DateFormat dateFormat=DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
	java.text.DateFormat timeFormat=DateFormat.getTimeFormat(TechAppContextProvider.getContext());

	public TimesheetTaskProgressionAdaptor(List<ListItem> consolidatedList, FragmentActivity mainTasksActivity) {
		// The list is stored as given, not copied, so the owning fragment's later edits reach this
		// adapter.
		this.consolidatedList = consolidatedList;
	}

	@Override
	public TimesheetTaskProgressionAdaptorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Only TYPE_DATE and TYPE_GENERAL get a holder, so getType() must return one of them.
		TimesheetTaskProgressionAdaptorHolder holder = null;
		// TYPE_DATE = date header row, TYPE_GENERAL = progression row
		switch (viewType) {
			case ListItem.TYPE_DATE: {
				View v = inflater.inflate(R.layout.timesheet_taskpro_adapter_row_header, parent, false);
				holder= new DateViewHolder(v);
				break;
			}
			case ListItem.TYPE_GENERAL: {
				View v = inflater.inflate(R.layout.timesheet_taskpro_adapter_row, parent, false);
				holder= new GeneralViewHolder(v);
				break;
			}
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(TimesheetTaskProgressionAdaptorHolder holder, int position) {
		switch (holder.getItemViewType()) {
			case ListItem.TYPE_DATE:
				// The item at a TYPE_DATE position must be a DateItem, and the item at a
				// TYPE_GENERAL position must be a GeneralItem, or these casts throw.
				DateItem dateItem = (DateItem)consolidatedList.get(position);
				DateViewHolder dateViewHolder = (DateViewHolder)holder;
				// Header rows show the DateItem's date string exactly as the caller formatted it.
				dateViewHolder.txtTitle.setText(dateItem.getDate());
				break;
			case ListItem.TYPE_GENERAL:
				GeneralItem generalItem = (GeneralItem)consolidatedList.get(position);
				GeneralViewHolder generalViewHolder= (GeneralViewHolder) holder;
				// Progression rows show the name of the wrapped PojoOfTaskProgressionDate.
				generalViewHolder.txtTitle.setText(generalItem.getPojoOfJsonArray().getName());
				break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Because the type comes from the item itself, the order of headers and rows on screen is
		// exactly the order of consolidatedList.
		return consolidatedList.get(position).getType();
	}
	@Override
	public int getItemCount() {
		return consolidatedList.size();
	}

	class DateViewHolder extends TimesheetTaskProgressionAdaptorHolder {
		protected TextView txtTitle;

		public DateViewHolder(View itemLayoutView) {

			super(itemLayoutView);
			txtTitle = (TextView) itemLayoutView.findViewById(R.id.date);
		}
	}

	class GeneralViewHolder extends TimesheetTaskProgressionAdaptorHolder {
		protected TextView txtTitle;

		public GeneralViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			txtTitle = (TextView) itemLayoutView.findViewById(R.id.progression);
		}
	}

	/**
	 * Base holder for both row kinds; it looks up both the date and progression views, while each
	 * subclass keeps its own txtTitle, which is what the bind code writes to.
	 */
	public class TimesheetTaskProgressionAdaptorHolder extends RecyclerView.ViewHolder {
		public TextView date;
		public TextView progression;

		public TimesheetTaskProgressionAdaptorHolder(View progressionsView) {
			super(progressionsView);
			this.date = (TextView) progressionsView.findViewById(R.id.date);
			this.progression = (TextView) progressionsView.findViewById(R.id.progression);
		}
	}

}
