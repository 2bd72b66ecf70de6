package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;

/**
 * Binds each string of the array to one row of settings_components_row_layout, recycling rows
 * through a view holder.
 */
public class SettingsMenuArrayAdapter extends ArrayAdapter {

	private Context context;
	String[] settingsArray = null;

	public SettingsMenuArrayAdapter(Context context, String[] settingsArray) {
		super(context, R.layout.settings_components_row_layout, settingsArray);
		this.context = context;
		this.settingsArray = settingsArray;
	}

	/* 
	 * here we must override the getView(int position, View view, ViewGroup parent)
	 * method we use to get the View object from each Object and assign the
	 * Object values.
	 */
	@Override 
	public View getView(int position, View view, ViewGroup parent) {
		MyViewHolder mViewHolder;

		//first time creation of the row. Next time, the view holder is populated with the row
		if(view == null){
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.settings_components_row_layout,parent,false);
			// The tag holds the holder, so a recycled row reuses its TextView lookup; the cast
			// below relies on every recycled row having come from this branch.
			mViewHolder = new MyViewHolder(view);
			view.setTag(mViewHolder);
		} else mViewHolder = (MyViewHolder)view.getTag();

		//object we must show, and all the Views we must populate in the row
		String componentDetails = settingsArray[position];

		//assign the values of a list row
		mViewHolder.settingData.setText(componentDetails);

		// A recycled row still shows its old text until the setText above runs, so that call must
		// stay unconditional.
		return view;
	}
	//we need to save in the mViewHolder the reference of all the views we must populate
	class MyViewHolder {
		TextView settingData;
		MyViewHolder(View view){
			settingData = (TextView) view.findViewById(R.id.componentsnameview);
		}
	}
}
