/*
 * Fills one list row per added part with its description and used quantity. Rows reuse their
 * inflated views through a holder stored as the view's tag, so the two view lookups run only on
 * first inflation.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.PartsAddActivity;
import com.welvavex.fsm.fieldmaster.service.parts.to.PartsTaskCatalog;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.List;

/** 
 * PartsAddArrayAdapter lists the added parts with their used quantity
 */
public class PartsAddArrayAdapter extends ArrayAdapter<PartsTaskCatalog> {

	private final Context context;
	PartsTaskCatalog partsTaskCatalog;
	PartsAddActivity activity;
	List<PartsTaskCatalog> partsList;
	

	/**
	 * contructor to initialize fields
	 * @param context
	 * @param parts
	 */
	public PartsAddArrayAdapter(Context context, List<PartsTaskCatalog> parts, Task task) {
		super(context, R.layout.parts_add_adapter_layout, parts);
		// The context is cast here, so this adapter can only be built from that activity; any
		// other context throws ClassCastException.
		this.activity = (PartsAddActivity) context;
		this.partsList = parts;
		this.context = context;
	}

	/**
	 *  overriding parent class method
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		MyViewHolder viewHolder = null; 

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.parts_add_adapter_layout, parent, false);
			viewHolder = new MyViewHolder();
			viewHolder.partsAddDescription = (TextView)rowView.findViewById(R.id.partsAddDescription);

			viewHolder.partsAddQuantityText = (TextView)rowView.findViewById(R.id.partsAddQuantityText);
			rowView.setTag(viewHolder);
		}else
		{
			// A recycled row already carries its holder, set when it was first inflated.
			viewHolder = (MyViewHolder) rowView.getTag();
		}
		
		// This field is overwritten on each call, so it only holds the part of the row bound last.
		partsTaskCatalog = partsList.get(position);
		viewHolder.partsAddDescription.setText(partsTaskCatalog.getDescription());
		viewHolder.partsAddQuantityText.setText(partsTaskCatalog.getQtyUsed());
			
			return rowView;
	}
	
	static class MyViewHolder {
		protected TextView partsAddDescription;
		protected TextView partsAddQuantityText;

	}
}
