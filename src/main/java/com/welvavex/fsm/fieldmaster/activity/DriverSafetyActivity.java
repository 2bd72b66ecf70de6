/*
 * Shows one driver's weekly safety scorecard: summary values for the seven days ending yesterday
 * and for the seven days before that, plus four pie charts that split acceleration, braking,
 * turning and speeding events into acceptable, moderate and harsh counts. On resume it either
 * renders stored records at once or, when a refresh is due and a network is present, sends two
 * server requests. A receiver registered between onStart and onStop counts the replies to those
 * requests, and after the second reply the same local rendering path runs. The four category score
 * fields are written while rendering and then read to choose the tooltip message, whose visibility
 * flag survives recreation.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.gson.Gson;
import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.asynchtask.EmployeeStaleHelper;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.i18n.MeasureLocalizer;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.ServiceHelper;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;
import com.welvavex.fsm.fieldmaster.service.employee.DelegateEmployeeAPI;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonDriverSafetyDetail;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonDriverSafetySummary;
import com.welvavex.fsm.fieldmaster.service.employee.serializables.GsonEmployeeMetrics;
import com.welvavex.fsm.fieldmaster.service.employee.to.DriverSafety;
import com.welvavex.fsm.fieldmaster.service.employee.to.Employee;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Expects the launching intent to carry empId, empName and optionally showFuelEconomy; without
 * empId every resume shows the invalid-employee error and hides the scorecard.
 */
public class DriverSafetyActivity extends AppCompatActivity
{
    private Toolbar toolBar;

    // Broadcast Receiver specific stuff
    private final String RETURN_ACTION = "com.welvavex.driversafety.ActionResult";

    /**
     * The same action string is passed to DelegateEmployeeAPI.getInstance in
     * refreshDriverSafetyData, and the receiver registered with this filter counts the replies to
     * those two requests.
     */
    private final IntentFilter mFilter = new IntentFilter(RETURN_ACTION);

    // keeps track of how many Server calls are completed.
    private int serverCallCompleted = 0;

    // keeps the state of the toolTip
    private boolean isToolTipShown = true;

    /**
     * Progress indicator shown while the two week requests are outstanding; showProgress copes
     * with it being absent from the layout.
     */
    private View mProgressFormView;

    // layout holding the driver safety scorecard
    private View driverSafetyLayout;

    /**
     * Container of the tooltip; showInfo and toggleToolTip switch it between VISIBLE and GONE.
     */
    private LinearLayout infoLayout;

    // TextView showing the tooltip message.
    private TextView errorViewText;

    /**
     * Converts stored distance and fuel economy values into local units before display; it is
     * created in onCreate, so no rendering may run before that.
     */
    private MeasureLocalizer localizer = null;

    // Date format used for local UI operation.
    private final SimpleDateFormat LOCAL_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

    // Date format used to format dates in GMT.
    private final SimpleDateFormat GMT_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

    /**
     * Shows the start date of this week's seven-day window.
     */
    private TextView headinginformation;

    /**
     * Hidden with GONE when no employee name was passed in.
     */
    private TextView employeeNameTv;

    // keep track of acceleration, Braking, Turning and Speed Score
    private double accelerationScore, brakingScore, turningScore, speedScore;


    /**
     * Each chart is styled once in onCreate by setChartProperties and refilled by loadChartData on
     * every render.
     */
    private PieChart accelerationChart, turningChart, brakingChart, speedingChart;


    private View fuelEconomyLayout;

    private TextView fuelEconomyLayoutTitle;


    /**
     * Read from the intent with a default of false; when false the fuel economy block is hidden,
     * but only on the render path where this week's summary fields exist.
     */
    private boolean showFuelEconomy;

    /*
    * Id of the Driver currently selected
    *
    * */
    private String empId;

    /*
    * Name of the Driver currently selected
    *
    * */
    private String employeeName;


    /**
     * On several paths these summary views show a dash instead of a number when the underlying
     * value is zero.
     */
    private TextView safetyScoreThisWeekValue;

    private TextView safetyScoreLastWeekValue;

    private TextView safetyScoreDistanceValue;


    private TextView teamPositionThisWeekValue;

    private TextView teamPositionLastWeekValue;

    private TextView teamPositionTeamScoreValue;

    private TextView fuelEconomyThisWeekValue;

    private TextView fuelEconomyLastWeekValue;

    /**
     * Shows fuel economy for the last day of this week's window, as found by getFuelEconomy.
     */
    private TextView fuelEconomyYesterdayValue;

    /**
     * Binds views and styles the charts but loads no data; rendering starts in onResume, which
     * relies on the empId and employeeName captured at the end of this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driversafety);

        toolBar = findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        setTitle(R.string.mysafetyscorecard);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        localizer = new MeasureLocalizer();

        // getFuelEconomy formats record timestamps with this GMT formatter and the expected day
        // with the local formatter, which stays in the default zone; both must be set up before
        // any render.
        GMT_DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("GMT"));

        accelerationChart = findViewById(R.id.accelerationChart);
        brakingChart = findViewById(R.id.brakingChart);
        turningChart = findViewById(R.id.turningChart);
        speedingChart = findViewById(R.id.speedingChart);


        // Reset to true here, but on recreation onRestoreInstanceState runs after onCreate, so a
        // saved false value still wins.
        isToolTipShown = true;

        safetyScoreThisWeekValue = findViewById(R.id.safetyScoreThisWeekValue);
        safetyScoreLastWeekValue = findViewById(R.id.safetyScoreLastWeekValue);
        safetyScoreDistanceValue = findViewById(R.id.safetyScoreDistanceValue);


        teamPositionThisWeekValue = findViewById(R.id.teamPositionThisWeekValue);
        teamPositionLastWeekValue = findViewById(R.id.teamPositionLastWeekValue);
        teamPositionTeamScoreValue = findViewById(R.id.teamPositionTeamScoreValue);

        fuelEconomyThisWeekValue = findViewById(R.id.fuelEconomyThisWeekValue);
        fuelEconomyLastWeekValue = findViewById(R.id.fuelEconomyLastWeekValue);


        fuelEconomyYesterdayValue = findViewById(R.id.fuelEconomyYesterdayValue);

        fuelEconomyLayoutTitle = findViewById(R.id.fuelEconomyLayoutTitle);

        headinginformation = findViewById(R.id.headinginformation);

        errorViewText = findViewById(R.id.textView_information);

        employeeNameTv = findViewById(R.id.driversafety_empName);

        mProgressFormView = findViewById(R.id.driversafety_status);

        driverSafetyLayout = findViewById(R.id.driverSafetyLayout);

        infoLayout = findViewById(R.id.toolTipLayout);

        fuelEconomyLayout = findViewById(R.id.fuelEconomyLayout);

        // Styling has to come before loadChartData, which only supplies data, centre text and the
        // value formatter.
        setChartProperties(accelerationChart);
        setChartProperties(brakingChart);
        setChartProperties(turningChart);
        setChartProperties(speedingChart);

        // With no extras, empId stays null and showFuelEconomy stays false; onResume then reports
        // an invalid employee.
        Bundle extra = getIntent().getExtras();
        if(extra != null){
            empId  =  extra.getString("empId");
            employeeName  =  extra.getString("empName");
            showFuelEconomy = extra.getBoolean("showFuelEconomy", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onRestoreInstanceState, so that a dismissed tooltip
        // stays hidden after recreation.
        outState.putBoolean("isTooltipNeeded" , isToolTipShown);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getBoolean returns false when the key is absent, which hides the tooltip.
        isToolTipShown = savedInstanceState.getBoolean("isTooltipNeeded");
    }


    //To handle the "Back" operation of the Toolbar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar up arrow is handled here, and it behaves like the back button; every
        // other item goes to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the receiver is registered here and unregistered in onStop, replies that arrive
        // while the activity is stopped are not counted, and serverCallCompleted can stay below
        // two until the next refresh resets it. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from within the app.
        registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        GPSTracker.getInstance().startTracking();

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so returning to the screen either re-renders from storage or
        // starts a new refresh, as EmployeeStaleHelper decides. The offline and invalid-employee
        // paths hide the scorecard with INVISIBLE, which keeps its space in the layout.
        if (this.empId != null) {
            //check if the stored data needs to be refreshed from the server
            if (!EmployeeStaleHelper.isDriverSafetyServerCallNeeded(this.empId)) {
                loadDriverSafetyData(this.empId);
            } else {
                if (ServiceHelper.isInternetConnectionAvailable()) {
                    // Nothing is rendered here; rendering waits until mBroadcastReceiver has
                    // counted both replies.
                    refreshDriverSafetyData(this.empId);
                } else {
                    ExceptionUtil.showErrorInfo(this, "NO_NETWORK_CONNECTION");
                    driverSafetyLayout.setVisibility(View.INVISIBLE);
                }
            }
        }  else {
            ExceptionUtil.showErrorInfo(this, "Invalid Employee");
            driverSafetyLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Fills one chart from three counts ordered acceptable, moderate, harsh, with the category
     * score as centre text at one decimal at most, so 82.46 shows as Score with 82.5 on the next
     * line. A null array draws a single white no-data slice with NA in the centre and hides the
     * values. A non-null all-zero array draws the same white slice but keeps the numeric score and
     * the value drawing.
     */
    private void loadChartData(double[] dataValues, double chartCenterData, PieChart chartName, String chartTitle)
    {

        ArrayList<Entry> yVals = new ArrayList<>();

        ArrayList<String> xVals = new ArrayList<>();

        ArrayList<Integer> colors = new ArrayList<>();

        DecimalFormat df = new DecimalFormat("#.#");

        PieData pieData = null;



        chartName.setCenterText(getString(R.string.score)+"\n" + df.format(chartCenterData));

        chartName.setCenterTextSize(15f);

        chartName.setValueTextColor(getResources().getColor(R.color.white));

        // Slice sizes are normalized percentages, but the formatter set below prints the original
        // counts on them, so counts 90, 8 and 2 are drawn as 84, 11 and 5 yet labelled 90, 8 and
        // 2.
        if(dataValues != null)
        {
            // normalize the values
            double[] normalizedData = normalizeValues(dataValues);

            // create a chart value formatter that will return the original values instead
            // of normalized values
            // our charts will display the normalized values otherwise, resulting in inconsistent
            // data
            chartName.setValueFormatter(new customizedValueFormatter(normalizedData, dataValues));
            chartName.setDrawYValues(true);


            // A zero count gets no slice, so a chart can show one, two or three coloured slices;
            // each entry keeps its category index as its x index.
            if(dataValues[0] != 0) {
                yVals.add(new Entry((float) normalizedData[0], 0));
                xVals.add(getString(R.string.acceptable));
                colors.add(getResources().getColor(R.color.brightgreen));
            }
            if(dataValues[1] != 0) {
                yVals.add(new Entry((float) normalizedData[1], 1));
                xVals.add(getString(R.string.moderate));
                colors.add(getResources().getColor(R.color.brightyellow));
            }
            if(dataValues[2] != 0) {
                yVals.add(new Entry((float) normalizedData[2], 2));
                xVals.add(getString(R.string.harsh));
                colors.add(getResources().getColor(R.color.brightred));
            }
            // When all three counts are zero, normalizeValues returns zeros instead of failing,
            // and this single white slice of 100 stands for the whole chart.
            if(dataValues[2] == 0 && dataValues[1] == 0 && dataValues[0] == 0) {
                yVals.add(new Entry(100, 0));
                xVals.add(getString(R.string.nodata));
                colors.add(getResources().getColor(R.color.white));
            }


            PieDataSet dataSet = new PieDataSet(yVals, chartTitle);
            dataSet.setSliceSpace(5f);
            dataSet.setColors(colors);


            pieData = new PieData(xVals, dataSet);
        }

        // This is reached only when dataValues is null, because any non-null array builds pieData
        // above.
        if (pieData == null)
        {
            System.out.println("data --- " + pieData);
            ArrayList<Integer> noDataColor = new ArrayList<>();

            noDataColor.add(getResources().getColor(R.color.white));

            yVals.add(new Entry(100f, 0));
            xVals.add(getString(R.string.nodata));

            PieDataSet dataSet = new PieDataSet(yVals, chartTitle);
            dataSet.setColors(noDataColor);

            PieData noData = new PieData(xVals, dataSet);

            chartName.setCenterText(getString(R.string.score)+"\nNA");
            // 'no data' will be displayed, don't show Y values
            chartName.setDrawYValues(false);
            // The early return skips the setData below, so the placeholder is not overwritten.
            chartName.setData(noData);
            chartName.invalidate();

            return ;
        }

        chartName.setData(pieData);
        chartName.invalidate();

    }

    /*
    * Normalizes values based on total of all values.
    *
    * @param original  Original values across the three categories. Acceptable, Moderate, Harsh
    *                  These need to be normalized as the sum of all values need to add upto 100.
    *
    * @return         array of normalized data
    * */
    private double[] normalizeValues(double[] original)
    {
        // Each count becomes its rounded share of the total. For a zero total, Java's 0/0 gives
        // NaN and Math.round(NaN) is 0, so all three come back as 0. Because of rounding the
        // shares need not add up to exactly 100; counts 1, 1 and 1 give 33 each.
        double total = original[0] + original[1] + original[2];
        double[] normalized = original.clone();

        // calculate the normalized values, rounded to whole percentages
        normalized[0] =  Math.round((original[0]/total) * 100);
        normalized[1] =  Math.round((original[1]/total) * 100);
        normalized[2] =  Math.round((original[2]/total) * 100);

        // make sure each value is >= 5%. Make adjustments if needed.
        double adjustment = 5.00;
        double offset = 0.0;
        boolean matching = true;
        // The offset is the largest shortfall below 5 among the categories with a non-zero count.
        // Counts 90, 8 and 2 give shares 90, 8 and 2, so category 2 is short by 3 and the offset
        // becomes 3.
        for(int i=0; i < 3; i++)
        {
            if(original[i] != 0 && normalized[i] < 5 && offset < (adjustment - normalized[i]))
            {
                matching = false;
                offset = adjustment - normalized[i];
            }
        }
        // The offset is taken twice from one share and added to the other two, which keeps the
        // total unchanged. It is taken from index 0 when that share is strictly largest; otherwise
        // it comes from the larger of indexes 1 and 2, with index 2 taken on a tie. Shares 90, 8,
        // 2 become 84, 11, 5, and shares 2, 95, 3 become 5, 89, 6. A category with a zero count
        // also receives the offset, but loadChartData draws no slice for it.
        if(!matching &&
            !(normalized[0] > normalized[1] && normalized[0] > normalized[2]))
        {
            if(normalized[1] > normalized[2])
            {
                normalized[1] -= 2 * offset;
                normalized[2] += offset;
                normalized[0] += offset;
            }
            else
            {
                normalized[2] -= 2 * offset;
                normalized[1] += offset;
                normalized[0] += offset;
            }
        }
        else if (!matching)
        {
            normalized[0] -= 2 * offset;
            normalized[1] += offset;
            normalized[2] += offset;
        }

        return normalized;
    }


    /**
     * Applies the look shared by all four charts: a 60 percent hole with centre text, values drawn
     * but x labels and legend hidden, rotation on, clicks off, a grey background and white value
     * text. Percent mode stays off because loadChartData supplies its own percentages and
     * formatter. The animation is requested here, before any data is set.
     */
    private void setChartProperties(PieChart chartName)
    {
        chartName.setHoleRadius(60f);

        chartName.setDescription("");
        chartName.setDrawYValues(true);
        chartName.setDrawXValues(false);
        chartName.setRotationEnabled(true);

        chartName.setDrawCenterText(true);

        chartName.setDrawHoleEnabled(true);
        chartName.setUsePercentValues(false);

        chartName.animateXY(1500, 1500);

        Paint bkgPaint = new Paint();
        bkgPaint.setColor(getResources().getColor(R.color.background_grey));
        chartName.setPaint(bkgPaint, 13);
        chartName.setDrawLegend(false);

        Paint chartTextPaint = new Paint();
        chartTextPaint.setColor(getResources().getColor(R.color.white));
        chartTextPaint.setTextAlign(Paint.Align.CENTER);
        chartName.setPaint(chartTextPaint, 14);
        chartName.setClickable(false);
        chartName.setBackgroundColor(getResources().getColor(R.color.background_grey));

        chartName.setValueTextColor(getResources().getColor(R.color.white));


    }


    /**
     * Renders both weeks from the local store only, whether it is called on resume or after both
     * server replies. It reads the two week records, fills the summary text, averages the per-day
     * category scores into the four score fields, draws the charts and picks the tooltip. Any
     * exception inside the try block shows SYSTEM_ERROR and hides the scroll view. That includes a
     * missing key, where unboxing null through a (double) cast throws, and a non-numeric field.
     */
    private void loadDriverSafetyData(String empId)
    {
        GsonEmployeeMetrics lastWeekEmp = null;
        GsonEmployeeMetrics thisWeekEmp = null;

        NumberFormat nb = NumberFormat.getInstance();
        DecimalFormat df = new DecimalFormat("#.#");
        nb.setMaximumFractionDigits(1);


        // set end date as yesterday
        Calendar calendar = Calendar.getInstance();
        // The end of this week is midnight today minus one day, and the start is six days earlier,
        // so each window covers seven calendar days. If today is day D, this week runs from D-7 to
        // D-1 and last week from D-14 to D-8. These ranges must match the ones requested in
        // refreshDriverSafetyData, because both look up records by the same start and end dates.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date currentWeekEndDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        Date currentWeekStartDate = calendar.getTime();
        SimpleDateFormat sdf  = new SimpleDateFormat("EEE, MMMM d, yyyy");
        headinginformation.setText(getString(R.string.week_commencing) + " " + sdf.format(currentWeekStartDate));
        // go back 1 day to get the week previous to this
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date lastWeekEndDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        Date lastWeekStartDate = calendar.getTime();

        DriverSafety lastWeekDriverSafety = DelegateEmployeeAPI.getInstance().getDriverSafetyScoreFromDB(
                empId, lastWeekStartDate,  lastWeekEndDate);

        DriverSafety thisWeekDriverSafety = DelegateEmployeeAPI.getInstance().getDriverSafetyScoreFromDB(
                empId, currentWeekStartDate,  currentWeekEndDate);

        if (lastWeekDriverSafety != null )
            lastWeekEmp = lastWeekDriverSafety.getEmpMetrics();

        if (thisWeekDriverSafety != null )
            thisWeekEmp = thisWeekDriverSafety.getEmpMetrics();

        System.out.println("lastWeekMetric - " + lastWeekEmp);
        System.out.println("thisWeekMetric - " + thisWeekEmp);

        System.out.println("employeeName -- " + employeeName);
        if (employeeName != null && employeeName.length() > 0) {
            employeeNameTv.setText(employeeName);
        }else {
            employeeNameTv.setVisibility(View.GONE);
        }

        // With neither week stored, the scorecard is hidden with GONE; if only one week exists,
        // rendering continues and the other week's values stay at their defaults of 0.
        if (lastWeekEmp == null && thisWeekEmp == null )
        {
            ExceptionUtil.showErrorInfo(this, getString(R.string.driversafety_nodata));
            driverSafetyLayout.setVisibility(View.GONE);
        }
        else
        {

            try
            {
                findViewById(R.id.driverSafetyScrollView).setVisibility(View.VISIBLE);
                double safetyScoreLastWeek = 0;
                double teamPositionLastWeek = 0;
                double teamSizeLastWeek = 0;
                double fuelEconomyLastWeek = 0;


                if (lastWeekEmp != null)
                {
                    System.out.println("last week emp = " + lastWeekEmp);

                    if(lastWeekEmp.getMetrics() != null
                            && lastWeekEmp.getMetrics().getDriverSafety() != null
                            && lastWeekEmp.getMetrics().getDriverSafety().getSummary() !=null)
                    {
                        GsonDriverSafetySummary lastWeekSummary = lastWeekEmp.getMetrics().getDriverSafety().getSummary();
                        // Reached only when the summary has no fields; the chain check above
                        // already rules out a null summary.
                        if(lastWeekSummary == null || lastWeekSummary.getFields() ==null) {
                            loadNoData();
                        } else {

                            HashMap<String, Object> lastWeekTags = lastWeekSummary.getFields();
                            System.out.println("last week fields  - " + lastWeekTags);
                            safetyScoreLastWeek = (double) lastWeekTags.get("totalScore");
                            teamPositionLastWeek = (double) lastWeekTags.get("teamPsn");
                            teamSizeLastWeek = (double) lastWeekTags.get("teamSize");
                            fuelEconomyLastWeek = (double) lastWeekTags.get("fuelEconomy");

                            // A last-week score of 0 or less counts as no data and is shown as
                            // dashes for score, position and fuel economy.
                            if(safetyScoreLastWeek > 0) {
                                safetyScoreLastWeekValue.setText(df.format(safetyScoreLastWeek));

                                // nb drops trailing zeros and keeps at most one decimal, so
                                // teamPsn 3.0 and teamSize 12.0 show as 3/12.
                                teamPositionLastWeekValue.setText(String.valueOf(nb.format(teamPositionLastWeek) + "/" + nb.format(teamSizeLastWeek)));

                                String strFuelEconomyLastWeek;

                                if(fuelEconomyLastWeek > 0) {

                                    // The stored value is multiplied by the constant before the
                                    // localizer converts it, so a stored 20 becomes 8.50288 first;
                                    // a value of 0 or less is shown as a dash.
                                    strFuelEconomyLastWeek = nb.format(localizer.toLocalFuelEconomy(fuelEconomyLastWeek * 0.425144));

                                } else {
                                    strFuelEconomyLastWeek = "-";
                                }

                                fuelEconomyLastWeekValue.setText(strFuelEconomyLastWeek);
                            } else {
                                safetyScoreLastWeekValue.setText("-");

                                teamPositionLastWeekValue.setText("-");

                                fuelEconomyLastWeekValue.setText("-");
                            }

                        }
                    }

                }

                double safetyScoreThisWeek = 0;
                double distance = 0;
                double teamScore = 0;
                double teamPositionThisWeek = 0;
                double teamSizeThisWeek = 0;
                double fuelEconomyThisWeek = 0;
                double accelAcceptancecount = 0;
                double accelModeratecount = 0;
                double accelHarshcount = 0;
                double brakingAcceptancecount = 0;
                double brakingModeratecount = 0;
                double brakingHarshcount = 0;

                double turningAcceptancecount = 0;
                double turningModeratecount = 0;
                double turningHarshcount = 0;


                double speedingAcceptancecount = 0;
                double speedingModeratecount = 0;
                double speedingHarshcount = 0;

                if (thisWeekEmp != null)
                {
                    System.out.println("this week emp = " + thisWeekEmp);

                    if (thisWeekEmp.getMetrics() != null
                            && thisWeekEmp.getMetrics().getDriverSafety() != null
                            && thisWeekEmp.getMetrics().getDriverSafety().getSummary() != null) {

                        GsonDriverSafetySummary summary = thisWeekEmp.getMetrics().getDriverSafety().getSummary();

                        GsonDriverSafetyDetail[] driverSafetyDetailArray = thisWeekEmp.getMetrics().getDriverSafety().getDetail();

                        System.out.println("driverSafetyDetailArray - " + driverSafetyDetailArray.length);

                        double spdScore = 0 , turnScore = 0 , accelScore = 0 , brkScore = 0 ;
                        for(GsonDriverSafetyDetail driverSafetyDetail: driverSafetyDetailArray)
                        {
                            HashMap<String, Object>tags = driverSafetyDetail.getFields();

                            spdScore+= (double) tags.get("spdScore");
                            turnScore += (double) tags.get("turnScore");
                            accelScore += (double) tags.get("accelScore");
                            brkScore += (double) tags.get("brkScore");

                        }

                        // Each category score is the sum over the detail records divided by the
                        // record count, so acceleration scores of 80 and 90 on two days give 85.
                        accelerationScore = accelScore/driverSafetyDetailArray.length;
                        brakingScore = brkScore/driverSafetyDetailArray.length;
                        turningScore = turnScore/driverSafetyDetailArray.length;
                        speedScore = spdScore/driverSafetyDetailArray.length;

                        // Counts and totals come only from the summary; when its fields are
                        // missing, the else branch below draws the charts from the averages alone.
                        if(summary != null && summary.getFields() != null)
                        {

                            HashMap<String, Object> thisWeekTags = summary.getFields();
                            safetyScoreThisWeek = (double) thisWeekTags.get("totalScore");

                            distance = (double) thisWeekTags.get("distance");
                            teamScore = (double) thisWeekTags.get("teamScore");
                            teamPositionThisWeek = (double) thisWeekTags.get("teamPsn");
                            teamSizeThisWeek = (double) thisWeekTags.get("teamSize");
                            fuelEconomyThisWeek = (double) thisWeekTags.get("fuelEconomy");

                            accelAcceptancecount = (double) thisWeekTags.get("accelAcptCount");
                            accelModeratecount = (double) thisWeekTags.get("accelModCount");
                            accelHarshcount = (double) thisWeekTags.get("accelHarCount");

                            brakingAcceptancecount = (double) thisWeekTags.get("brkAcptCount");
                            brakingModeratecount = (double) thisWeekTags.get("brkModCount");
                            brakingHarshcount = (double) thisWeekTags.get("brkHarCount");

                            turningAcceptancecount = (double) thisWeekTags.get("turnAcptCount");
                            turningModeratecount = (double) thisWeekTags.get("turnModCount");
                            turningHarshcount = (double) thisWeekTags.get("turnHarCount");

                            speedingAcceptancecount = (double) thisWeekTags.get("spdAcptCount");
                            speedingModeratecount = (double) thisWeekTags.get("spdModCount");
                            speedingHarshcount = (double) thisWeekTags.get("spdHarCount");

                            // A this-week total of 0 counts as no data and blanks every this-week
                            // value, including yesterday's fuel economy, yet the charts below are
                            // still drawn from the counts.
                            if(safetyScoreThisWeek == 0) {
                                safetyScoreThisWeekValue.setText("-");

                                safetyScoreDistanceValue.setText("-");

                                teamPositionTeamScoreValue.setText("-");

                                teamPositionThisWeekValue.setText("-");

                                fuelEconomyThisWeekValue.setText("-");

                                fuelEconomyYesterdayValue.setText("-");
                            } else {

                                safetyScoreThisWeekValue.setText(df.format(safetyScoreThisWeek));

                                // highlightText turns the value green when it is higher than last
                                // week and red when it is lower, and only when both values are
                                // positive.
                                highlightText(safetyScoreThisWeekValue, safetyScoreThisWeek, safetyScoreLastWeek);

                                // The stored distance is multiplied by the constant and then
                                // localized, so 100 becomes 160.934 before localization and is
                                // shown with one decimal at most.
                                String strDistance =  nb.format(localizer.toLocalTravelDistance(distance * 1.60934));


                                safetyScoreDistanceValue.setText(strDistance);

                                teamPositionThisWeekValue.setText(String.valueOf(nb.format(teamPositionThisWeek) + "/" + nb.format(teamSizeThisWeek)));
                                // Last week's position is passed first, so the text turns green
                                // when the position number fell, for example from 5 to 3, and red
                                // when it rose.
                                highlightText(teamPositionThisWeekValue, teamPositionLastWeek, teamPositionThisWeek);

                                String strTeamScore;
                                if (teamScore > 0) {
                                    strTeamScore = df.format(teamScore);
                                } else {
                                    strTeamScore = "-";
                                }

                                teamPositionTeamScoreValue.setText(strTeamScore);

                                String strFuelEconomyThisWeek;
                                if(fuelEconomyThisWeek > 0) {
                                    strFuelEconomyThisWeek = nb.format(localizer.toLocalFuelEconomy(fuelEconomyThisWeek * 0.425144));
                                } else {
                                    strFuelEconomyThisWeek = "-";
                                }


                                fuelEconomyThisWeekValue.setText(strFuelEconomyThisWeek);
                                highlightText(fuelEconomyThisWeekValue, fuelEconomyThisWeek, fuelEconomyLastWeek);


                                String strFuelEconomyYesterday;

                                // Yesterday is currentWeekEndDate, the last day of the window;
                                // getFuelEconomy returns 0 when no record matches, and that shows
                                // as a dash.
                                double fuelEconomyYesterday = getFuelEconomy(thisWeekEmp, currentWeekEndDate);

                                if(fuelEconomyYesterday > 0) {
                                    strFuelEconomyYesterday = nb.format(localizer.toLocalFuelEconomy((fuelEconomyYesterday * 0.425144)));

                                } else {
                                    strFuelEconomyYesterday = "-";
                                }

                                fuelEconomyYesterdayValue.setText(strFuelEconomyYesterday);

                            }


                            // Negative averages are clamped to 0 before they appear as centre text
                            // and are compared in showInfo.
                            this.accelerationScore = this.accelerationScore < 0 ? 0 : this.accelerationScore;
                            this.brakingScore = this.brakingScore< 0 ? 0 : this.brakingScore;
                            this.turningScore = this.turningScore< 0 ? 0 : this.turningScore;
                            this.speedScore = this.speedScore< 0 ? 0 : this.speedScore;

                            System.out.println("b4 accelerationScore - " + accelerationScore + ", brakingScore - " + brakingScore+ ", turningScore - " + turningScore  + ",speedScore -  " + speedScore);
                            // The layout is made visible before loadNoData can run further down,
                            // and loadNoData hides it again when both weeks' totals are 0.
                            driverSafetyLayout.setVisibility(View.VISIBLE);
                            ExceptionUtil.hideErrorInfo(this);

                            double[] accelerationData = new double[]{accelAcceptancecount, accelModeratecount, accelHarshcount};

                            loadChartData(accelerationData, this.accelerationScore, accelerationChart, "Acceleration");

                            double[] brakingData = new double[]{brakingAcceptancecount, brakingModeratecount, brakingHarshcount};

                            loadChartData(brakingData, this.brakingScore, brakingChart, "Braking");

                            double[] turningData = new double[]{turningAcceptancecount, turningModeratecount, turningHarshcount};

                            loadChartData(turningData, this.turningScore, turningChart, "Turning");

                            double[] speedingData = new double[]{speedingAcceptancecount, speedingModeratecount, speedingHarshcount};

                            loadChartData(speedingData, this.speedScore, speedingChart, "Speeding");

                            System.out.println("safetyScoreThisWeek - " + safetyScoreThisWeek);
                            System.out.println("safetyScoreLastWeek - " + safetyScoreLastWeek);

                            // Within this file the fuel block is only ever hidden here, so when
                            // showFuelEconomy is true its visibility is whatever the layout set
                            // initially.
                            if(!showFuelEconomy) {
                                fuelEconomyLayout.setVisibility(View.GONE);
                            }

                            // showInfo runs only when at least one week has a non-zero total, so
                            // an empty scorecard gets no tooltip text.
                            if (safetyScoreThisWeek == 0 && safetyScoreLastWeek == 0) {
                                loadNoData();
                            } else {
                                showInfo();
                            }

                        }else
                        {
                            // Reached when the summary exists but has no fields. Charts are drawn
                            // only if all four averages are positive; each gets zero counts, so it
                            // shows the white no-data slice around the numeric score. Otherwise
                            // the no-data error is shown.
                            if ( accelerationScore > 0 && brakingScore > 0 && turningScore > 0 && speedScore > 0)
                            {
                                driverSafetyLayout.setVisibility(View.VISIBLE);
                                ExceptionUtil.hideErrorInfo(this);


                                double[] accelerationData = new double[]{0, 0, 0};

                                loadChartData(accelerationData, accelerationScore, accelerationChart, "Acceleration");

                                double[] brakingData = new double[]{0, 0, 0};

                                loadChartData(brakingData, brakingScore, brakingChart, "Braking");

                                double[] turningData = new double[]{0, 0, 0};

                                loadChartData(turningData, turningScore, turningChart, "Turning");

                                double[] speedingData = new double[]{0, 0, 0};

                                loadChartData(speedingData, speedScore, speedingChart, "Speeding");
                            } else {
                                loadNoData();
                            }
                        }
                    }else
                    {
                        // loadEmptyData runs when this week has no usable metrics chain or no
                        // record at all. It leaves the layout's visibility as it was and gives
                        // every chart the NA placeholder.
                        loadEmptyData();
                    }
                }else
                {
                    loadEmptyData();
                }
            }
            catch (Exception e)
            {
                System.out.println("Parsing error");
                e.printStackTrace();
                ExceptionUtil.showErrorInfo(this, "SYSTEM_ERROR");
                // The scroll view is hidden here rather than driverSafetyLayout, so the layout
                // keeps whatever visibility it had reached before the failure.
                findViewById(R.id.driverSafetyScrollView).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the layout with INVISIBLE, keeping its space, unlike the GONE used when neither week
     * is stored.
     */
    private void loadNoData() {
        driverSafetyLayout.setVisibility(View.INVISIBLE);
        ExceptionUtil.showErrorInfo(this, getString(R.string.driversafety_nodata));
    }

    /**
     * Passes null arrays and a score of 0, which loadChartData turns into a single white slice
     * with NA in the centre.
     */
    private void loadEmptyData() {
        // build empty chartData since no driver score for current week yet
        loadChartData(null, 0, accelerationChart, getString(R.string.acceleration));
        loadChartData(null, 0, brakingChart, getString(R.string.breaking));
        loadChartData(null, 0, turningChart, getString(R.string.turning));
        loadChartData(null, 0, speedingChart, getString(R.string.speeding));
    }

    /**
     * Does nothing when either value is 0 or less or when the two are equal, so in those cases a
     * colour set by an earlier render stays on the view.
     */
    private void highlightText(TextView view, double currentWeekValue, double previousWeekValue){
        if(currentWeekValue > 0 && previousWeekValue > 0) {
            if (currentWeekValue != previousWeekValue) {
                if(currentWeekValue > previousWeekValue) {
                    view.setTextColor(getResources().getColor(R.color.brightgreen));
                } else {
                    view.setTextColor(getResources().getColor(R.color.brightred));
                }

            }
        }
    }

    /**
     * Finds the detail record for the given day. The expected day is formatted in the device's
     * zone and each record's update time in GMT, and the first record whose day strings match
     * supplies its fuelEconomy. A record updated near midnight can therefore land on a different
     * day string from the local one. Returns 0 when nothing matches. It relies on the caller
     * having checked that the metrics and driver safety objects exist.
     */
    private double getFuelEconomy(GsonEmployeeMetrics thisWeekEmp, Date currentWeekEndDate){
        double fuelEconomy = 0;

        if (thisWeekEmp != null)
        {

            GsonDriverSafetyDetail[] driverSafetyDetailArray = thisWeekEmp.getMetrics().getDriverSafety().getDetail();

            String expectedCreationDateStr = LOCAL_DATE_FORMATTER.format(currentWeekEndDate);
            for (GsonDriverSafetyDetail driverSafetyDetail : driverSafetyDetailArray) {
                Date creationDate = driverSafetyDetail.getUptdDt();

                String creationDateStr = GMT_DATE_FORMATTER.format(creationDate);

                if (creationDateStr.equals(expectedCreationDateStr)) {
                    HashMap<String, Object> tags = driverSafetyDetail.getFields();

                    return (double) tags.get("fuelEconomy");
                }
            }
        }

        return fuelEconomy;
    }


    /**
     * Starts the server refresh: it prunes stored records older than fifteen days, resets the
     * completion counter, shows progress, then requests this week and last week. The replies
     * arrive asynchronously through mBroadcastReceiver, which renders once it has counted both.
     */
    private void refreshDriverSafetyData(String empId)
    {
        // delete driver safety data older than 15 days
        Calendar staleCutOff = Calendar.getInstance();
        // The cut-off keeps the current time of day, unlike the week windows aligned to midnight;
        // fifteen days still covers both seven-day windows, which reach back fourteen days.
        staleCutOff.add(Calendar.DAY_OF_YEAR, -15);
        DelegateEmployeeAPI.getInstance().deletePastDriverSafety(empId, staleCutOff.getTime());

        // Reset before the requests so the receiver starts counting from zero for this pair of
        // replies.
        serverCallCompleted = 0;
        showProgress(true);

        SharedPreferences prefs = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
                PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext()));

        String employeeJSON = prefs.getString("Employee", "");
        Gson gson = new Gson();
        Employee currentEmployee = gson.fromJson( employeeJSON, Employee.class );

        // set end date as yesterday
        Calendar calendar = Calendar.getInstance();
        // Same window arithmetic as in loadDriverSafetyData; the two must stay in step, because
        // rendering reads back exactly these ranges.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date currentWeekEndDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        Date currentWeekStartDate = calendar.getTime();

        System.out.println("currentEmployee -- " + currentEmployee);
        System.out.println("currentWeekStartDate -- " + currentWeekStartDate);
        System.out.println("currentWeekEndDate -- " + currentWeekEndDate);

        // first get this week's information
        DelegateEmployeeAPI.getInstance(RETURN_ACTION).getDriverSafetyScore(
               (empId), currentWeekStartDate, currentWeekEndDate);

        // go back 1 day to get the week previous to this
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date lastWeekEndDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        Date lastWeekStartDate = calendar.getTime();

        // retrieve prior week's driver safety data from Server
        DelegateEmployeeAPI.getInstance(RETURN_ACTION).getDriverSafetyScore(
                (empId), lastWeekStartDate, lastWeekEndDate);
    }

    /**
     * Chooses the tip for the lowest of the four scores using strict comparisons, so ties fall
     * through to later categories. Acceleration 70, braking 70, turning 80 and speed 90 give the
     * braking message, and four equal scores give the speeding message.
     */
    private void showInfo()
    {
        System.out.println("accelerationScore - " + accelerationScore + ", brakingScore - " + brakingScore
                +", turningScore - " + turningScore
                +",speedScore -  "+  speedScore);
        String speedMessage = "";
        if(accelerationScore < brakingScore && accelerationScore < turningScore && accelerationScore < speedScore)
            speedMessage = getString(R.string.acceleration_message);
        else if (brakingScore < turningScore && brakingScore < speedScore)
            speedMessage = getString(R.string.deceleartion_message);
        else if (turningScore < speedScore)
            speedMessage = getString(R.string.turning_message);
        else
            speedMessage = getString(R.string.speeding_message);


        // The tip shows only while isToolTipShown is true; once toggleToolTip clears the flag,
        // later renders keep the tooltip hidden.
        if(isToolTipShown) {
            errorViewText.setText(speedMessage);
            infoLayout.setVisibility(View.VISIBLE);
            isToolTipShown = true;
        } else {
            infoLayout.setVisibility(View.GONE);
            isToolTipShown = false;
        }

    }


    // Hides the tooltip.
    public void toggleToolTip(View view) {
        // Has the public void method shape taking a View that layout click handlers use. Clearing
        // the flag keeps the tooltip hidden on later renders and, through onSaveInstanceState,
        // after recreation as well.
        infoLayout.setVisibility(View.GONE);

        isToolTipShown = false;


    }

    /**
     * Skips silently if the progress view was not found. Within this file only mBroadcastReceiver
     * hides progress, after the second reply.
     */
    private void showProgress(boolean isShown)
    {
        if(mProgressFormView != null) {
            if (isShown) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);
            }
        }
    }


    // BroadcastReceiver created to receive the result of handling action.
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Counts GET_DRIVER_SAFETY_SCORE replies and ignores other method codes. After the second
        // reply it hides progress and re-renders from the local store through
        // loadDriverSafetyData, not from the broadcast extras. The counter is not reset after
        // rendering, so any further such reply before the next refresh triggers another render.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            int actionemployeemethod = bundle.getInt("METHOD_EXTRA");
            GsonEmployeeMetrics employeeMetrics = null;

            switch (actionemployeemethod) {
                case DelegateEmployeeAPI.BackgroundMethods.GET_DRIVER_SAFETY_SCORE:
                   employeeMetrics = (GsonEmployeeMetrics) bundle.get("EMPLOYEE_DRIVER_SAFETY_PARAM");
                    serverCallCompleted += 1;
                    // both weeks have been retrieved
                    if(serverCallCompleted > 1) {
                        showProgress(false);
                        loadDriverSafetyData(empId);
                    }
                    break;
            }
       }
    };


    /**
     * Lets each slice show its original count even though the slice is sized by its normalized
     * percentage.
     */
    class customizedValueFormatter implements ValueFormatter
    {
        double[] normalizedValues;
        double[] originalValues;

        /**
         * Keeps references to both arrays from one loadChartData call, with index 0 to 2 meaning
         * acceptable, moderate and harsh in each.
         */
        customizedValueFormatter(double[] normalizedData, double[] originalData)
        {
            this.normalizedValues = normalizedData;
            this.originalValues = originalData;
        }

        @Override
        public String getFormattedValue(float v) {
            // The (int) cast truncates, so a fractional count such as 2.7 prints as 2.
            return "" + (int)getOriginalValueFromNormalized(v);
        }

        // returns the original value for a normalized value
        private double getOriginalValueFromNormalized(float normalizedValue)
        {
            // Looks up the slice value among the normalized values and returns the count at the
            // same index. With duplicates the last match wins, and with no match it falls back to
            // the acceptable count. Comparing the float to the double is exact here because the
            // normalized values are whole numbers. With normalized values 84, 11, 5 and counts 90,
            // 8, 2, the value 11 maps to 8.
            double originalValue = originalValues[0];
            int count = 0;
            for(double d : normalizedValues)
            {
                if(normalizedValue == d)
                    originalValue = originalValues[count];
                count++;
            }
            return originalValue;
        }
    }

}
