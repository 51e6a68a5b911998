/*
 * Registers with GCM on a background thread. It creates the GoogleCloudMessaging instance when
 * none was passed and stores the id through GCMTools.setRegistrationId, which also posts it to the
 * server. onPostExecute only logs the result.
 */
package de.lorrilix.androidapp.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMRegisterTask extends AsyncTask<Void, Integer, String> {

    private GoogleCloudMessaging gcm;
    private SharedPreferences prefs;
    private String regId;
    private Context context;

    public GCMRegisterTask(Context context, GoogleCloudMessaging gcm, SharedPreferences prefs) {
        this.context = context;
        this.gcm = gcm;
        this.prefs = prefs;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            regId = gcm.register("YOUR_GCM_SENDER_ID");
            GCMTools.setRegistrationId(context, regId, prefs);

        } catch (IOException e) {

        }
        // On IOException regId keeps its earlier value, null for a new task, and nothing is
        // stored.
        return regId;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("MUTTI", "GCM registration received from Google: " + result);
    }
}
