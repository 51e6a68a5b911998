/*
 * Shows the legal notice page, loaded from the server into a WebView, with the app's version name
 * and version code under it. A screen view is recorded on each resume.
 */
package de.lorrilix.androidapp.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.lorrilix.androidapp.R;

public class ImpressumActivity extends MasterActivity {

    private ImpressumActivity activity = this;
    final Handler handler = new Handler();
    private long lastRotateDuration = 1500;

    private MuttiApplication app;

    private WebView webView;

    private boolean woahShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.impressum);

        app = (MuttiApplication) getApplication();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getResources().getString(R.string.cat_impressum));

        webView = (WebView) findViewById(R.id.impressum_webview);
        webView.loadUrl("https://www.tips-app.example/APIv2/impressum.php");

        super.setupDrawer();

        String versionName = "";
        int versionCode = 0;

        // If the package lookup fails, the stack trace is printed and the version text is built
        // from the initial empty name and code 0.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView versionView = (TextView) findViewById(R.id.impressum_version);
        versionView.setText("App Version: " + versionName + " (" + versionCode + ")");
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("Impressum");
    }

    private void rotate(ImageView img, long duration) {

        // One full turn from 0 to 360 degrees around the image's own centre (pivot 0.5, 0.5
        // relative to itself), played once over the given duration in milliseconds.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);

        anim.setRepeatCount(0);

        // Start the animation
        img.startAnimation(anim);

    }
}
