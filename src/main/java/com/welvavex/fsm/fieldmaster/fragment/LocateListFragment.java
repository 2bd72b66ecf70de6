/*
 * Lists employees and landmarks in a swipe list and swaps it for a detail panel when a row's front
 * view is tapped. loadDetails installs a new adapter and stores the list in the static
 * currentLocateList, which openDetail(int) reads by position, so rows can only be opened after a
 * non-empty load. openDetail(Object) saves the selected tab, hides the host's tab layout, fills
 * the matching child MapInfoFragment and switches from the list container to the detail container;
 * closeLocateDetail switches back. The host activity must be a LocateActivity, because its
 * locateNearbyViewHandler and prefs are used directly.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.LocateActivity;
import com.welvavex.fsm.fieldmaster.adapter.LocateArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.listener.TasksTabsListener;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;
import com.welvavex.fsm.fieldmaster.service.landmark.db.Landmark;

import java.util.List;

public class LocateListFragment extends Fragment {
    View view;
    SwipeListView locateListView = null;
    LinearLayout locateDetailContainer = null;
    LinearLayout locateListContainer = null;

    View locateEmployeeDetail = null;
    View locateLandmarkDetail = null;
    LocateArrayAdapter arrayAdapter;
    /**
     * Shared by all instances and replaced on each non-empty load; an empty load leaves the
     * previous list in place.
     */
    public static List<?> currentLocateList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_locate_list, container,
                false);
        locateListView = (SwipeListView) view.findViewById(R.id.locatelist);
        locateDetailContainer = (LinearLayout) view
                .findViewById(R.id.locate_info_fragment_container);
        locateListContainer = (LinearLayout) view
                .findViewById(R.id.locate_list_container);
        locateEmployeeDetail = view.findViewById(R.id.locate_employee_info_fragment);
        locateLandmarkDetail = view.findViewById(R.id.locate_landmark_info_fragment);

        locateListView.setSwipeListViewListener(new BaseSwipeListViewListener(){
            @Override
            public void onOpened(int position, boolean toRight) {
                // Keeps at most one row swiped open at a time.
                locateListView.closeItemsExceptAtPostion(position);
            }
            @Override
            public void onClickFrontView(int position) {
                openDetail(position);
            }
        });

        return view;
    }

    public void loadDetails(List<?> list, String searchKeyword,
                            boolean isSearching) {
        // A null or empty list hides the list and shows an error: the "not selected" text outside
        // a search and the "no results" text during one. The adapter and currentLocateList keep
        // their previous values.
        if (list == null || list.size() == 0) {
            locateListView.setVisibility(View.GONE);
            if (!isSearching) {
                ExceptionUtil.showErrorInfo(getActivity(),  getString(R.string.not_selected_text));
            } else {
                ExceptionUtil.showErrorInfo(getActivity(),  getString(R.string.no_results_text));
            }
        } else {
            locateListView.setVisibility(View.VISIBLE);

            arrayAdapter = new LocateArrayAdapter(getActivity(), list, LocateListFragment.this);
            currentLocateList = list;
            arrayAdapter.notifyDataSetChanged();
            locateListView.setAdapter(arrayAdapter);
        }
    }

    /**
     * Returns true when it hid a visible detail panel and restored the list, and false when no
     * panel was showing, so the caller can tell whether anything changed.
     */
    public boolean closeLocateDetail() {
        if (locateDetailContainer != null
                && locateDetailContainer.getVisibility() != View.GONE) {
            locateDetailContainer.setVisibility(View.GONE);
            locateListContainer.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    public void openDetail(int position){
        openDetail(currentLocateList.get(position));
    }

    public void openDetail(Object dataObject) {
        // Any row that is swiped open is closed before the list is hidden.
        locateListView.closeOpenedItems();
        final ActionBar actionBar = ((LocateActivity) getActivity()).locateNearbyViewHandler.actionBar;

        // The selected tab position is saved under "locateSelectedTab" in the activity's prefs; at
        // -1 nothing is written.
        if(TasksTabsListener.getSelectedTabPosition()!= -1){
            SharedPreferences.Editor editor = ((LocateActivity) getActivity()).prefs.edit();
            editor.putInt("locateSelectedTab", TasksTabsListener.getSelectedTabPosition());
            editor.commit();
        }
        ((LocateActivity) getActivity()).locateNearbyViewHandler.tabLayout.setVisibility(View.GONE);
        if(dataObject!= null && dataObject instanceof Employee){
            Employee employee = (Employee) dataObject;
            locateEmployeeDetail.setVisibility(View.VISIBLE);
            locateLandmarkDetail.setVisibility(View.GONE);
            actionBar.setTitle(R.string.contact_details);

            MapInfoFragment innerFragment = (MapInfoFragment)
                    getChildFragmentManager().findFragmentById(R.id.locate_employee_info_fragment);
            // MapInfoFragment.selectedId is static and records which entity the panel shows:
            // employees use their resource id, landmarks their landmark id narrowed to int.
            MapInfoFragment.selectedId = employee.getResourceId();
            innerFragment.setDetails(employee);
            // The employee panel shows its options only when the user has the
            // findNearbyViewContactLocationAccess capability; the landmark panel always shows
            // them.
            if(TechAuthorizationUtil.hasCapability("findNearbyViewContactLocationAccess"))
                innerFragment.showOptions();
            else
                innerFragment.hideOptions();
        }else if(dataObject!= null && dataObject instanceof Landmark){
            Landmark landmark = (Landmark) dataObject;
            locateEmployeeDetail.setVisibility(View.GONE);
            locateLandmarkDetail.setVisibility(View.VISIBLE);
            actionBar.setTitle(R.string.key_location_details);

            MapInfoFragment innerFragment = (MapInfoFragment)
                    getChildFragmentManager().findFragmentById(R.id.locate_landmark_info_fragment);
            MapInfoFragment.selectedId = landmark.getLandmarkId().intValue();
            innerFragment.setDetails(landmark);
            innerFragment.showOptions();
        }

        // An object that is neither an Employee nor a Landmark still switches containers, and both
        // detail views are left as they were.
        locateListContainer.setVisibility(View.GONE);
        locateDetailContainer.setVisibility(View.VISIBLE);

        // The options menu is rebuilt so it can match the detail state.
        getActivity().invalidateOptionsMenu();
    }

}
