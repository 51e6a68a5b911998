/*
 * Shows the preference screen and reacts to two of its keys while it is visible: push
 * notifications and shake-for-tip. The change listener is registered in onResume and removed in
 * onPause, and the shaker is started or destroyed at the same points. Turning push on requests a
 * registration token through FCMTools. Turning it off posts the stored token to DeletePushId and
 * drops it locally.
 */
package de.lorrilix.androidapp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.fcm.FCMTools;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, AsyncResponse {

    private MuttiApplication app;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MuttiApplication) getApplication();
        // The preference screen writes to its own SharedPreferences, while the token and the push
        // flag live in this file, so changes are copied over here.
        prefs = getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if (app != null) app.initShakerIfEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (app != null) app.destroyShaker();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Push notifications were switched on or off
        if (key.equals("pref_gcm_push")) {
            // The default is true, so a missing value counts as push enabled.
            boolean gcmPushEnabled = sharedPreferences.getBoolean(key, true);
            // MainActivity and GCMBootstrap decide by this flag in the app's prefs file.
            prefs.edit().putBoolean("gcm_active_user", gcmPushEnabled).apply();
            if (gcmPushEnabled) {
                FCMTools.getRegistrationToken(this);
            } else {
                String registrationId = prefs.getString("fcm_token", "");
                // An empty or absent token means nothing was registered, and then no request is
                // sent.
                if (registrationId.length() > 0) {
                    Log.d("MUTTI", "Deleting all GCM data (API and local)...");

                    RequestBody formBody = new FormEncodingBuilder()
                            .add("PushId", registrationId)
                            .build();

                    new NewHTTP(this)
                            .setDelegate(this)
                            .withPostBody(formBody)
                            .getAsync("https://www.frag-mutti.de/APIv2/DeletePushId");

                    // The token is removed right after the request starts, without waiting for a
                    // reply; processFinish ignores the result.
                    prefs.edit().remove("fcm_token").apply();

                }
            }
        }

        if (key.equals("pref_shake_tip")) {
            boolean shakerEnabled = sharedPreferences.getBoolean(key, true);
            if (shakerEnabled) {
                // app is set in onCreate, and the listener is only registered from onResume, so
                // app is available here.
                app.initShaker();
            } else {
                app.destroyShaker();
            }
        }
    }

    @Override
    public void processFinish(String output, int callId, int page) {
    }

}
