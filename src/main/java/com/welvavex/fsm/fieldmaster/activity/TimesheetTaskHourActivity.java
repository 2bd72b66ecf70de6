/*
 * Shows one task's hours and progressions as two swipeable tabs under a toolbar titled with the
 * task's external reference. onCreate reads taskId from the launch extras and builds a
 * PagerAdapter over the two tab titles. It links that adapter to the TabLayout, then loads the
 * task through DelegateTaskAPI for the title. Both tab fragments get the same launch extras as
 * arguments, so they see the same taskId.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.fragment.TimesheetTaskProgressionsFragment;
import com.welvavex.fsm.fieldmaster.fragment.TimesheetTaskhoursFragment;
import com.welvavex.fsm.fieldmaster.service.task.DelegateTaskAPI;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TimesheetTaskHourActivity extends AppCompatActivity {
    private static final int MENUITEM = Menu.FIRST;
    Menu menu;
    ViewPager viewPager;
    Bundle extras = null;
    /**
     * Taken from the taskId extra; it stays 0 when the activity starts without extras.
     */
    long taskId;
    PagerAdapter adapter = null;
    TimesheetTaskhoursFragment timesheetTaskhoursFragment = null;
    TimesheetTaskProgressionsFragment timesheetTaskProgressionsFragment = null;
    Task task = null;
    Toolbar toolBar;
    TabLayout tabLayout=null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_taskhour);

        toolBar = findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        extras = getIntent().getExtras();
        if(extras != null) {
            taskId = extras.getLong("taskId");
        }
        viewPager = findViewById(R.id.viewpager);
        ArrayList<String> tabHeader = new ArrayList<>();
        tabHeader.add(getString(R.string.task_hours));
        tabHeader.add(getString(R.string.progressions));
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Looks up the same viewpager view again; the adapter is attached through this reference.
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new PagerAdapter(getSupportFragmentManager(), tabHeader);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        // The task is loaded after the pager is set up, and its external reference is turned into
        // text by concatenation for the title.
        task = DelegateTaskAPI.getInstance().getTask(taskId);
        setTitle(""+task.getExternalTaskReference());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            // Respond to just the navigation menu button
            case android.R.id.home:
                // finish activity and return back to parent
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies the two tab fragments and tracks instantiated ones through weak references keyed by
     * position. This lets getFragment return a live fragment without keeping it from being
     * destroyed.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
            private ArrayList<String> mTabHeader;
        /**
         * Position-to-fragment map: instantiateItem adds entries and destroyItem removes them, and
         * an entry's fragment can also be garbage collected.
         */
        private final SparseArray<WeakReference<Fragment>> instantiatedFragments = new SparseArray<>();

        public PagerAdapter(FragmentManager fm, ArrayList<String> tabHeader) {
            super(fm);
            mTabHeader = tabHeader;
        }

        /**
         * Position 0 is the hours tab and 1 the progressions tab, matching the tabHeader order;
         * each call creates a new fragment with the activity's extras as arguments, and any other
         * position yields null.
         */
        @Override

        public Fragment getItem(int position) {
                    switch (position) {

                            case 0: {
                                TimesheetTaskhoursFragment taskhoursFragment =  new TimesheetTaskhoursFragment();
                                taskhoursFragment.setArguments(extras);
                                return taskhoursFragment;

                            }
                            case 1: {
                                TimesheetTaskProgressionsFragment progressionsFragment =  new TimesheetTaskProgressionsFragment();
                                progressionsFragment.setArguments(extras);
                                return progressionsFragment;
                            }

                    }
            return null;
        }

        /**
         * The count follows the header list, so a header and a matching case in getItem must be
         * added together.
         */
        @Override
        public int getCount() {
            return mTabHeader.size();
        }

        /**
         * The superclass can return a fragment it already holds instead of calling getItem;
         * recording the returned instance keeps getFragment pointing at the one actually shown.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            instantiatedFragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            instantiatedFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null when the position was never created, has been destroyed, or its fragment
         * has been collected.
         */
        public Fragment getFragment(final int position) {
            final WeakReference<Fragment> wr = instantiatedFragments.get(position);
            if (wr != null) {
                return wr.get();
            } else {
                return null;
            }
        }
        /**
         * Titles come from the header list in the same order as the fragments.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mTabHeader.get(position);
        }
    }
}
