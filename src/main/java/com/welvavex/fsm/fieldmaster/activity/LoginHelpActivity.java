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

/*
 * Login help activity. Shows the English help page from the app assets.
 */
public class LoginHelpActivity extends AppCompatActivity {
    //Web view to show help page
    private WebView webView;
    //Locale folder of help page
    private final String stLocale = "en";
    Toolbar toolBar;

    // Path of file which needs to be loaded.
    private final String homePageUrl =
            "file:///android_asset/" + stLocale + File.separator + "LoginHelp.html";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_help);
        //Show back button on the tool bar and finish the helpactivity if back button is pressed
        System.out.println("activity help loaded");
        toolBar = (Toolbar) findViewById(R.id.trimbletoolbar);
        setSupportActionBar(toolBar);
        ActionBar bar = getSupportActionBar();
        // Back arrow; pressing it reaches android.R.id.home in onOptionsItemSelected, which
        // finishes the activity.
        bar.setHomeAsUpIndicator(R.drawable.back);

        bar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.action_help);
        //load login help
        webView = (WebView) findViewById(R.id.loginHelpWebView);
        // JavaScript is enabled for the bundled help page.
        webView.getSettings().setJavaScriptEnabled(true);
        // Loads en/LoginHelp.html from the app assets; the locale folder is fixed to "en".
        webView.loadUrl(homePageUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the toolbar shows no menu entries.
        return true;
    }
}
