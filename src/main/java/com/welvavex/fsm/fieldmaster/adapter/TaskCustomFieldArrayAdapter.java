/*
 * Lists a task's custom fields as label and value rows, reusing rows through a view holder kept in
 * each view's tag. In read-only mode the value is rendered from HTML, preferring a copy stored in
 * SharedPreferences under the field's label over the field's own value. In edit mode an EditText
 * is filled from that same preference, and a TextWatcher writes every change back under the label.
 * The preferences therefore act as the draft store shared by all rows.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TextViewHtmlTagHandler;
import com.welvavex.fsm.fieldmaster.service.task.to.CustomField;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskCustomFieldArrayAdapter extends ArrayAdapter<CustomField>{

	private Context context;
	List<CustomField> taskCustomList;
	boolean editable = false;
	SharedPreferences preferences;
	private static final String INTERNAL_STORAGE_DIRECTORY="Technician";
	Task task;

	List<CustomField> taskCustmandatory = new ArrayList<CustomField>();
	List<CustomField> nonmandatory = new ArrayList<CustomField>();

	/**
	 * editable picks the mode for every row. preferences may be null, in which case read-only rows
	 * show the field's own value and edit rows get no stored text and no watcher.
	 */
	public TaskCustomFieldArrayAdapter(Context context, List<CustomField> taskCustomList, boolean editable, SharedPreferences preferences, Task task) {
		super(context, R.layout.task_customfield_layout, taskCustomList);
		this.context = context;
		this.taskCustomList = taskCustomList;
		this.editable = editable;
		this.preferences = preferences;
		this.task =task;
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
			view = mInflater.inflate(R.layout.task_customfield_layout,parent,false);
			mViewHolder = new MyViewHolder(view);
			view.setTag(mViewHolder);
		} 
		else mViewHolder = (MyViewHolder)view.getTag();

		//object we must show, and all the Views we must populate in the row
		final CustomField task = taskCustomList.get(position);

		// Fields without a label are not bound, so a recycled row is cleared of what it showed before.
		if(task.getLabel()!=null){

			mViewHolder.customKey.setVisibility(View.VISIBLE);
			mViewHolder.customKey.setText(task.getLabel());
			
			if(!editable){
				mViewHolder.customValue.setVisibility(View.VISIBLE);
				
				if(preferences!=null && preferences.getString(task.getLabel(), null) != null){
					
					// Tags that Html.fromHtml does not handle itself are passed to
					// TextViewHtmlTagHandler.
					mViewHolder.customValue.setText(Html.fromHtml(preferences.getString(task.getLabel(), null),null,new TextViewHtmlTagHandler()));
					
				}else{

					mViewHolder.customValue.setText(Html.fromHtml(task.getValue(),null,new TextViewHtmlTagHandler()));	
				}
			}
			else {
				
				
				// The marker is set both ways because a recycled row may have shown a mandatory
				// field before.
				if(task.isMandatory()){
					
					mViewHolder.mandatorysymbol.setVisibility(View.VISIBLE);
				}
				else
					mViewHolder.mandatorysymbol.setVisibility(View.GONE);

				mViewHolder.taskedit_custom_value.setVisibility(View.VISIBLE);
				mViewHolder.taskedit_custom_value.setBackgroundResource(android.R.drawable.editbox_background);
				mViewHolder.taskedit_custom_value.setClickable(true);
				
				if(preferences!=null){
					// The old watcher must come off before setText, or loading this field's stored
					// text would fire it and write that text under the label of the field the row
					// showed before.
					if(mViewHolder.watcher != null){
						mViewHolder.taskedit_custom_value.removeTextChangedListener(mViewHolder.watcher);
					}
					if(preferences.getString(task.getLabel(), null) != null){
						mViewHolder.taskedit_custom_value.setText(preferences.getString(task.getLabel(), null));
					}
					else
						mViewHolder.taskedit_custom_value.setText("");
					// Each keystroke saves the full text under this row's label; commit writes
					// synchronously, so the stored draft is current when another row or screen
					// reads it.
					mViewHolder.watcher = new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString(task.getLabel(), s.toString());
							editor.commit();
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
						@Override
						public void afterTextChanged(Editable s) { }
					};
					mViewHolder.taskedit_custom_value.addTextChangedListener(mViewHolder.watcher);
				}
			}
		}
		else {
			// Dropping the watcher here stops later edits in this recycled row from writing to the
			// previous field's label.
			if(mViewHolder.watcher != null){
				mViewHolder.taskedit_custom_value.removeTextChangedListener(mViewHolder.watcher);
				mViewHolder.watcher = null;
			}
			mViewHolder.customKey.setText("");
			mViewHolder.customValue.setText("");
			mViewHolder.taskedit_custom_value.setText("");
			mViewHolder.mandatorysymbol.setVisibility(View.GONE);
		}

		return view;
	}


	//we need to save in the mViewHolder the reference of all the views we must populate
	class MyViewHolder {

		TextView customKey;
		TextView customValue;
		EditText taskedit_custom_value;
		TextView mandatorysymbol;
		TextView pdfFileName;
		ImageView pdf_icon;
		LinearLayout pdfLayout;
		/**
		 * Holds the watcher attached to taskedit_custom_value so the next bind can remove it; it
		 * is null when none is attached.
		 */
		TextWatcher watcher;

		MyViewHolder(View view){

			customKey = (TextView) view.findViewById(R.id.task_custom_key);
			taskedit_custom_value = (EditText) view.findViewById(R.id.taskedit_custom_value);
			customValue = (TextView) view.findViewById(R.id.task_custom_value);
			mandatorysymbol = (TextView) view.findViewById(R.id.mandatorysymbol);
			pdfFileName = (TextView) view.findViewById(R.id.pdffilename);
			pdf_icon = (ImageView) view.findViewById(R.id.pdficon);
			pdfLayout = (LinearLayout) view.findViewById(R.id.pdflayout);


		}
	}
	
	
	
}
