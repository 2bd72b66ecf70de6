/*
 * Shows landmark types as a list of toggle buttons and records which rows are switched on. Each
 * row's toggle is tagged with its position, and one shared listener writes the new state into a
 * static map from position to boolean. getCheckedItems then pairs that map with the static list to
 * return the chosen types. Both collections are static, so every adapter instance and any static
 * caller read the same selection. The constructor replaces the list but keeps earlier selections
 * by position.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LandmarkTypeChooseActivity;
import com.welvavex.fsm.fieldmaster.service.landmark.db.LandmarkType;

import java.util.ArrayList;

public class MultiSelectionAdapter<T> extends ArrayAdapter<LandmarkType> {

	LayoutInflater mInflater;
	Context mContext;
	public static ArrayList<LandmarkType> mList = new ArrayList<LandmarkType>();
	public static SparseBooleanArray mSparseBooleanArray = new SparseBooleanArray();
	


	/*ViewHolder  class */
	class MyViewHolder {
		ToggleButton landmarkTypeToggle;
		CheckBox keylocation_check;
		MyViewHolder(View row) {
			landmarkTypeToggle = (ToggleButton) row.findViewById(R.id.landmarkTypeToggle);
			keylocation_check=(CheckBox)landmarkTypeToggle.getParent().getParent().getParent();
		}
	}
	
	public MultiSelectionAdapter(Context context, ArrayList<LandmarkType> objects) {
		super(context, R.layout.landmark_type_row, objects);
		mContext=context;
		mInflater=LayoutInflater.from(context);
		mList=objects;
	}
	
	/**
	 * Walks the list by index and keeps each item whose position maps to true; positions never
	 * toggled read as false. With three types and positions 0 and 2 switched on, the result holds
	 * the first and third types in that order.
	 */
	public static ArrayList<LandmarkType> getCheckedItems() {
		ArrayList<LandmarkType> mTempArry = new ArrayList<LandmarkType>();
		if(mSparseBooleanArray != null && mList != null) {
			for(int i=0;i < mList.size();i++) {
				if(mSparseBooleanArray.get((i)))
					mTempArry.add(mList.get((i)));
			}
		}
		return mTempArry;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/*CompoundButton.OnCheckedChangeListener for each row*/
	CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(mSparseBooleanArray != null)
				mSparseBooleanArray.put((Integer) buttonView.getTag(), isChecked);
			Log.v("Clicked", buttonView.getTag().toString() + "," + getCount()+ "," + getCheckedItems());
			LandmarkTypeChooseActivity.selectKeyLocationButton();
		}
	};


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		MyViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();

			convertView = layoutInflater.inflate(R.layout.landmark_type_row, parent, false); 
			holder = new MyViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MyViewHolder) convertView.getTag();
		}
		
		holder.landmarkTypeToggle.setTextOn(mList.get(position).getTypeName());
		holder.landmarkTypeToggle.setTextOff(mList.get(position).getTypeName());
		// The tag is set before setChecked. If the shared listener is still attached from a
		// recycled row, the callback then records the new position with the state just read.
		holder.landmarkTypeToggle.setTag(position);
		if (mSparseBooleanArray == null) {
			holder.landmarkTypeToggle.setChecked(false);
			mSparseBooleanArray = new SparseBooleanArray();
		} else {
			holder.landmarkTypeToggle.setChecked(mSparseBooleanArray.get(position));
		}
		
		holder.landmarkTypeToggle.setOnCheckedChangeListener(mCheckedChangeListener);
	
		
		return convertView;
	}

}
