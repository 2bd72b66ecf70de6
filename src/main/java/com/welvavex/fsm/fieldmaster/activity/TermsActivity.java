/*
 * Shows the terms of use from an HTML page bundled in the app's assets, in a WebView under a
 * toolbar whose up arrow closes the screen.
 */
package com.welvavex.fsm.fieldmaster.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvavex.fsm.fieldmaster.R;

import java.io.File;

/**
 * Web View to display Terms of Service
 */
public class TermsActivity extends AppCompatActivity {
    Toolbar toolBar;
    private WebView webView;
    private final String stLocale = "en";
    private final String homePageUrl = "file:///android_asset/" + stLocale + File.separator + "eula.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.terms_of_use);
        webView = (WebView) findViewById(R.id.termsWebView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so scripts in the bundled page can run.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(homePageUrl);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar gets an empty options menu.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The toolbar's up arrow finishes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
