/*
 * Turns a list of Item into grid cells: a cell is inflated from the given layout only when no
 * recycled cell is offered. Its title and image views are then cached in a RecordHolder kept as
 * the view's tag, and the holder is refilled from the item at the cell's position.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;

import java.util.ArrayList;

/**
 * Grid of the task options: each cell shows the option's icon and title.
 */
public class CustomGridViewAdapter extends ArrayAdapter<Item> {

	private Context context;
	int layoutResourceId;
	ArrayList<Item> data;

	public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<Item> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RecordHolder holder;

		// A recycled cell already carries its holder as tag, so findViewById runs only for newly
		// inflated cells.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
			holder = new RecordHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.grid_text);
			holder.imageItem = (ImageView) row.findViewById(R.id.grid_image);
			row.setTag(holder);
		} else {
			holder = (RecordHolder) row.getTag();
		}

		// data is the list handed to the ArrayAdapter constructor, so position indexes the same
		// entries the adapter counts.
		Item item = data.get(position);
		holder.txtTitle.setText(item.getTitle());
		holder.imageItem.setImageBitmap(item.getImage());
		return row;
	}

	static class RecordHolder {
		TextView txtTitle;
		ImageView imageItem;
	}
}
