/*
 * Hosts the LoneWorkerFragment declared in the activity_lone_worker layout. It looks the fragment
 * up by id once in onCreate and keeps it so back presses can be forwarded to it.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.fragment.LoneWorkerFragment;

public class LoneWorkerActivity extends AppCompatActivity{

    LoneWorkerFragment loneWorkerFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lone_worker);
        FragmentManager fm = getSupportFragmentManager();
        loneWorkerFragment = (LoneWorkerFragment)fm.findFragmentById(R.id.lone_worker_fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There are no items of its own, so every selection goes to the superclass.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fragment's handler runs after the activity's default back handling has started.
        loneWorkerFragment.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true without inflating anything keeps an options menu with no items.
        return true;
    }
}
