package com.welvavex.fsm.fieldmaster.activity;

import android.view.View;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.fragment.ContactListFragment;
import com.welvavex.fsm.fieldmaster.fragment.EmployeeMapInfoFragment;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.util.Iterator;

/**
 * Portrait handler: contacts are shown as a list, and a detail panel replaces the list when an
 * employee is selected.
 */
public class ContactPortraitViewHandler extends ContactActivityViewHandler{
    public ContactPortraitViewHandler(ContactActivity activity) {
        super(activity);
    }

    @Override
    public void initSelected() {
        // Find the employee info fragment from layout for contact list
        EmployeeMapInfoFragment infoFragment = (EmployeeMapInfoFragment)  contactListFragment.
                getChildFragmentManager().findFragmentById(R.id.employee_info_fragment);

        /* if an employee id is marked as selected, an employee was selected in the contact
        screen. So loading the selected employee in EmployeeInfoFragment */
        Employee selectedEmp = null;
        // The detail page is restored only when the selected id is still in the last loaded list;
        // otherwise the list stays visible.
        if (EmployeeMapInfoFragment.selectedId != -1 &&
                ContactListFragment.currentEmployeeList !=null) {
            Iterator iterator = ContactListFragment.currentEmployeeList.iterator();
            while (iterator.hasNext()) {
                Employee employee = (Employee) iterator.next();
                if (EmployeeMapInfoFragment.selectedId == employee.getResourceId()) {
                    selectedEmp = employee;
                    break;
                }
            }
            if (selectedEmp != null) {
                EmployeeMapInfoFragment.selectedId = selectedEmp.getResourceId();
                infoFragment.setDetails(selectedEmp);
                infoFragment.showOptions();
                // Hides the list fragment, to show the details fragment
                employeeListContainer.setVisibility(View.GONE);
                // hides the tabs
                tabLayout.setVisibility(View.GONE);
                employeeDetailContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void clearResults() {
        // Results are cleared by hiding the nearby list view; its contents are left as they are.
        SwipeListView listView = (SwipeListView)  contactActivity.findViewById(R.id.nearbylist);
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
    }
}
