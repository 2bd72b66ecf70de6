/*
 * Hosts a two-tab pager for work-order timesheet approval: a job-hours fragment and a sign-off
 * fragment, each given the launching intent's extras as arguments. The fragments report task
 * hours, approvals and unapproved hour details through ActivityCommunicator. The activity keeps
 * these lists and pushes all three back to both fragments, so the two tabs share one view of the
 * data. A date range is held in static fields: it defaults to midnight through 23:59 of the
 * current day and is changed through the SelectDateFragment picker. When an existing approval is
 * passed in, the approval tab comes first, the job-hours tab is selected, and the Refresh menu
 * item is left out.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.WorkOrderTaskHoursDetails;
import com.welvavex.fsm.fieldmaster.common.ActivityCommunicator;
import com.welvavex.fsm.fieldmaster.common.TechAppContextProvider;
import com.welvavex.fsm.fieldmaster.fragment.WorkOrderSignoffFragment;
import com.welvavex.fsm.fieldmaster.fragment.WorkOrderWorkHoursFragment;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;
import com.welvavex.fsm.fieldmaster.service.task.to.WOTimesheetApproval;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements ActivityCommunicator so the hosted fragments can hand their loaded lists to the
 * activity, which then redistributes them.
 */
public class WorkOrderMainActivity extends AppCompatActivity implements ActivityCommunicator {

    RecyclerView recyclerView;
    RecyclerView.Adapter recyclerView_Adapter;
    RecyclerView.LayoutManager recyclerViewLayoutManager;
    Bundle extras = null;
    /**
     * Data Updated Listeners
     */
    private List<DataUpdateListener> mListeners;
    /**
     * Filled from the "completeTaskHours" extra in onCreate; stays null when the intent carries no
     * extras.
     */
    public List<Task> completeTaskHoursFormPreviousActivity;
    Adapter adapter = null;
    /**
     * Data Updated Listener
     */
    public interface DataUpdateListener {
        void onDataUpdate();
    }
    /**
     * Starts empty and is replaced by reference, not copied, whenever unWorkOrderTaskHours is
     * called.
     */
    public List<WorkOrderTaskHoursDetails> unApprovedWorkOrderTaskHoursDetailsList = new ArrayList<WorkOrderTaskHoursDetails>();
    public List<WOTimesheetApproval> woApprovalsList = new ArrayList<WOTimesheetApproval>();
    public List<Task> completeTaskHours = new ArrayList<Task>();
    ViewPager viewPager;
    WorkOrderWorkHoursFragment workOrderWorkHoursFragment = null;
    WorkOrderSignoffFragment workOrderSignoffFragment = null;
    boolean fromListClick = false;
    String workOrderName;
    private static final int MENUITEM = 1;
    /**
     * A non-null value switches the screen into existing-approval mode: it changes the title, the
     * tab order and whether the Refresh item is added.
     */
    WOTimesheetApproval woTimesheetApproval = null;
    /**
     * These fields are static so the static SelectDateFragment can read and write them without an
     * activity reference; they are shared by every instance in the process.
     */
    static Task parenttask;
    static Date selectedStartDate;
    static Date selectedEndDate;
    /**
     * Because they are static, a range set on one visit is still present when the activity is
     * created again, and fillDateAndTimeWithDefaultValues reuses it instead of resetting it to the
     * current day.
     */
    public static Date startDate;
    public static Date endDate;
    static EditText workorderStartDateEditText;
    static EditText workorderEndDateEditText;

    Menu menu;

    Toolbar toolBar;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workorder_main);
        toolBar = findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeAsUpIndicator(R.drawable.back);
        actionbar.setDisplayHomeAsUpEnabled(true);
        woApprovalsList.clear();
                // Without extras, every field read below stays null and both new fragments receive
                // null arguments.
                extras = getIntent().getExtras();
                if (extras != null) {
                    parenttask = (Task) extras.getParcelable("task");
                    workOrderName = extras.getString("workordertext");
                    woTimesheetApproval = extras.getParcelable("woa");
                    completeTaskHoursFormPreviousActivity = extras.getParcelableArrayList("completeTaskHours");
                }

                viewPager = (ViewPager) findViewById(R.id.viewpager);
                // Must follow the extras read, because setupViewPager uses woTimesheetApproval to
                // order the tabs and hands extras to new fragments.
                setupViewPager(viewPager);

                TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(viewPager);

                setTitle(R.string.workorder_timesheet_approval);
                if(woTimesheetApproval != null){
                    setTitle(R.string.existing_approvals);
                }

                // The listener list exists only from this point, so register, unregister and
                // dataUpdated all require onCreate to have finished.
                mListeners = new ArrayList<DataUpdateListener>();
                fillDateAndTimeWithDefaultValues();
	}

    /**
     * Register a callback to be invoked when DataUpdates happens
     * Fragment registers itself to get updates of DataUpdate
     *
     * @param listener The callback that will run
     */
    public synchronized void registerDataUpdateListener(DataUpdateListener listener) {
        // Synchronized on the activity, as are unregisterDataUpdateListener and dataUpdated, so
        // list changes and notification do not interleave.
        mListeners.add(listener);
    }

    /**
     * Unregister a callback to be invoked when DataUpdates happens
     *
     * @param listener The callback that will run
     */
    public synchronized void unregisterDataUpdateListener(DataUpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Notify Registered DataUpdateListener the data has been changed.
     */
    public synchronized void dataUpdated() {
        // Listeners are called in registration order, on the calling thread, while the activity's
        // lock is held.
        for (DataUpdateListener listener : mListeners) {
            listener.onDataUpdate();
        }
    }

    /**
     * Picks up fragments restored by the fragment manager or creates new ones, then adds them to
     * the adapter in an order chosen by mode.
     */
    private void setupViewPager(final ViewPager viewPager) {
        adapter = new Adapter(getSupportFragmentManager());
        // After recreation the pager reuses the restored fragments, so data must go to those.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WorkOrderWorkHoursFragment) {
                workOrderWorkHoursFragment = (WorkOrderWorkHoursFragment) fragment;
            } else if (fragment instanceof WorkOrderSignoffFragment) {
                workOrderSignoffFragment = (WorkOrderSignoffFragment) fragment;
            }
        }
        // A new fragment receives the whole intent extras bundle as its arguments, including the
        // task, work order text and approval.
        if (workOrderWorkHoursFragment == null) {
            workOrderWorkHoursFragment = new WorkOrderWorkHoursFragment();
            workOrderWorkHoursFragment.setArguments(extras);
        }

        if (workOrderSignoffFragment == null) {
            workOrderSignoffFragment = new WorkOrderSignoffFragment();
            workOrderSignoffFragment.setArguments(extras);
        }

        // Existing approval: the sign-off tab goes first, then the pager moves to job hours after
        // its first layout.
        if (woTimesheetApproval != null) {
            adapter.addFragment(workOrderSignoffFragment, getString(R.string.approval));
            adapter.addFragment(workOrderWorkHoursFragment, getString(R.string.job_hours));

            ViewTreeObserver vto = viewPager.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // There are only two pages, and ViewPager clamps the index to the last one, so
                    // this selects the job hours tab. The listener removes itself, so it runs
                    // only on the first layout pass.
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewPager.setCurrentItem(2, false);
                }
            });
        } else {
            adapter.addFragment(workOrderWorkHoursFragment, getString(R.string.job_hours));
            adapter.addFragment(workOrderSignoffFragment, getString(R.string.approval));
        }
        // The adapter is attached only after both fragments are added, so getCount is 2 from the
        // start.
        viewPager.setAdapter(adapter);
    }

    @Override
    public void passDataToActivity(List<Task> taskHoursList,
            List<WOTimesheetApproval> workOrderApprovalsList) {
        // The field refers to the caller's list, so the in-place sort below also reorders the list
        // the fragment passed in. A null list is stored but not sorted.
        woApprovalsList = workOrderApprovalsList;
        if(workOrderApprovalsList!=null){
          // Collections.sort uses WOTimesheetApproval's natural ordering.
          Collections.sort(workOrderApprovalsList);
        }
        completeTaskHours = taskHoursList;
        // Relies on setupViewPager having set both fragment fields, so this callback is only valid
        // after onCreate.
        workOrderWorkHoursFragment.passDataToFragment(completeTaskHours, woApprovalsList,unApprovedWorkOrderTaskHoursDetailsList);
        workOrderSignoffFragment.passDataToFragment(completeTaskHours, woApprovalsList, unApprovedWorkOrderTaskHoursDetailsList);

    }

    @Override
    public void unWorkOrderTaskHours(
            List<WorkOrderTaskHoursDetails> unApprovedWorkOrderTaskHoursDetails) {
        // Stores the new details and re-sends them with the current hours and approvals, so both
        // fragments always get the latest of all three lists together.
        unApprovedWorkOrderTaskHoursDetailsList = unApprovedWorkOrderTaskHoursDetails;
        workOrderWorkHoursFragment.passDataToFragment(completeTaskHours, woApprovalsList, unApprovedWorkOrderTaskHoursDetailsList);
        workOrderSignoffFragment.passDataToFragment(completeTaskHours, woApprovalsList, unApprovedWorkOrderTaskHoursDetailsList);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In existing-approval mode, returning true without adding anything leaves the menu empty,
        // so Refresh is hidden.
        if (woTimesheetApproval == null) {
            menu.add(0, MENUITEM, 1, "Refresh").setIcon(R.drawable.eventstimesheetblacksmall).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            this.menu = menu;
            return super.onCreateOptionsMenu(menu);
        } else {
            return true;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The Refresh action opens the CustomAlert dialog through showDialog.
            case MENUITEM: {
                showDialog();
                return true;
            }
            // The toolbar back arrow closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A type of 1 edits the start date and a type of 2 edits the end date; selecteddate presets
     * the picker. It uses the platform fragment manager because SelectDateFragment is an
     * android.app.DialogFragment.
     */
    public void selectDate(View view, int type, Date selecteddate) {
        DialogFragment newFragment = new SelectDateFragment(type, selecteddate);
        newFragment.show(getFragmentManager(), "DatePicker");
    }

    /**
     * Date picker dialog that writes the picked day straight into the activity's static range
     * fields and date EditTexts.
     */
    public static class SelectDateFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        int type;
        Date selecteddate;

        /**
         * The empty constructor is what the framework uses to recreate the fragment; it then reads
         * type and date back from the arguments.
         */
        public SelectDateFragment() {
        }

        /**
         * Copies type and date into the arguments bundle so they survive recreation, when only the
         * empty constructor is called.
         */
        public SelectDateFragment(int type, Date selecteddate) {
            this.type = type;
            this.selecteddate = selecteddate;
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putSerializable("selecteddate", selecteddate);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the selected date, or else the current date, as the default date in the picker

            if (getArguments() != null) {
                // Argument values override the fields, which keeps the constructor path and the
                // recreated path consistent.
                type = getArguments().getInt("type");
                selecteddate = (Date) getArguments().getSerializable("selecteddate");
            }
            // Defaults to the current date when no date was passed.
            final Calendar c = Calendar.getInstance();
            if(selecteddate != null){
                c.setTime(selecteddate);
            }


            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);


            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // DatePicker months start at 0, so March arrives as 2 and becomes 3; day 5 then builds
            // "year-3-5", which the "yyyy-MM-dd" pattern parses.
            month = month + 1;
            if (day < 10) {
                String dayString = "0" + day;
                day = Integer.parseInt(dayString);
            }
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
            // Any type other than 1 or 2 leaves the range unchanged.
            if (type == 1) {

                try {
                    // On a ParseException the stack trace is printed and the earlier
                    // selectedStartDate is used by the lines below.
                    selectedStartDate = fmt.parse(year + "-" + month +
                            "-" + day);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                workorderStartDateEditText.setText(dateFormat.format(selectedStartDate));
                // The parsed date is already midnight; the start is explicitly pinned to 00:00 so
                // the range covers the whole first day.
                Calendar c = Calendar.getInstance();
                c.setTime(selectedStartDate);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                selectedStartDate = c.getTime();

            } else if (type == 2) {

                try {

                    selectedEndDate = fmt.parse(year + "-" + month + "-" + day);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                workorderEndDateEditText.setText(dateFormat.format(selectedEndDate));
                Calendar c = Calendar.getInstance();
                c.setTime(selectedEndDate);
                // The end is pushed to 23:59 of the picked day so that day's entries fall inside
                // the range.
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                selectedEndDate = c.getTime();

            }
        }

    }

    /**
     * Keeps a range left in the static fields and copies it into the selected dates; otherwise
     * builds a range covering the current day. Either way it then tries to show the range in the
     * EditTexts.
     */
    public void fillDateAndTimeWithDefaultValues() {
        if (startDate != null && endDate != null) {
            Calendar startCal = Calendar.getInstance();
            Calendar endcal = Calendar.getInstance();
            startCal.setTime(startDate);
            endcal.setTime(endDate);
            startDate = startCal.getTime();
            endDate = endcal.getTime();
            selectedStartDate = startDate;
            selectedEndDate = endDate;
            setValuesInDateTimeEditText();

        } else {
            // First use: start at 00:00 and end at 23:59 of today, keeping the current seconds.
            // selectedStartDate and selectedEndDate are not set on this path.
            Calendar startCal = Calendar.getInstance();
            Calendar endcal = Calendar.getInstance();
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);

            endcal.set(Calendar.HOUR_OF_DAY, 23);
            endcal.set(Calendar.MINUTE, 59);
            startDate = startCal.getTime();
            endDate = endcal.getTime();
            setValuesInDateTimeEditText();

        }

    }

    private void setValuesInDateTimeEditText() {
        // Writes nothing unless both EditTexts and both dates are set.
        if (workorderStartDateEditText != null && workorderEndDateEditText != null) {
            if (startDate != null && endDate != null) {
                String startDateAndTimeString = getAndroidDateString(startDate.getTime());
                String endDateAndTimeString = getAndroidDateString(endDate.getTime());
                workorderStartDateEditText.setText(startDateAndTimeString);
                workorderEndDateEditText.setText(endDateAndTimeString);
            }
        }

    }

    /**
     * Returns only the date part, in the device's medium date format, such as an abbreviated month
     * name for many locales.
     */
    private String getAndroidDateString(long time) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(TechAppContextProvider.getContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(TechAppContextProvider.getContext());
        return dateFormat.format(new Date(time));
    }

    /**
     * Pager adapter backed by two parallel lists: a page's position indexes both its fragment and
     * its tab title.
     */
    public static class Adapter extends FragmentPagerAdapter {
        private final Bundle fragmentBundle = null;
        private final List<Fragment> mFragmentList = new ArrayList<Fragment>();
        private final List<String> mFragmentTitleList = new ArrayList<String>();

        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * The order of calls sets the tab order; fragment and title must always be added together
         * to keep the lists aligned.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return mFragmentTitleList.get(pos);
        }


    }

    /**
     * Shows CustomAlert with this activity passed in and an empty tag, using the platform fragment
     * manager.
     */
    public void showDialog() {
        android.app.FragmentManager fm = getFragmentManager();
        CustomAlert dialogFragment = new CustomAlert(
                WorkOrderMainActivity.this);
        dialogFragment.show(fm, "");
    }
}
