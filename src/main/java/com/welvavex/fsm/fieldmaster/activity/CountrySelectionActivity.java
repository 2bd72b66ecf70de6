/*
 * Lists the countries defined in the bundled addressfields.json and lets the user pick one, saving
 * the choice in the countrySelectionPref preferences file through ObscuredSharedPreferences.
 * onCreate parses the JSON first. setupAdapter then builds a name-sorted list from it and scrolls
 * to the position saved earlier, and handleListClick attaches a listener that asks for
 * confirmation before saving. The list, the adapter and the saved position are shared across these
 * steps, so the JSON must be parsed before setupAdapter runs. A confirmed choice is saved only
 * when the adapter exists, and saving closes the screen.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.CountriesMenuArrayAdapter;
import com.welvavex.fsm.fieldmaster.common.CountrySelection;
import com.welvavex.fsm.fieldmaster.common.Utils;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountrySelectionActivity  extends AppCompatActivity {

    Toolbar toolBar;
    CountriesMenuArrayAdapter countriesMenuArrayAdapter = null;
    ListView listView;
    /**
     * Holds the countries in the same sorted order the adapter shows, so a clicked row position
     * indexes straight into it; stays null when the JSON could not be read, and then no adapter is
     * set and no rows can be clicked.
     */
    List<CountrySelection> countriesList = null;
    View mProgressFormView;
    /**
     * Parsed contents of addressfields.json; when it is null, setupAdapter builds no list or
     * adapter.
     */
    JSONObject addressFieldsJsonObject = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_menu);
        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        setTitle(R.string.select_country);
        mProgressFormView = findViewById(R.id.timesheet_status);
        listView = (ListView) findViewById(R.id.cataloglist);
        // Must run before setupAdapter, which reads this object to build the country list.
        addressFieldsJsonObject = Utils.parseJsonFromRawFolder("addressfields.json");
        setupAdapter();
        handleListClick(listView);
    }
    /**
     * Hiding uses INVISIBLE rather than GONE, so the progress view keeps its layout space; nothing
     * happens when the layout has no such view.
     */
    public void showProgress(final boolean show) {
        if (mProgressFormView != null) {
            if (show) {
                mProgressFormView.setVisibility(View.VISIBLE);
            } else {
                mProgressFormView.setVisibility(View.INVISIBLE);

            }
        }
    }

    private void handleListClick(final ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
                // Opened on each click over the same countrySelectionPref file that setupAdapter
                // reads, and declared final so the Ok listener below can capture it.
                final SharedPreferences countryPref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), getSharedPreferences("countrySelectionPref", Context.MODE_PRIVATE));
                // The position matches countriesList because the adapter was built from this same
                // sorted list.
                final CountrySelection countrySelection = countriesList.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CountrySelectionActivity.this, R.style.WelvavexDialog));
                builder.setMessage(getString(R.string.country_change)+ " "+ countrySelection.getCountry_name()).setTitle(getString(R.string.Country));
                // Cancel only dismisses the dialog; nothing is stored and the screen stays open.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // With no adapter nothing is saved and the screen is not closed.
                        if(countriesMenuArrayAdapter != null) {
                            countriesMenuArrayAdapter.setSelectedIndex(position);
                            countriesMenuArrayAdapter.notifyDataSetChanged();
                            // Each value is committed in its own edit. selectedPosition is the row
                            // index in the name-sorted list, not a country code, and setupAdapter
                            // uses it to scroll back to that row next time.
                            countryPref.edit().putString("countryCode",countrySelection.getCountry_code()).commit();
                            countryPref.edit().putString("countryName",countrySelection.getCountry_name()).commit();
                            countryPref.edit().putInt("selectedPosition",position).commit();
                            finish();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Reads the saved position, where the default of -1 means nothing was chosen yet, builds the
     * sorted list and adapter, and scrolls to the saved row. When the JSON is null none of this
     * happens and the list stays empty.
     */
    private void setupAdapter() {
        final ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(), ApplicationContextProvider.getContext().getSharedPreferences("countrySelectionPref", Context.MODE_PRIVATE));
        final int finalPosition = preferences.getInt("selectedPosition", -1);
        if (addressFieldsJsonObject != null) {
            countriesList = getContriesList();
            if (!countriesList.isEmpty()) {
                // Sorts with String.compareTo, which is case-sensitive and puts upper case first,
                // so a name "Zed" sorts before "abc".
                Collections.sort(countriesList, new Comparator<CountrySelection>() {
                    @Override
                    public int compare(CountrySelection obj1, CountrySelection obj2) {
                        return obj1.getCountry_name().compareTo(obj2.getCountry_name());
                    }
                });
            }
            countriesMenuArrayAdapter = new CountriesMenuArrayAdapter(this, countriesList);
            listView.setAdapter(countriesMenuArrayAdapter);
            if (finalPosition != -1) {
                // Posting queues the scroll on the view's message queue so it runs after the new
                // adapter has been attached and laid out, rather than in the middle of onCreate.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(finalPosition);
                    }
                });
            }
        }
    }

    /**
     * Walks addressFieldConfig, whose keys are country codes, and makes one CountrySelection per
     * code that has a displayName entry. For example
     * {"addressFieldConfig":{"A":{"displayName":"Alpha"},"B":{}}} yields a single entry with code
     * A and name Alpha. Entries come out in the JSONObject's key order, which is why setupAdapter
     * sorts them. A JSONException ends the scan and the entries collected so far are returned.
     */
    private List<CountrySelection>  getContriesList(){
        List<CountrySelection> countriesList = new ArrayList<CountrySelection>();
        try {
            JSONObject countriesObject = addressFieldsJsonObject.getJSONObject("addressFieldConfig");
            Iterator iterator = countriesObject.keys();
            while (iterator.hasNext()){
                CountrySelection countrySelection = new CountrySelection();
                String country_code = (String) iterator.next();
                countrySelection.setCountry_code(country_code);
                JSONObject countryObject = countriesObject.getJSONObject(country_code);
                Iterator iter = countryObject.keys();
                // only countries that define a display name are listed
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    if(key.equalsIgnoreCase("displayName")) {
                        countrySelection.setCountry_name(countryObject.getString("displayName"));
                        countriesList.add(countrySelection);
                        // Leaving at the first match adds each country at most once.
                        break;
                    }
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return countriesList;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The toolbar's home (up) arrow closes the screen, just as back does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
