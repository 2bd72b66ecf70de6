/*
 * Shows the help page as a full-screen web view under a toolbar whose up arrow closes the screen.
 * The page is a fixed local asset path, so the shown help does not follow the device language.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;

import java.io.File;

/**
 * Help screen, opened from the settings menu. Shows the English help page from the app assets.
 */
public class HelpActivity extends AppCompatActivity {

	private WebView webView;
	Toolbar toolBar;
	private final String stLocale = "en";
	private final String homePageUrl = "file:///android_asset/" + stLocale + File.separator + "Help.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
		setSupportActionBar(toolBar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.action_help);
		webView = (WebView) findViewById(R.id.webView1);
		// Turned on before loadUrl so that scripts in the help page can run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(homePageUrl);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the toolbar carries no menu items, only the
		// up arrow.
		return true;
	}
}
