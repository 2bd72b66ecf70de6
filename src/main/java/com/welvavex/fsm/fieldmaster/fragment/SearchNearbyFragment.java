/*
 * Shows an expandable list of devices grouped under headers. It uses a
 * DriverIdExpandableListViewAdapter that callers supply through initializeSearchNearByAdapter
 * after onCreateView has inflated the layout. Expanding or collapsing the first two groups is
 * mirrored into two static flags that any code in the process can read. Search text changes and
 * submits go to the adapter's filterData, after which every group is expanded again.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.DriverIdActivity;
import com.welvavex.fsm.fieldmaster.adapter.DriverIdExpandableListViewAdapter;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.device.to.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchNearbyFragment extends Fragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnChildClickListener{

	/**
	 * Static, so shared by all instances. Each holds 1 while its group (0 for this one, 1 for the
	 * next) is expanded and 0 after it collapses.
	 */
	public static int AVAILABLE_STATE_IDENTIFIER = 0;
	public static int UNAVAILABLE_STATE_IDENTIFIER = 0;

	View view;
	public ExpandableListView expandableListView;
	public DriverIdExpandableListViewAdapter adapter;
	public DriverIdActivity activity;
	GPSTracker gpsListener;
	String searchString = "";

	public SearchNearbyFragment() {
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		gpsListener = GPSTracker.getInstance();
		view = inflater.inflate(R.layout.searchnearbyandasshistory, container, false);
		// initialize looks views up in the inflated layout, so it must run after inflate.
		initialize();
		return view;
	}

	private void initialize() {
		expandableListView = (ExpandableListView) view.findViewById(R.id.expandablelistview);
		expandableListView.setDividerHeight(2);
		expandableListView.setOnChildClickListener(this);
	}

	/**
	 * Must be called after onCreateView, because expandableListView is bound there. adapter stays
	 * null until this runs, so updateAdapter, expandAll and the query handlers throw
	 * NullPointerException if called earlier.
	 */
	public void initializeSearchNearByAdapter(int requestType, ArrayList<String> listDataHeader,
			HashMap<String, List<Device>> listDataChild, String serachString) {
		adapter = new DriverIdExpandableListViewAdapter(getActivity(), listDataHeader, listDataChild, serachString, this,DriverIdActivity.activity);
		expandableListView.setAdapter(adapter);
		expandableListView.setOnGroupClickListener(this);
		expandableListView.setOnGroupExpandListener(this);
		expandableListView.setOnGroupCollapseListener(this);
		expandAll();
	}
	
	public void updateAdapter(){
		adapter.notifyDataSetChanged();
	}

	public void expandAll() {
		int count = adapter.getGroupCount();
		// Expands each index from 0 to the adapter's current group count minus one; an empty
		// adapter expands nothing.
		for (int i = 0; i < count; i++) {
			expandableListView.expandGroup(i);
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// Groups at index 2 or higher change no flag.
		switch (groupPosition) {
		case 0:
			AVAILABLE_STATE_IDENTIFIER = 0;
			break;

		case 1:
			UNAVAILABLE_STATE_IDENTIFIER = 0;
			break;
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		switch (groupPosition) {
		case 0:
			AVAILABLE_STATE_IDENTIFIER = 1;
			break;

		case 1:
			UNAVAILABLE_STATE_IDENTIFIER = 1;
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning true marks every child click as handled, and nothing else is done with it.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false lets the list expand or collapse the group itself, which then fires
		// onGroupExpand or onGroupCollapse.
		return false;
	}

	public boolean handleOnQueryTextChange(String newText) {
		// Stored for getSearchString; the method returns whatever filterData reports.
		searchString = newText;
		boolean flag = adapter.filterData(newText);
		expandAll();
		return flag;
	}

	public boolean handleOnQueryTextSubmit(String query) {
		// Submit does not update searchString and always returns false, whatever filterData
		// returns.
		adapter.filterData(query);
		expandAll();
		return false;
	}

	public String getSearchString(){
		return searchString;
	}
	
	public boolean handleOnClose() {
		return false;
	}
}
