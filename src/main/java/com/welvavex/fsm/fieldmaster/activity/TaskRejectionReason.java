/*
 * Lets the user pick a reason for rejecting or returning a task, then hands it back to the calling
 * activity. onCreate reads the force-accept flag from obscured default preferences and the task
 * and progression from the intent extras; together these choose the title. onResume fills the
 * spinner from a JSON reason list kept in a separate preferences file. The Done item runs save,
 * which requires a real reason and then shows a confirmation dialog. On Yes, the reason goes into
 * a MetaInfo on the progression, which is returned with result code 3.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.task.to.MetaInfo;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskProgression;
import com.welvavex.fsm.fieldmaster.service.task.to.TaskTimeSubType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TaskRejectionReason extends AppCompatActivity{

	
	Menu menu;
	
	
	/**
	 * Item id of the Done action, matched in onOptionsItemSelected; it is separate from
	 * android.R.id.home, which is handled there too.
	 */
	public static final int OPTION_DONE = 0;
	Spinner taskRejectionReasonsSpinner;
	public SharedPreferences prefs = null;
	/**
	 * Parsed reason list, replaced each time populateTaskRejectionReasons runs.
	 */
	List<TaskTimeSubType> taskTimeSubTypeList = null;
	TaskProgression taskProgression = null;
	Task task = null;
	/**
	 * Only two things matter here: whether the flag is set, and whether it equals "N" ignoring
	 * case.
	 */
	String wm_forceaccept_outstanding_task = null;


	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
				PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
		// This flag is read before initializeVariables() chooses the title.
		wm_forceaccept_outstanding_task = prefs.getString("wm_forceaccept_outstanding_task", null);
		initializeVariables();
	} 

	@Override
	protected void onResume() {
		super.onResume();
		// Refilling on every resume picks up changes to the stored list, but it also resets the
		// selection to the default reason.
		populateTaskRejectionReasons();
	}

	private void initializeVariables() {
		setContentView(R.layout.task_rejection_reason);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		taskRejectionReasonsSpinner = (Spinner) findViewById(R.id.taskRejectionReasonsSpinner);
		// Without extras the title is left unset, and task and taskProgression stay null.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {			
			taskProgression  = extras.getParcelable("taskProgression");
			task = extras.getParcelable("task");

			// The condition reduces to: the task is outstanding and the flag is set to anything
			// but "N". So an outstanding task with the flag "n" or missing gets the return title,
			// and any other task gets the reject title.
			if(task.getOutstandingTask() == 1 && (wm_forceaccept_outstanding_task != null && !(wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task.equalsIgnoreCase("N")))){
				setTitle(R.string.reject_task);
			}else if(task.getOutstandingTask() == 1){
				setTitle(R.string.return_task);
			}else{
				setTitle(R.string.reject_task);
			}
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, OPTION_DONE, Menu.NONE, getResources().getText(R.string.done)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; this method always reports the item as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case OPTION_DONE :
			save();		 
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * The message is chosen in three steps. For an outstanding task whose method matches the
	 * rejectTask string, the reject message is used unless the flag is missing or "N", in which
	 * case the return message is used. Otherwise a task with status "INP" gets the suspend
	 * message. Any other task keeps the default reject message. The dialog is shown at once.
	 */
	private void constructAlert(AlertDialog.Builder latinAlert, TaskProgression taskProgression, Task task) {
		int messageResourceId = R.string.rejectTask_message;
		if(task.getOutstandingTask() == 1 && taskProgression.getMethod().equals(getString(R.string.rejectTask))){
			if(wm_forceaccept_outstanding_task != null && !(wm_forceaccept_outstanding_task != null && wm_forceaccept_outstanding_task.equalsIgnoreCase("N"))){
				messageResourceId = R.string.rejectTask_message;
			}else{
				messageResourceId = R.string.returnTask_message;
			}
		}else if(task.getTaskStatus().equalsIgnoreCase("INP")){
			messageResourceId = R.string.suspendTask_message;
		}
		
		latinAlert.setMessage(getResources().getText(messageResourceId)).setTitle(getResources().getText(R.string.task_alert)).setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				MetaInfo meta = new MetaInfo();
				// The displayed name of the chosen row is sent; save has already checked that it
				// is not the placeholder.
				meta.setTaskRejectReason(taskRejectionReasonsSpinner.getSelectedItem().toString());
				taskProgression.setMetaInfo(meta);
				Intent i=new Intent();
				i.putExtra("taskProgression",taskProgression );
				// Code 3 is what the caller's onActivityResult receives, together with the updated
				// progression.
				setResult(3,i); 
				finish();//finishing activity
				dialog.cancel();
			}
		}).setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		latinAlert.show();
	}
	
	private void save() {
		// A null selection or the placeholder row shows an error instead of a dialog. If the
		// spinner is null, nothing happens.
		if(taskRejectionReasonsSpinner != null && (taskRejectionReasonsSpinner.getSelectedItem() == null || taskRejectionReasonsSpinner.getSelectedItem().toString().equals(getString(R.string.select_reason)))){
			ExceptionUtil.showErrorAlert(this,getString(R.string.please_select_rejection_reason));
		}else if(taskRejectionReasonsSpinner != null && !taskRejectionReasonsSpinner.getSelectedItem().toString().equals(getString(R.string.select_reason))){

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
			constructAlert(builder, taskProgression, task);

		}

	}
	Toolbar toolBar;
	public void populateTaskRejectionReasons()
	{	
		// On each selection the spinner's displayed view, its first child, is painted white.
		taskRejectionReasonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView selectedStateText = null;
				if(parent.getChildAt(0) != null)
					selectedStateText = (TextView)parent.getChildAt(0);
				if(selectedStateText!= null)
					selectedStateText.setTextColor(Color.WHITE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		try{
			SharedPreferences sharedPrefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),ApplicationContextProvider.getContext().getSharedPreferences("taskRejectionReason",Context.MODE_PRIVATE));

			// With no stored list the spinner is left untouched.
			String sharedFiledtaskRejectionReasonList = sharedPrefs.getString("taskRejectionReasonList",null);
			if(sharedFiledtaskRejectionReasonList != null){

				Type type = new TypeToken<ArrayList<TaskTimeSubType>>(){}.getType();
				Gson gson = new GsonBuilder().create();

				taskTimeSubTypeList = gson.fromJson(sharedFiledtaskRejectionReasonList, type);
				List<String> localTaskTimeSubTypeList = new ArrayList<String>();
				String defaultSubType = null;
				// The placeholder is added first only when reasons exist, so it sits at index 0.
				if(taskTimeSubTypeList != null && taskTimeSubTypeList.size()>0)
				{
					localTaskTimeSubTypeList.add(getString(R.string.select_reason));
				}
				// A later reason marked "Y" replaces an earlier one, so the last default in the
				// list wins.
				for (TaskTimeSubType task: taskTimeSubTypeList) {
					localTaskTimeSubTypeList.add(task.getName());
					if(task.getIsDefault().equalsIgnoreCase("Y"))
					{
						defaultSubType = task.getName();
					}
				}	
				// This list is never null, but it is empty when the parsed list is empty; then no
				// adapter is set.
				if(localTaskTimeSubTypeList!= null && localTaskTimeSubTypeList.size()>0)
				{
					ArrayAdapter<String> reasonDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, localTaskTimeSubTypeList);
					reasonDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					taskRejectionReasonsSpinner.setAdapter(reasonDataAdapter);

					if(defaultSubType != null)
					{
						// indexOf finds the first row with that name. For example, [placeholder,
						// A, B] with B as the default selects index 2.
						taskRejectionReasonsSpinner.setSelection(localTaskTimeSubTypeList.indexOf(defaultSubType));
					}
					else
					{
						taskRejectionReasonsSpinner.setSelection(0);
					}
				}
			}
		}catch(Exception exe){
			// Parse failures are only printed, and the spinner keeps whatever it showed before.
			exe.printStackTrace();
		}
	}

}
