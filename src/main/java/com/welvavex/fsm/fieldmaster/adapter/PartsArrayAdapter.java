package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.service.parts.DelegatePartsCatalogAPI;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.HashMap;
import java.util.List;

/** 
 * PartsArrayAdapter lists the parts of a task grouped under header titles
 */
public class PartsArrayAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> _listDataHeader; // header titles
	/**
	 * Every title in _listDataHeader must be a key here. Otherwise getChildrenCount() and
	 * getChild() throw NullPointerException.
	 */
	HashMap<String, List<PartsTaskCatalog>> _listDataChild; // child parts keyed by header title
	Task task;

	/**
	 * contructor to initialize fields
	 * @param context
	 * @param listDataHeader
	 * @param listChildData
	 */
	public PartsArrayAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<PartsTaskCatalog>> listChildData, Task task) {
		this.context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		this.task = task;
	}

	/**
	 * Gets the number of children in the specified group.
	 */
	@Override
	public int getChildrenCount(int group) {
		return this._listDataChild.get(this._listDataHeader.get(group))
				.size();
	}

	/**
	 * Gets the header title of the given group.
	 */
	@Override
	public Object getGroup(int group) {
		return this._listDataHeader.get(group);
	}

	/**
	 * Gets the number of groups.
	 * returns the number of groups
	 */
	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	/**
	 * Gets the data associated with the given child within the
	 * given group.
	 */
	@Override
	public Object getChild(int group, int child) {
		return this._listDataChild.get(this._listDataHeader.get(group))
				.get(child);

	}

	/**
	 * Gets the ID of the given group, which is its position.
	 */
	@Override
	public long getGroupId(int group) {
		return group;
	}

	/**
	 * Get a View that displays the given group. This View is only for the group--the Views
	 * for the group's children will be fetched using getChildView()
	 */
	@Override
	public View getGroupView(int group, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(group);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null root, the layout params declared on the group layout's root are not
			// applied.
			convertView = infalInflater.inflate(R.layout.list_group, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.partListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);

		// Each group is expanded every time its header is drawn, so groups cannot stay collapsed.
		// The parent must be an ExpandableListView.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		mExpandableListView.expandGroup(group);

		return convertView;
	}

	/**
	 * Get a View that displays the data for the given child within the given group.
	 */
	@Override
	public View getChildView(final int group, final int childPosition,
			boolean isLastChild, View convertView,
			ViewGroup parent) {
		final PartsTaskCatalog partsTaskCatalog = (PartsTaskCatalog) getChild(
				group, childPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.parts_adapter_layout, parent, false);
		}
		// When true, the row is dimmed. Matching on "true" and "false" ignores case. An unplanned
		// value other than null or "true" never dims the row. An unplanned part whose temporary
		// value is neither null, "true" nor "false" is also never dimmed.
		boolean enabled = false;

		// Unplanned temporary part, and the user lacks the non-catalogue capability.
		if (!(TechAuthorizationUtil.hasCapability("enterPartsAddPartFromNonCatalogueAccess")) && partsTaskCatalog.getUnplanned() != null && partsTaskCatalog.getUnplanned().equalsIgnoreCase("true")
				&& partsTaskCatalog.getTemporary() != null && partsTaskCatalog.getTemporary().equalsIgnoreCase("true")) {
			enabled = true;
		}
		// Unplanned part that is not temporary (temporary null or "false"), and the user lacks the
		// catalogue capability.
		if (!(TechAuthorizationUtil.hasCapability("enterPartsAddPartFromCatalogueAccess")) && partsTaskCatalog.getUnplanned() != null && partsTaskCatalog.getUnplanned().equalsIgnoreCase("true")
				&& (partsTaskCatalog.getTemporary() == null || partsTaskCatalog.getTemporary() != null && partsTaskCatalog.getTemporary().equalsIgnoreCase("false")) ) {
			enabled = true;
		}
		// A null unplanned value marks a planned part. It is dimmed when the planned-parts
		// capability is missing. Alpha is reset in both branches because row views are recycled.
		if ((!(TechAuthorizationUtil.hasCapability("enterPartsEnterPlannedPartsUsedAccess")) && partsTaskCatalog.getUnplanned() == null) || enabled) {
			convertView.setAlpha(0.5f);
		}else{
			convertView.setAlpha(1.0f);
		}
		TextView partDescriptionText = (TextView) convertView.findViewById(R.id.partDescriptionText);
		TextView qtyusedText = (TextView) convertView.findViewById(R.id.qtyusedText);
		partDescriptionText.setText(partsTaskCatalog.getDescription());
		// Shows the used quantity, falling back to the planned quantity when used is null or
		// blank.
		if(partsTaskCatalog.getQtyUsed() != null && partsTaskCatalog.getQtyUsed().trim().length() > 0) {
			qtyusedText.setText(partsTaskCatalog.getQtyUsed());
		}
		else {
			qtyusedText.setText(partsTaskCatalog.getQtyPlanned());
		}
		return convertView;
	} 
	
	/**
	 * Indicates whether the child and group IDs are stable across changes to the underlying data.
	 */
	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they change whenever the data changes.
		return false;
	}
	
	/**
	 * Whether the child at the specified position is selectable.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	/**
	 * custom text watcher - not used currently
	 *
	 */
	class MyTextWatcher implements TextWatcher {
        private View view;
        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable s) {
        	// Edits are persisted only while the task status is neither COM nor INC, compared
        	// ignoring case. The status must not be null.
        	if(!(task.getTaskStatus().equalsIgnoreCase("COM")) && !(task.getTaskStatus().equalsIgnoreCase("INC"))){
	        	TextView qtyusedText = (TextView) view.findViewById(R.id.qtyusedText);
	        	// This relies on the quantity view's tag holding the PartsTaskCatalog being
	        	// edited.
	        	PartsTaskCatalog partsTaskCatalog = (PartsTaskCatalog) qtyusedText.getTag();
				// Empty text is stored as "0". Every text change writes straight to the database.
				if(!s.toString().equals("") && s.toString().length()>0)
					partsTaskCatalog.setQtyUsed(s.toString());
				else
					partsTaskCatalog.setQtyUsed("0");
	        	DelegatePartsCatalogAPI.getInstance().updatePartTaskCatalogItem(partsTaskCatalog);
        	}
        	
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    }


}
