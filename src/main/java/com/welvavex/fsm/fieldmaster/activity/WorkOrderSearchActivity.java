/*
 * Search screen for work-order timesheet approval. Tapping the button with non-blank text opens
 * WorkOrderMainActivity with that text under the "workordertext" extra and closes this screen. The
 * toolbar back arrow simply finishes it.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.service.task.to.Task;

public class WorkOrderSearchActivity extends AppCompatActivity {
    EditText workorder_search_edittext;
    Button workorder_search_button;
    Task ts;

    Toolbar toolBar;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workorder_search);

        toolBar = findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeAsUpIndicator(R.drawable.back);
        actionbar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.workorder_timesheet_approval));
        // The layout must contain both views; the click listener below reads the EditText each
        // time the button is tapped.
        workorder_search_edittext = (EditText) findViewById(R.id.workorder_search_edittext);
        workorder_search_button = (Button) findViewById(R.id.workorder_search_button);

        workorder_search_edittext.setBackgroundResource(android.R.drawable.editbox_background);
        workorder_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored. The text passed on is the untrimmed original,
                // so leading and trailing spaces reach the next screen.
                if (workorder_search_edittext.getText().toString().trim().length() > 0) {
                    Intent intent = new Intent(WorkOrderSearchActivity.this, WorkOrderMainActivity.class);
                    Bundle b = new Bundle();
                    b.putString("workordertext", workorder_search_edittext.getText().toString());
                    intent.putExtras(b);
                    // Finishing this activity keeps it off the back stack, so Back from the main
                    // screen does not return to the search.
                    WorkOrderSearchActivity.this.finish();
                    WorkOrderSearchActivity.this.startActivity(intent);
                }
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items gives an empty options menu. The back arrow is not
        // affected, since the action bar provides it.
        return true;
    }
}
