/*
 * In portrait orientation, this handler reopens the detail view for the entry in the shared locate
 * list whose id matches MapInfoFragment.selectedId, and hides the swipe list when results are
 * cleared.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.view.View;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.fragment.LocateListFragment;
import com.welvavex.fsm.fieldmaster.fragment.MapInfoFragment;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;

/**
 * <p>
 * Locate activity portrait view handler will be called by parent handler when it is in portrait orientation.
 * </p>
 */
public class LocateActivityPortraitViewHandler extends LocateActivityViewHandler{


	public LocateActivityPortraitViewHandler(LocateActivity locateActivity) {
		super(locateActivity);
	}

	@Override
	public void initSelected() {
		// When the static list has not been filled yet, no detail is opened.
		if (LocateListFragment.currentLocateList != null) {
			LocateListFragment listFrag = (LocateListFragment) this.locateActivity.getSupportFragmentManager()
					.findFragmentById(R.id.locate_list_fragment);
			// Employees are matched by resource id and landmarks by landmark id against the same
			// selectedId, and the first matching entry in list order wins.
			for (Object object : LocateListFragment.currentLocateList) {
				if (object instanceof Employee) {
					Employee emp = (Employee) object;
					if (emp != null && MapInfoFragment.selectedId == emp.getResourceId()) {
						listFrag.openDetail(emp);
						break;
					}
				}
				if (object instanceof Landmark) {
					Landmark landmark = (Landmark) object;
					if (landmark != null && MapInfoFragment.selectedId == landmark.getLandmarkId().intValue()) {
						listFrag.openDetail(landmark);
						break;
					}
				}
			}
		}
	}

	@Override
	public void clearResults() {
		SwipeListView listView = (SwipeListView) this.locateActivity.findViewById(R.id.locatelist);
		// If the current layout has no list view, findViewById returns null and nothing is hidden.
		if(listView != null)
			listView.setVisibility(View.GONE);
	}
}
