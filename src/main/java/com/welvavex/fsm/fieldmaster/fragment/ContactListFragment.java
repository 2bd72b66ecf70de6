/*
 * Shows employees in a swipeable list, and on a tap switches the same screen to a detail panel
 * filled by the child EmployeeMapInfoFragment. loadEmployeesInList sorts the given list by display
 * name. For the nearby view it instead cuts the list to five entries sorted by road distance. The
 * shown list is stored in the static currentEmployeeList, which the tap handler indexes by row
 * position. closeEmployeeDetail reverses the switch. The other methods depend on the views looked
 * up in onCreateView, and the host activity must be a ContactActivity.
 */
package com.welvavex.fsm.fieldmaster.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.activity.ContactActivity;
import com.welvavex.fsm.fieldmaster.adapter.ContactArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.listener.ContactsTabsListener;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.util.Collections;
import java.util.List;

/*
 * @ ContactListFragment
 * @ Widget: com.fortysevendeg.swipelistview
 * @ Description: Used to show the list of employees
 * @ Activities/Fragments used: ContactActivity.java
 */

public class ContactListFragment extends Fragment {


    /**
     * Static, so every instance of this fragment shares it. It holds exactly the list that backs
     * the adapter, so a tapped row position maps straight to an employee.
     */
    public static List<Employee> currentEmployeeList;

    SwipeListView nearByListView = null;
    View view;
    ContactArrayAdapter arrayAdapter;
    TextView emptyView;
    LinearLayout employeeDetailContainer = null;
    LinearLayout employeeListContainer = null;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        nearByListView = (SwipeListView) view.findViewById(R.id.nearbylist);

        employeeDetailContainer = (LinearLayout) view.findViewById(R.id.employee_info_fragment_container);
        employeeListContainer = (LinearLayout) view.findViewById(R.id.employee_list_container);

        // Keeps at most one row swiped open: opening a row closes all the others.
        nearByListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                nearByListView.closeItemsExceptAtPostion(position);
            }

            @Override
            public void onClickFrontView(int position) {

                nearByListView.closeOpenedItems();
                // These casts assume the host activity is a ContactActivity.
                ActionBar actionBar = ((ContactActivity) getActivity()).contactActivityViewHandler.actionBar;

                // Stores the current tab position under selectedContactsTab. commit writes it
                // synchronously, before the tab bar is hidden.
                SharedPreferences.Editor prefsEditor = ((ContactActivity) getActivity()).prefs.edit();
                prefsEditor.putInt("selectedContactsTab", ContactsTabsListener.getSelectedTabPosition());
                prefsEditor.commit();
                ((ContactActivity) getActivity()).contactActivityViewHandler.tabLayout.setVisibility(View.GONE);
                
                actionBar.setTitle(R.string.contact_details);
                EmployeeMapInfoFragment mapInfoFragment = ((EmployeeMapInfoFragment) getChildFragmentManager().findFragmentById(R.id.employee_info_fragment));
                
                // The adapter was built from this same list, so positions line up; in the nearby
                // case only positions 0 to 4 exist.
                Employee employee = currentEmployeeList.get(position);
                if(employee != null) {    
                    EmployeeMapInfoFragment.selectedId = employee.getResourceId();
                    mapInfoFragment.setmoduleName("myContact");
                    mapInfoFragment.setDetails(employee);
                    // The navigation option appears only with the contacts location capability.
                    if (TechAuthorizationUtil
                            .hasCapability("myContactsViewContactLocationAccess")) {
                        mapInfoFragment.showOptions();
                    } else {
                        mapInfoFragment.hideOptions();
                    }
                }
                
                // Swaps the list for the detail panel in place; closeEmployeeDetail swaps them
                // back.
                employeeListContainer.setVisibility(View.GONE);
                employeeDetailContainer.setVisibility(View.VISIBLE);
                // Rebuilds the options menu so it can reflect the detail state.
                getActivity().invalidateOptionsMenu();

            }

        });

        emptyView = (TextView) view.findViewById(R.id.emptyView);

        return view;
    }

    /**
     * Null or empty input shows a no-results message and hides the list, leaving the static list
     * and the adapter as they were.
     */
    public void loadEmployeesInList(List<Employee> currentEmployeeList, String searchText, boolean sortByName) {
        if (currentEmployeeList == null || currentEmployeeList.size() <= 0) {
            ExceptionUtil.showErrorInfo(getActivity(), getString(R.string.no_results_text));
            if (nearByListView != null) {
                nearByListView.setVisibility(View.GONE);
            }
            return;
        }

        // These early returns cover calls made before onCreateView has looked up the views.
        if (nearByListView == null) {
            return;
        }
        nearByListView.setVisibility(View.VISIBLE);
        if (emptyView == null) {
            return;
        }
        emptyView.setVisibility(View.GONE);

        if (sortByName) {
            // Sorts the caller's list in place, so the caller sees the new order.
            Collections.sort(currentEmployeeList, Employee.getDisplayNameComparator());
            arrayAdapter = new ContactArrayAdapter(getActivity(), currentEmployeeList, false,this);
        } else {
            // only the five nearest entries are shown
            if (currentEmployeeList.size() > 5) {
                // Trimming happens before sorting, so the five kept are the first five in incoming
                // order, later reordered by road distance. For example, with 8 entries, entries 0
                // to 4 are kept. subList is a view, so the sort below also reorders those entries
                // inside the caller's list.
                currentEmployeeList = currentEmployeeList.subList(0, 5);
            }
            Collections.sort(currentEmployeeList, Employee.getRoadDistanceComparator());
            arrayAdapter = new ContactArrayAdapter(getActivity(), currentEmployeeList, true,this);
        }

        // Assigned after trimming, so tap positions index the same list that the adapter shows.
        ContactListFragment.currentEmployeeList = currentEmployeeList;
        arrayAdapter.notifyDataSetChanged();
        nearByListView.setAdapter(arrayAdapter);

    }

    /**
     * Returns true only when the detail panel was visible and has now been hidden. Returns false
     * if the view was never created or the panel is already gone.
     */
    public boolean closeEmployeeDetail() {
        if (employeeDetailContainer == null || employeeDetailContainer.getVisibility() == View.GONE) {
            return false;
        }
        employeeDetailContainer.setVisibility(View.GONE);
        employeeListContainer.setVisibility(View.VISIBLE);

        return true;
    }
}
