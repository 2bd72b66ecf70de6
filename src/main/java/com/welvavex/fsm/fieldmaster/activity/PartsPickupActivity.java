/*
 * Lets the user review and edit a comma-separated list of part names read from a TimeSheet start
 * attribute, and returns the edited list as a string. onCreate reads the TimeSheet from the
 * intent, initValues splits the attribute into `list`, and fillMaps holds one map per entry for
 * the adapter, in the same order. The add dialog, the row focus listener and DeleteRow each change
 * both lists at the same index, so an index found by row id in fillMaps is also valid for `list`.
 * store joins the trimmed names with commas into the "result" extra; it runs on every stop and
 * before going back, where a blank name blocks leaving.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;
import com.welvavex.fsm.fieldmaster.common.ExceptionUtil;
import com.welvavex.fsm.fieldmaster.service.GPSTracker;
import com.welvavex.fsm.fieldmaster.service.timesheet.to.TimeSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartsPickupActivity extends AppCompatActivity {

	Activity activity;
	SimpleAdapter adapter;
	/**
	 * fillMaps backs the adapter with one map of rowid, label and edit text per row; entry i
	 * always describes list entry i.
	 */
	List<HashMap<String,String>> fillMaps;String[]from;int[]to;
	/**
	 * Part names in display order; store builds the result from this list.
	 */
	ArrayList<String> list; 

	ListView lv;

	// Alert box variables
	AlertDialog alertDialog;
	EditText input;

	// Action bar variables
	Toolbar toolBar;
	ActionBar actionBar;
	/**
	 * The row EditText that last gained focus; store clears its focus so that a pending edit is
	 * copied into the lists before they are joined.
	 */
	EditText currentFocusEdit;
	TimeSheet ts;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		setContentView(R.layout.parts_pickup);
		toolBar = (Toolbar)findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		actionBar = getSupportActionBar();

		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);

		//Alert box with edit text
		input = new EditText(this);
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50) }); //TO limit the input to 50 characters
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must carry a "timesheet" parcelable, because initValues reads ts right after
		// this.
		ts = (TimeSheet)bundle.getParcelable("timesheet");
		Log.d("Parts pickup", "Oncreate:"+ts);
		// Must run before the loop below, since it creates `list` and looks up lv.
		initValues();
		String[] from = new String[] { "rowid","itemlabel","itemedit" };
		int[] to = new int[] { R.id.item1,R.id.item2,R.id.item3 };

		fillMaps = new ArrayList<>();

		// Initial rows get ids 1..n, so names ["A","B"] become rowid "1" and "2"; rows added later
		// use the clock, and both the focus listener and DeleteRow find a row by this id.
		for(int r=1;r<=list.size();r++) {
			HashMap<String,String> map = new HashMap<>();
			map.put("rowid", r+"");
			map.put("itemlabel", list.get(r-1));
			map.put("itemedit", list.get(r-1));
			fillMaps.add(map);
		}	
		adapter = new PartsPickupSimpleAdapter(this, fillMaps, R.layout.parts_pickup_item, from, to);
		lv.setAdapter(adapter);

		//Alert box with edit text
		alertDialog = new AlertDialog.Builder(this).setTitle(R.string.addpart).setMessage(R.string.enter_part_name)
				.setView(input).setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A blank or whitespace-only name is rejected with an error, but the
						// dialog still closes.
						if (input.getText().toString().trim().length() == 0) {
							ExceptionUtil.showErrorAlert(activity, getString(R.string.partname_cannotbe_empty));
						} else {
							list.add(input.getText().toString());
							input.setText("");
							int r=list.size();
							HashMap<String,String> map = new HashMap<>();
							// A millisecond timestamp as id, far larger than the 1..n ids given in
							// onCreate.
							map.put("rowid", System.currentTimeMillis()+"");
							map.put("itemlabel", list.get(r-1));
							map.put("itemedit", list.get(r-1));
							fillMaps.add(map);
							adapter.notifyDataSetChanged();
						}
						dialog.cancel();
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						dialog.dismiss();
					}
				}).create();
		// Asks for the soft keyboard each time the dialog is shown so the user can type at once.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.showSoftInput( input, InputMethodManager.SHOW_IMPLICIT );

			}

		});
	}

	@Override
	protected void onStop() {
		Log.d("PartsPickup", "onStop");
		// Builds the result on every stop, not only when leaving through back.
		store();
		super.onStop();
	}

	private boolean store(){
		// Losing focus fires that row's listener in getView, which writes the typed text into
		// `list` before it is checked.
		if (currentFocusEdit != null) {
			currentFocusEdit.clearFocus();
		}
		
		for (String i : list) {
			// Any null or blank entry shows the error and returns false, so no result is set and
			// onBackPressed stays on this screen.
			if (i == null || (i.trim().length() == 0)) {
				ExceptionUtil.showErrorAlert(activity, getString(R.string.partname_cannotbe_empty));
			return false;
			}
		}
		String cmd="";
		// Example: [" A ", "B"] gives "A,B," and the trailing comma is cut below to "A,B"; an
		// empty list gives "".
		for(String i : list) {
			if (i != null) {
				if (i.length() > 0) {
					cmd +=i.trim()+",";
				}
			}
			
		}	
		if(cmd.length()>0) {
			cmd = cmd.substring(0,cmd.length() - 1);
			}
		//Got result
		Intent intent = new Intent();
		intent.putExtra("result", cmd);
		setResult(RESULT_OK, intent);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Leaves only when store accepted every name.
		if (store())
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Its id is handled in onOptionsItemSelected, which opens the add dialog.
		MenuItem m = menu.add(0, R.id.action_add_part, 0, getString(R.string.add));	
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up arrow goes through onBackPressed so it gets the same check as the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		else if(id == R.id.action_add_part){
			addParts();
			return true;
		}	

		return super.onOptionsItemSelected(item);
	}
	class PartsPickupSimpleAdapter extends SimpleAdapter {
	    public PartsPickupSimpleAdapter(Context context,
	            List<? extends Map<String, ?>> data, int resource,
	            String[] from, int[] to) {
	        super(context, data, resource, from, to);
	    }
	    /**
	     * Adds a focus listener to each row's editable field that syncs edits back into `list` and
	     * fillMaps.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = super.getView(position, convertView, parent);           
	        final EditText editText = (EditText) row.findViewById(R.id.item3);
	        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.showSoftInput( editText, InputMethodManager.SHOW_IMPLICIT );
			
			// The row root is a LinearLayout whose first child shows the rowid, used below to find
			// the row's index.
			final LinearLayout lLayout = (LinearLayout)row;
	        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	            	
	            	if(hasFocus){
	            		currentFocusEdit = editText;
	            	}else {
	                	try {

			    		TextView t = (TextView)lLayout.getChildAt(0);		    		
			    		// Finds index i of the map with the same rowid; if none matches, i ends at
			    		// fillMaps.size(), the remove call throws and the catch prints the trace.
			    		Long rowid = Long.parseLong(t.getText().toString());
			    		int i=0;
	            		for(HashMap<String, String> s : fillMaps) {
			    			if(Long.parseLong(s.get("rowid"))==rowid) break;
			    			i++;
			    		}
			    		// With no parts left there is nothing to update.
			    		if(list.size()==0) return;
			    		list.remove(i);
			    		// Replacing at the same index keeps `list` and fillMaps aligned.
			    		list.add(i,((EditText)v).getText().toString());
		    		    HashMap<String,String> map = fillMaps.get(i);	    			    		    
		    		    map.put("itemlabel", ((EditText)v).getText().toString());	    			    		    
		    		    map.put("itemedit", ((EditText)v).getText().toString());
		    		    fillMaps.remove(i);
		    		    fillMaps.add(i,map);
	            	} catch(Exception e) {
	            		e.printStackTrace();
	            	}

	            	}
	            }
	        });
	        return row;
	    }
	}


	/**
	 * Splits the attribute on commas, skips empty pieces and trims the rest; "A, B,,C" gives
	 * ["A","B","C"]. A null or empty attribute leaves `list` empty.
	 */
	private void initValues(){
		lv = (ListView)findViewById(R.id.listview);
		list = new ArrayList<>();
		Log.d("PartsPickup", "init value"+ts);
		String s =  ts.getStartAttribute(3006);
		if(s!=null) {
			Log.d("PartsPickup", s);
		}
		if (s!=null && s.length()>0) {
			String[] i = s.split(",");

			for(int j=0;j<i.length;j++){
				if (i[j] != null && i[j].length()>0) {
					list.add(i[j].trim());
				}
			}
		}
	}

	/**
	 * v's parent row has the rowid text as its first child; after confirmation the entry at the
	 * matching index is removed from both lists and the list redrawn.
	 */
	public void DeleteRow(final View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.WelvavexDialog));
		builder.setMessage(R.string.doyouwant_delete_part).setTitle("Alert");
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				LinearLayout layout = (LinearLayout) v.getParent();
				
	    		TextView t = (TextView)layout.getChildAt(0);		    		
	    		Long rowid = Long.parseLong(t.getText().toString());
	    		int i=0;
	    		for(HashMap<String, String> s : fillMaps) {
	    			if(Long.parseLong(s.get("rowid"))==rowid) break;
	    			i++;
	    		}
				list.remove(i);
				fillMaps.remove(i);
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}

    public void addParts(){        
		alertDialog.show();
		
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    	// Tracking starts while this screen is in front; onPause only schedules the stop.
    	GPSTracker gpsTracker = GPSTracker.getInstance();
    	gpsTracker.startTracking();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    	GPSTracker gpsTracker = GPSTracker.getInstance();
    	gpsTracker.scheduleStopGPSTracking();
    }
}
