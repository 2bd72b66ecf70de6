/*
 * Shows a legal HTML page bundled in the app's assets inside a WebView, under a toolbar whose home
 * button closes the screen; onCreate sets up the toolbar and then loads the page, and the options
 * menu adds no items.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;

import java.io.File;

/** Activity class for showing the legal page.
 */
public class LegalActivity extends AppCompatActivity {

	private WebView webView;
	View progressBar;
	Toolbar toolBar;
	private final String stLocale = "en";
	private final String homePageUrl = "file:///android_asset/"+stLocale+File.separator+"Legal.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setHomeAsUpIndicator(R.drawable.back);
		// Enabling home-as-up is what makes the back arrow deliver android.R.id.home to
		// onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.action_legal);
		progressBar = findViewById(R.id.progress);
		webView = (WebView)findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true); // enable javascript
		webView.loadUrl(homePageUrl);
	}

	// handle action bar button clicks here
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes this activity and returns true; any other item is passed to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  return true;
	}
}
