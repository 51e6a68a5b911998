package de.lorrilix.androidapp.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MasterActivity;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

/**
 * GCMTools contain helper methods to handle everything related to GCM (Google Cloud Messages) - that is, Push Notifications.
 */
public class GCMTools {

    /**
     * Starts the GCM Register process it there's an internet connection.
     * It might be cancelled early when a registration is currently present
     * and during the lifetime of the application doesnt change.
     * @param context
     * @param prefs
     */
    public static void handleGCMRegister(Context context, SharedPreferences prefs) {

        // No activity is passed, so the Play services check has no activity to show UI on.
        handleGCMRegister(context, null, prefs);
    }

    /**
     * Starts the GCM register process if our current GCM registration is not valid anymore or does not exist at all.
     * @param context
     * @param activity
     * @param prefs
     */
    public static void handleGCMRegister(Context context, MasterActivity activity, SharedPreferences prefs) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        // Registration needs both a network connection and Play services.
        if (MuttiTools.isNetworkAvailable(context) &&
                MuttiTools.isPlayAvailable(context, activity, true)) {

            Log.d("MUTTI", "Start GCM register process...");
            String regId = getRegistrationId(context, prefs);

            //App update or no regId.
            if (regId.length() == 0) {
                Log.d("MUTTI", "GCM registration id empty (or expired, or new version). Requesting new one...");
                new GCMRegisterTask(context, gcm, prefs).execute();
            } else //regId is still valid.
                Log.d("MUTTI", "GCM registration id found in local cache: " + regId);
        }
    }

    /**
     * Retrieves a cached registration id from Shared Preferences or an empty string if it is not set or expired.
     *
     * @param context The application context to use.
     * @param prefs The SharedPreferences to retrieve the cached ID from
     * @return The registration ID or an empty String
     */
    public static String getRegistrationId(Context context, SharedPreferences prefs) {
        String registrationId = prefs.getString("registration_id", "");

        if (registrationId.length() == 0) {
            Log.v("MUTTI", "Registration not found.");
            return "";
        }

        // Check if app was updated. If so it must clear registration id, since it might have
        // changed.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = MuttiTools.getAppVersion(context);

        if (registeredVersion != currentVersion || isRegistrationExpired(prefs)) {
            Log.v("MUTTI", "App version changed or registration expired.");
            return "";
        }

        return registrationId;
    }


    /**
     * Stores the registration id, app versionCode, and expiration time of the registration
     * in SharedPreferences. Should be used when a new registration ID is requested from GCM, see {@link #handleGCMRegister(Context, SharedPreferences)}.
     *
     * @param context The application context to use.
     * @param regId registration ID
     * @param prefs the SharedPreferences to backup to
     */
    public static void setRegistrationId(Context context, String regId, SharedPreferences prefs) {

        int appVersion = MuttiTools.getAppVersion(context);
        Log.v("MUTTI", "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);

        //We give ourselves a 7 day timeout till this registration becomes invalid again.
        long expirationTime = System.currentTimeMillis() + Constants.REGISTRATION_EXPIRY_TIME_MS;

        Log.v("MUTTI", "Setting registration expiry time to " + expirationTime);
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        // apply writes to disk later, but the values can be read from prefs at once.
        editor.apply();

        Log.d("MUTTI", "Sending regId to Tips App server...");
        // The device type sent to the server comes from the gcm_device_id resource.
        int deviceId = context.getResources().getInteger(R.integer.gcm_device_id);

        RequestBody formBody = new FormEncodingBuilder()
                .add("PushId", regId)
                .add("device", "" + deviceId)
                .build();

        // No delegate is set, so the server's answer is not processed.
        new NewHTTP(context).setCallId(1).withPostBody(formBody).getAsync("https://www.tips-app.example/APIv2/PostPushId");

    }

    public static boolean isRegistrationExpired(SharedPreferences prefs) {
        // checks if the information is not stale
        long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Deletes all push relevant values from our SharedPreferences to force a full re-registration with Google and
     * a GCM ID (Push Id) from them.
     * @param prefs The SharedPreferences to clear
     */
    public static void clearRegistrationData(SharedPreferences prefs)
    {
        // Removing all three keys makes getRegistrationId return "", forcing a new registration.
        prefs.edit().remove("registration_id").remove("appVersion").remove("onServerExpirationTimeMs").apply();
    }
}
