/*
 * Shows the lone-worker alarm settings as a list. onCreate parses the audible-alert JSON stored
 * under "ALARM_AUDIBLE_SETTINGS_KEY" into a field, then sets up the toolbar with a back arrow. It
 * then binds a LoneWorkerAlarmSettingsListAdapter, which is built from the settings list and the
 * audible-alert JSON kept as static fields of LoneWorkerFragment. The preferences and their editor
 * are created as field initialisers, once for each activity instance. The two private loaders
 * rebuild the activity's own copies of the settings from those preferences.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.adapter.LoneWorkerAlarmSettingsListAdapter;
import com.welvavex.fsm.fieldmaster.fragment.LoneWorkerFragment;
import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;
import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class LoneWorkerSettingsActivity extends AppCompatActivity {

    /**
     * Created when the activity object is constructed, before onCreate. It uses the context from
     * ApplicationContextProvider rather than this activity's context.
     */
    SharedPreferences pref = new ObscuredSharedPreferences(ApplicationContextProvider.getContext(),
            ApplicationContextProvider.getContext().getSharedPreferences("LONE_WORKER_PREF_STRING", Context.MODE_PRIVATE));
    /**
     * One editor is made for each instance, and edits through it are stored only once they are
     * committed or applied.
     */
    SharedPreferences.Editor editor = pref.edit();

    Toolbar toolBar;
    ListView listView;

    LoneWorkerAlarmSettingsListAdapter adapter;

    ArrayList<String> settingsList;
    /**
     * Stays null when no audible setting is stored or when the stored text fails to parse.
     */
    JSONObject audibleAlertAlarmSettingJson;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lone_worker_settings);

        String audibleString ;
        audibleString=   pref.getString("ALARM_AUDIBLE_SETTINGS_KEY",null);
        // With no stored value, the parse is skipped and the field stays null.
        if(audibleString != null){
            try {
                audibleAlertAlarmSettingJson = new JSONObject(audibleString);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        setTitle(getString(R.string.title_activity_lone_worker_settings));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.settingsList);

        // The adapter is given LoneWorkerFragment's static list and JSON, not this activity's
        // fields, so this screen shares that state with the fragment.
        adapter = new LoneWorkerAlarmSettingsListAdapter(
                this,
                getApplicationContext(),
                LoneWorkerFragment.settingsList,
                LoneWorkerFragment.audibleAlertAlarmSettingJson);

        listView.setAdapter(adapter);

    }

    private void loadAudibleAlertAlarmSettingsStatus(){
        try {
            // No null check is made here. Any exception from a missing or malformed value is
            // caught and printed, and the field keeps its previous value.
            audibleAlertAlarmSettingJson = new JSONObject(pref.getString("ALARM_AUDIBLE_SETTINGS_KEY",null));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadSettingsList(){

        // If the key is absent, the default empty set gives an empty list.
        Set<String> set = pref.getStringSet("LONE_WORKER_ALERT_SETTINGS_LIST_PREF_KEY", new HashSet<String>());
        settingsList = new ArrayList<String>();
        // The entries are copied into a new list, so the set returned by getStringSet is never
        // changed. A Set has no fixed order, so this code does not settle the order of the list.
        settingsList.addAll(set);

    }
    @Override
    public void onBackPressed() {
        // Logs the extra alert time, which prints -1 when none has been stored.
        System.out.println("***additional alert time: " + pref.getInt("LONE_WORKER_ADDITIONAL_ALERT_TIME_KEY", -1));
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu has no entries of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow finishes the activity directly. The superclass is still called
        // afterwards, and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go home
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
