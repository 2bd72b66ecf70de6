package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;

import java.util.Arrays;

/**
 * Binds each string of the array to one row of feedback_row_layout, recycling rows through a view
 * holder.
 */
public class SettingsFeedbackArrayAdapter extends ArrayAdapter{

	private Context context;
	String[] settingsArray = null;
	// The checked answer of each question. Rows are reused while the list scrolls, so the answer
	// is kept here and not in the row.
	int[] answerIds;

	public SettingsFeedbackArrayAdapter(Context context, String[] settingsArray) {
		super(context, R.layout.feedback_row_layout, settingsArray);
		this.context = context;
		this.settingsArray = settingsArray;
		answerIds = new int[settingsArray.length];
		Arrays.fill(answerIds, R.id.feedback_answer_yes);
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
			view = mInflater.inflate(R.layout.feedback_row_layout,parent,false);
			// The holder is stored as the row's tag so a recycled row skips findViewById; every
			// row passed back here must have been created by this branch.
			mViewHolder = new MyViewHolder(view);
			view.setTag(mViewHolder);
		} else mViewHolder = (MyViewHolder)view.getTag();

		//object we must show, and all the Views we must populate in the row
		String componentDetails = settingsArray[position];

		//assign the values of a list row
		mViewHolder.settingData.setText(componentDetails);
		mViewHolder.answerGroup.setOnCheckedChangeListener(null);
		mViewHolder.answerGroup.check(answerIds[position]);
		final int row = position;
		mViewHolder.answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				answerIds[row] = checkedId;
			}
		});

		// The same row may be handed back for another position, so the text and the answer must be
		// set on every call, not only on creation.
		return view;
	}
	//we need to save in the mViewHolder the reference of all the views we must populate
	class MyViewHolder {
		TextView settingData;
		RadioGroup answerGroup;
		MyViewHolder(View view){
			settingData = (TextView) view.findViewById(R.id.feedback_question);
			answerGroup = (RadioGroup) view.findViewById(R.id.answer_radio_group);
		}
	}
}
