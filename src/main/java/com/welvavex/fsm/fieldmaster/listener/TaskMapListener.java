/*
 * Handles marker and map clicks on the tasks map and drives the bottom details panel. A marker
 * click looks up the task for that marker in a JSON map saved in preferences, or matches the
 * employee by marker title. It then fills the matching info fragment, highlights the marker and
 * shows the container. A map click clears the selection and hides the panel. In map mode, tapping
 * either fragment's top layout expands or collapses the container through toggleDetails, and
 * footerExpandIndicator carries that state between clicks.
 */
package com.welvavex.fsm.fieldmaster.listener;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.MyTasksActivity;
import com.welvavex.fsm.fieldmaster.common.Log;
import com.welvavex.fsm.fieldmaster.fragment.EmployeeMapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskInfoFragment;
import com.welvavex.fsm.fieldmaster.fragment.TaskListFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.lang.reflect.Type;
import java.util.HashMap;

public class TaskMapListener implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

	// Keep reference to selected marker to un-highlight it on selecting a new marker.
	public static Marker selectedMarker = null;
	/**
	 * This is set to true when the employee marker was chosen and back to false for a task marker.
	 */
	boolean employeeClick = false;
	/**
	 * This is 1 when the panel is expanded and 0 when it is collapsed. It is static, so the state
	 * is shared by every instance, and the constructor resets it to 0.
	 */
	public static int footerExpandIndicator;
	/**
	 * This holds the task of the last clicked task marker; toggleDetails prefers it over the list
	 * position when choosing footer visibility.
	 */
	Task task=null;
	protected MapInfoFragment taskInfoFragment=null;
	
	GoogleMap mMap = null;
	MyTasksActivity activity = null;
	SharedPreferences prefs=new ObscuredSharedPreferences(	ApplicationContextProvider.getContext(),
			PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext())); 
	protected ViewGroup containerView;
	/**
	 * This is the collapsed panel height in pixels; toggleDetails compares the container height
	 * with it to decide whether to expand or collapse.
	 */
	protected int containerViewHeight;
	ImageButton myLocationButton=null;
	
	public TaskMapListener(MyTasksActivity act, GoogleMap googleMap) {
		this.activity = act;
		this.mMap = googleMap;
		myLocationButton=(ImageButton) activity.findViewById(R.id.myTaskLocationButton);
		taskInfoFragment = (TaskInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.task_info_fragment);
		containerView = (ViewGroup) activity.findViewById(R.id.map_info_fragment_container);

		final float scale = activity.getResources().getDisplayMetrics().density;
		// This converts 80 dp to pixels with rounding. For example, a density of 2.0 gives 80 ×
		// 2.0 + 0.5 = 160.5, which truncates to 160.
		containerViewHeight = (int) (80 * scale + 0.5f);
		footerExpandIndicator = 0;
		// This needs activity.prefs and the fragments to exist already, since it attaches click
		// handlers to their top layouts.
		setExpansionListener();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		MapInfoFragment employeeTaskInfoFragment = (EmployeeMapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_info_fragment_employee); 
		containerView.setVisibility(View.VISIBLE);
		// The employee is stored as JSON under "Employee", with an empty string as the default.
		String employeeJson = prefs.getString("Employee", "");
		System.out.println("*****employee object from preference: " + employeeJson);
		Gson gson = new Gson();
		Employee employeeInfo = gson.fromJson(employeeJson, Employee.class);
		System.out.println("***employee object in taskmap listener: " + employeeInfo);
		// "taskMarkerMap" maps marker ids to tasks; the TypeToken keeps the generic
		// HashMap<String, Task> type for Gson.
		String taskMarkerMapJson=prefs.getString("taskMarkerMap",null);
		HashMap<String, Task> taskMarkerMap;

		Type typeTaskMarker = new TypeToken<HashMap<String, Task>>()
		{}.getType();
		Gson gson5 = new Gson();
		taskMarkerMap = gson5.fromJson(taskMarkerMapJson, typeTaskMarker);
		// Clicking the marker that is already selected changes nothing; returning true consumes
		// the click.
		if (selectedMarker != null) {
			if (selectedMarker.getId().equals(marker.getId())) {
				return true;
			}
		}
		// The previous marker's icon is restored before either panel is shown.
		updatePreviousSelectedMarker();
		if (marker.getTitle() != null) {
			// The employee marker is recognised only by its title being equal to the employee's
			// display name.
			if (marker.getTitle().equals(employeeInfo.getDisplayName())) {
				employeeTaskInfoFragment.setDetails(employeeInfo);
				EmployeeMapInfoFragment.selectedId = -1;
				containerView.setVisibility(View.VISIBLE);
				taskInfoFragment.getView().setVisibility(View.GONE);
				employeeTaskInfoFragment.getView().setVisibility(View.VISIBLE);
				employeeClick = true;
				employeeTaskInfoFragment.hideOptions();
				return true;
			}

		}
		// A marker id with no entry gives null, which is handled just below.
		task= taskMarkerMap.get(marker.getId());
		Log.printLog(this, "TaskMapListener - "+task);
		// A marker without a task has no details to show; the click is consumed.
		if (task == null) {
			return true;
		}


		taskInfoFragment.setDetails(task);
		
		

		// The footer keeps the expanded or collapsed state from the last toggle.
		if (footerExpandIndicator == 1) {
			taskInfoFragment.footerLayout.setVisibility(View.VISIBLE);
		} else {
			taskInfoFragment.footerLayout.setVisibility(View.INVISIBLE);
		}
		
		Log.printLog(this, "TaskListFragment.currentTaskList - " + TaskListFragment.currentTaskList);
		
		for(int i=0; i<TaskListFragment.currentTaskList.size(); i++) {
			if(TaskListFragment.currentTaskList.get(i).getTaskId()!=task.getTaskId()) {
				continue;
			} else {
				break;
			}
		}
		employeeClick = false;

		// The blue icon marks the selection; updatePreviousSelectedMarker restores the normal icon
		// later.
		marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_tasks_blue));
		selectedMarker = marker;

		// The task panel is shown and the employee panel is hidden, which reverses the layout of
		// the employee branch.
		containerView.setVisibility(View.VISIBLE);
		taskInfoFragment.getView().setVisibility(View.VISIBLE);
		employeeTaskInfoFragment.getView().setVisibility(View.GONE);
		employeeTaskInfoFragment.showOptions();

		return true;
	}

	/**
	 * A tap on empty map hides the keyboard and clears any marker selection.
	 */
	@Override
	public void onMapClick(LatLng point) {
		hideKeyBoard();
		clearMarkerSelection();
	}

	private void hideKeyBoard() {
		activity.myTasksViewHandler.hideSoftKeyboard();
	}
	
	/**
	 * SetExpansionListener which handles the footer expanding behavior
	 */
	protected void setExpansionListener() {
		  // The click handlers are attached only when the "toggle" preference is "map".
		  if(activity.prefs.getString("toggle", "").equals("map")) {
		    	 
		        TaskInfoFragment taskInfoFragment = (TaskInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.task_info_fragment);
		        if (taskInfoFragment != null) { 
		             // Tapping the task panel header hides the create-task and work-order buttons,
		             // then expands or collapses the panel.
		             taskInfoFragment.topLayout.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View view) {
		                  	  activity.myTasksViewHandler.createTaskButton.setVisibility(View.GONE);
		                  	  if(activity.myTasksViewHandler.workOrderButton != null)
		                  		  activity.myTasksViewHandler.workOrderButton.setVisibility(View.GONE);
		                  	  toggleDetails();
		                    }
		             });
		        }
		        
		        EmployeeMapInfoFragment employeeInfoFragment = (EmployeeMapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_info_fragment_employee);
		        if (employeeInfoFragment != null) { 
		        	// This does the same for the employee panel header, so both headers share one
		        	// toggle.
		        	employeeInfoFragment.topLayout.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View view) {
		              	  activity.myTasksViewHandler.createTaskButton.setVisibility(View.GONE);
		              	  if(activity.myTasksViewHandler.workOrderButton != null)
		              		  activity.myTasksViewHandler.workOrderButton.setVisibility(View.GONE);
		              	  toggleDetails();
		                }
		         });
		        }
		    }
	}
	
	/**
	 * Clear any marker currently selected
	 */
	public boolean clearMarkerSelection() {
		MapInfoFragment taskInfoFragment = (TaskInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.task_info_fragment);
		MapInfoFragment employeeTaskInfoFragment = (EmployeeMapInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_info_fragment_employee); 
		if (containerView.getVisibility() == View.VISIBLE) {
			hideDetails();
			updatePreviousSelectedMarker();
			hideKeyBoard();
			taskInfoFragment.getView().setVisibility(View.GONE);
			Log.printLog(this,"Taskmaplistener clearing"+MapInfoFragment.selectedId);
			
			taskInfoFragment.getView().setVisibility(View.GONE);
			employeeTaskInfoFragment.getView().setVisibility(View.GONE);
			containerView.setVisibility(View.GONE);
			// Both selected ids are reset to -1 so that neither fragment keeps a selection.
			EmployeeMapInfoFragment.selectedId=-1;
			MapInfoFragment.selectedId=-1;
			return true;
		}
		return false;
		
	}
	
	/**
	 * Restores the default icon on the highlighted marker and forgets it; this does nothing when
	 * no marker is selected.
	 */
	protected void updatePreviousSelectedMarker() {
		if (selectedMarker != null) {
			selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_tasks_new));
			selectedMarker = null;
		}
	}
	
	/**
	 * Method to toggle the footer details, when clicked on the footer
	 */
	public void toggleDetails() {
		FrameLayout.LayoutParams params;
		
		Log.printLog(this, "Taskmaplistener - toggleDetails - containerView.getHeight() "+ containerView.getHeight());
		
		Task selectedTask =  null;
		// The list entry is used only when the static position is inside the list bounds.
		if(TaskListFragment.currentTaskList.size() > 0 && TaskInfoFragment.position<TaskListFragment.currentTaskList.size()){
			selectedTask = TaskListFragment.currentTaskList.get(TaskInfoFragment.position);
		}
		// A height equal to the collapsed height means the panel is collapsed, so it expands to
		// wrap its content and hides the my-location button; any other height collapses it.
		if (containerView.getHeight() == containerViewHeight) {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT); 
			myLocationButton.setVisibility(View.INVISIBLE);
			footerExpandIndicator = 1;
			
			if(task != null) {
				// Tasks with status "COM" or "INC" get no footer, matched without regard to case.
				if(task.getTaskStatus().equalsIgnoreCase("COM") || task.getTaskStatus().equalsIgnoreCase("INC"))
					taskInfoFragment.footerLayout.setVisibility(View.INVISIBLE);
				else
					taskInfoFragment.footerLayout.setVisibility(View.VISIBLE);
			}	
			else if(selectedTask != null)
			{
				if(selectedTask.getTaskStatus().equalsIgnoreCase("COM") || selectedTask.getTaskStatus().equalsIgnoreCase("INC"))
					taskInfoFragment.footerLayout.setVisibility(View.INVISIBLE);
				else
					taskInfoFragment.footerLayout.setVisibility(View.VISIBLE);
			}
		} else {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					containerViewHeight);
			myLocationButton.setVisibility(View.VISIBLE);
			taskInfoFragment.footerLayout.setVisibility(View.INVISIBLE);
			footerExpandIndicator = 0;
		}
		// Bottom gravity keeps the panel fixed to the lower edge of the container in both states.
		params.gravity = Gravity.BOTTOM;
		containerView.setLayoutParams(params);
	}
	
	/**
	 * This has an empty body here, although clearMarkerSelection calls it before hiding the
	 * fragments.
	 */
	public void hideDetails() {
	}
	
}
