/*
 * Shows the Reports menu with two rows, daily logs and driver safety scorecard. Each row is hidden
 * when the signed-in user lacks its capability. onCreate sets up the toolbar and the click
 * handlers. Each handler logs a Firebase button_pressed event and opens ReportTimeLineActivity or
 * DriverSafetyActivity. onResume looks the views up again and checks capabilities through
 * TechAuthorizationUtil every time the screen comes back.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.TechAuthorizationUtil;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

/**
 * This class is used to display the reports menu.
 */

public class ReportMenuActivity extends AppCompatActivity {
    Toolbar toolBar;
    /* Layout components */
    TableRow dailylogTableRow;
    TableRow safetyScoreRow;
    View mProgressFormView;
    TextView dailyLogsTextView;
    TextView safetyScoreTextView;
    /* To listen to any changes in Authorization data */
    TechAuthorizationUtil authorizationUtil;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button, drawn with the menu icon, behaves as back.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dailylogTableRow = findViewById(R.id.dailylogTableRow);
        safetyScoreRow = findViewById(R.id.safetyscoreTableRow);
        mProgressFormView = findViewById(R.id.reportMenu_status);
        // dailyLogsTextView is looked up only here, not in onCreate.
        dailyLogsTextView = findViewById(R.id.timesheet_view);
        safetyScoreTextView = findViewById(R.id.safety_score_view);
        initializeUI();
    }

    private void disableDailyLogsLink() {
        dailylogTableRow.setClickable(false);
        dailyLogsTextView.setTextColor(getResources().getColor(R.color.darkgrey));
    }

    private void disableDriverSafetyScorecardLink() {
        safetyScoreRow.setClickable(false);
        safetyScoreTextView.setTextColor(getResources().getColor(R.color.darkgrey));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_menu);

        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        setTitle(R.string.reports);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.menu);

        dailylogTableRow = findViewById(R.id.dailylogTableRow);
        safetyScoreRow = findViewById(R.id.safetyscoreTableRow);
        mProgressFormView = findViewById(R.id.reportMenu_status);
        safetyScoreTextView = findViewById(R.id.safety_score_view);

        dailylogTableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("category", "Home");
                params.putString("action", "Button Pressed");
                params.putString("label", "My Daily Logs");
                // Both rows log the same event name and category, so analytics tells them apart
                // only by the label.
                mFirebaseAnalytics.logEvent("button_pressed", params);
                try {
                    // Sets static fields on ReportTimeLineActivity before launching it: the
                    // consolidated list is cleared and page 6 is preselected, so the new screen
                    // reads these values.
                    ReportTimeLineActivity.ConsolidatedArrayList = null;
                    ReportTimeLineActivity.previousSelectedPage = 6;
                    Intent intent = new Intent(ReportMenuActivity.this, ReportTimeLineActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        safetyScoreRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("category", "Home");
                params.putString("action", "Button Pressed");
                params.putString("label", "My Safety Score");
                mFirebaseAnalytics.logEvent("button_pressed", params);
                try {
                    Employee currentEmployee;
                    // The employee comes from the same obscured preference key the report e-mail
                    // uses. If the entry is missing, currentEmployee is null and getEmployeeId
                    // throws, which the catch only prints, so nothing opens.
                    SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));
                    String empData = prefs.getString("Employee", "");
                    Gson gson = new Gson();
                    currentEmployee = gson.fromJson(empData, Employee.class);
                    System.out.println("currentEmployee - " + currentEmployee);
                    Intent intent = new Intent(ReportMenuActivity.this, DriverSafetyActivity.class);
                    intent.putExtra("empId", currentEmployee.getEmployeeId());
                    // Passes the fuel-economy capability to DriverSafetyActivity as a boolean
                    // extra.
                    boolean capability = (TechAuthorizationUtil.hasCapability("myReportsSafetyScorecardFuelEconomyAccess")) ? true : false;
                    intent.putExtra("showFuelEconomy", capability);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authorizationUtil != null) {
            authorizationUtil.unRegister();
        }
    }

    /* Method to show Progressbar */
    public void showProgress(final boolean show) {
        // Does nothing until the status view has been found. Hiding uses INVISIBLE, so the view
        // keeps its layout space.
        if (mProgressFormView != null) {
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initializeUI() {
        System.out.println("inside initializeUI");
        // Rows are only ever set to GONE here, and nothing in this class makes them visible again.
        if (!TechAuthorizationUtil.hasCapability("myReportsDailyLogsAccess")) {
            hideDailyLogsLink();
        }
        if (!TechAuthorizationUtil.hasCapability("myReportsSafetyScorecardAccess")) {
            hideDriverSafetyScorecardLink();
        }

    }

    private void hideDailyLogsLink() {
        dailylogTableRow.setVisibility(View.GONE);
    }
    private void hideDriverSafetyScorecardLink() {
        safetyScoreRow.setVisibility(View.GONE);
    }
}
