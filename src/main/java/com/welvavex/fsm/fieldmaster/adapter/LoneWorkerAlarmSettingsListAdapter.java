/*
 * Builds the rows of the lone worker alarm settings: each row shows a setting name with a switch,
 * and the additional-alert row also has a minutes field. Switch states are kept in a JSON object
 * keyed by setting name. Every toggle writes the whole object back to ObscuredSharedPreferences,
 * and the minutes field saves its value there under its own key. The JSON object passed in is
 * changed in place, so the caller sees every toggle.
 */
package com.welvavex.fsm.fieldmaster.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoneWorkerAlarmSettingsListAdapter extends BaseAdapter {

	ArrayList<String> settingsList;
	Context context;
	Activity activity;
	JSONObject audibleAlertAlarmSettingJson;
	/**
	 * Preferences are opened from the application context, not the adapter's context, in the
	 * "LONE_WORKER_PREF_STRING" file. Every listener shares this single editor.
	 */
	SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider
			.getContext().getSharedPreferences(
					"LONE_WORKER_PREF_STRING",
					Context.MODE_PRIVATE));
	SharedPreferences.Editor editor = pref.edit();
	/**
	 * Holds the minutes field of the row that was bound or edited most recently.
	 */
	public EditText timerEditText;

	public LoneWorkerAlarmSettingsListAdapter(Activity activity, Context context,
			ArrayList<String> settingsList,  JSONObject audibleAlertAlarmSettingJson) {
		super();
		this.activity = activity;
		this.context = context;
		this.settingsList = settingsList;
		this.audibleAlertAlarmSettingJson = audibleAlertAlarmSettingJson;
		System.out.println("**Settings list size: " + settingsList.size());
	}

	@Override
	public int getCount() {
		return settingsList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.loneworker_expandablelistview_child_layout, null);
		}

		final TextView settingItem = (TextView) convertView
				.findViewById(R.id.settingItem);
		settingItem.setText(settingsList.get(position));

		final Switch switch_control = (Switch) convertView
				.findViewById(R.id.switch_control);

		try {
			// A missing or non-boolean entry throws; the error is logged and the switch stays as
			// it was, which on a recycled row is the previous row's state.
			switch_control.setChecked(audibleAlertAlarmSettingJson.getBoolean(settingsList.get(position)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		final RelativeLayout timeLayout = (RelativeLayout)convertView.findViewById(R.id.timeLayout);
		// The time field shows only on the additional-alert row, and only while that row's switch
		// is on.
		if(settingItem.getText().toString().equals(context.getString(R.string.lone_worker_setting_additional_alert)) && switch_control.isChecked()){
			timeLayout.setVisibility(View.VISIBLE);
		}
		else{
			timeLayout.setVisibility(View.GONE);
		}
		
		timerEditText = (EditText)convertView.findViewById(R.id.timeEditText);
		// The previous bind's watcher is kept in the tag and removed first. This stops watchers
		// piling up on a recycled field, and the text set below is not saved as a user edit.
		Object previousWatcher = timerEditText.getTag();
		if (previousWatcher instanceof TextWatcher) {
			timerEditText.removeTextChangedListener((TextWatcher) previousWatcher);
		}
		timerEditText.setBackgroundResource(android.R.drawable.editbox_background);
		// A stored -1 means no value, and the field then shows the default of 5 minutes.
		int dataFromPref = pref.getInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY", -1);
		if(dataFromPref != -1){
			timerEditText.setText(String.valueOf(dataFromPref));
		}
		else{
			timerEditText.setText(String.valueOf(5));			
		}

		final View finalView = convertView;

		TextWatcher timerWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				if(arg0.length() > 0){
					// Values over 120 are refused: typing "150" shows a warning and resets the
					// text to "5", which runs this watcher again and saves 5.
					if(Integer.parseInt(arg0.toString()) > 120){
						Toast.makeText(context, context.getString(R.string.additionalwarning_minute_alert), Toast.LENGTH_SHORT).show();
						timerEditText = (EditText)finalView.findViewById(R.id.timeEditText);
						timerEditText.setText(String.valueOf(5));
					}
					else{
						editor.putInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY", Integer.parseInt(arg0.toString()));
					}
				}
				else{
					// Clearing the field stores -1, so the next bind shows the default 5.
					editor.putInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY", -1);

				}
				editor.commit();



			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		};
		timerEditText.addTextChangedListener(timerWatcher);
		timerEditText.setTag(timerWatcher);

		switch_control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
					try{
						if (isChecked) {
							audibleAlertAlarmSettingJson.put(settingItem.getText().toString(), true);
							if(settingItem.getText().toString().equals(context.getString(R.string.lone_worker_setting_additional_alert))){
								timeLayout.setVisibility(View.VISIBLE);

							}
						} else {
							audibleAlertAlarmSettingJson.put(settingItem.getText().toString(), false);
							timeLayout.setVisibility(View.GONE);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					finally{
						// Because this runs in finally, the full JSON is saved even when the put
						// above failed, so preferences match the in-memory object.
						editor.putString("ALARM_AUDIBLE_SETTINGS_KEY", audibleAlertAlarmSettingJson.toString());
						editor.commit();
					}
				

			}
		});
		return convertView;
	}

	private void updateCheckBoxStatus(int position) {
		try {
			audibleAlertAlarmSettingJson.getBoolean(
					settingsList.get(position));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
