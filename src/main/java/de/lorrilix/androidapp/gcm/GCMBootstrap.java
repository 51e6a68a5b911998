package de.lorrilix.androidapp.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Runs after a package update and renews push registration when the intent data names one of the
 * two app packages, e.g. "package:de.lorrilix.androidapp.full".
 */
public class GCMBootstrap extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("MUTTI", "We have an upgrade!");

        if (intent != null) {
            String data = intent.getDataString();
            //package:de.lorrilix.androidapp.light
            //package:de.lorrilix.androidapp.full
            Log.i("MUTTI", "Upgrade intent data: " + data + " - Action: " + intent.getAction());

            //Only register again if the data matches one of our package names.
            if (data != null && (data.contains("de.lorrilix.androidapp.full") || data.contains("de.lorrilix.androidapp.light"))) {
                Log.i("MUTTI", "Package names matched. Starting GCM bootstrap...");

                SharedPreferences prefs = context.getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);
                // Defaults to true, so a missing preference counts as opted in.
                if (prefs.getBoolean("gcm_active_user", true))
                    GCMTools.handleGCMRegister(context, prefs);
                else
                    Log.d("MUTTI", "No Pushes in prefs, not requesting/sending push id");
            }
        }
    }
}
