/*
 * Shows the terms of service: onCreate inflates the layout, makes the toolbar the action bar with
 * an up button, sets the title, runs the superclass drawer setup, then loads the terms page from
 * the app's API host into the WebView. onResume reports the screen as viewed under the name AGB.
 */
package de.lorrilix.androidapp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import de.lorrilix.androidapp.R;

public class AGBActivity extends MasterActivity {

    private AGBActivity activity = this;
    private WebView webView;
    private MuttiApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agbs);

        app = (MuttiApplication) getApplication();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getResources().getString(R.string.cat_agbs));
        super.setupDrawer();

        webView = (WebView)findViewById(R.id.agbs_webview);
        webView.loadUrl("https://www.app-host.example/APIv2/tos.php");
    }

    @Override
    protected void onResume() {
        super.onResume();
        thisActivity.trackScreen("AGB");
    }
}
