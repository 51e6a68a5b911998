/*
 * Shows the privacy policy page under a toolbar with an up button and the shared navigation
 * drawer, and reports a screen view each time the screen resumes.
 */
package de.lorrilix.androidapp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import de.lorrilix.androidapp.R;

/**
 * Shows the privacy policy website in a WebView.
 */
public class PrivacyActivity extends MasterActivity {
    private MuttiApplication app;
    private PrivacyActivity activity = this;
    private WebView webView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy);

        app = (MuttiApplication) getApplication();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only after setSupportActionBar has run, so these
        // calls must stay below it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle(getResources().getString(R.string.cat_privacy));

        // build navdrawer
        super.setupDrawer();

        webView = (WebView) findViewById(R.id.privacy_webview);
        webView.loadUrl("https://www.tipps-portal.example/APIv2/privacy.php");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Placed in onResume, so returning to this screen counts as a new view, not only its first
        // creation.
        thisActivity.trackScreen("Privacy");
    }
}
