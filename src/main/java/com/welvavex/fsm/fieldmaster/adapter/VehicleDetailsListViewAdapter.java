/*
 * Shows a list of VehicleDetailsListView entries as rows of the platform's one-line list layout,
 * putting each entry's header text into the row's single TextView.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.common.VehicleDetailsListView;

import java.util.ArrayList;

/**
 * List of the vehicle details (device label, driver, location, last driven): one text row per
 * entry.
 */
public class VehicleDetailsListViewAdapter extends BaseAdapter {

	Context context;
	ArrayList<VehicleDetailsListView> data;
	Resources res;
	LayoutInflater inflater;

	public VehicleDetailsListViewAdapter(Context context, ArrayList<VehicleDetailsListView> data, Resources res) {
		this.context = context;
		this.data = data;
		this.res = res;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view stays empty instead of failing on
		// size().
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids hold only while the list keeps its order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// simple_list_item_1 is a platform layout whose one TextView has the id
			// android.R.id.text1, which getView looks up next.
			row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		TextView header = (TextView) row.findViewById(android.R.id.text1);
		header.setText(data.get(position).getHeader());
		return row;
	}
}
