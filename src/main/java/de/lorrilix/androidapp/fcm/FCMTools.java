package de.lorrilix.androidapp.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.net.NewHTTP;

/**
 * This file presents the functions needed to use Google Firebase Cloud Messaging within the app
 */

public class FCMTools {

    /**
     * Fetches the current FCM token and stores it locally only; it is not sent to the push server
     * here. On failure only a warning is logged and the stored token stays as it was.
     */
    public static void getRegistrationToken(final Activity activity) {

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("MUTTI", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();

                // The file name and key must match sendRegistrationToServer, which writes the same
                // entry. apply() writes in the background.
                SharedPreferences prefs = activity.getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);
                prefs.edit().putString("fcm_token", token).apply();

                Log.d("MUTTI", "FCM token stored");
            }
        });
    }

    /**
     * This method will sent the FCM token to the push server.
     * The push server will send push notifications to this token.
     * @param context Activity Context
     * @param token String with FCM Token
     */
    public static void sendRegistrationToServer(Context context, String token) {
        // Stores the token locally first, then posts it with this build's device id to the push
        // server.
        Log.d("MUTTI", "Sending token to FM Push Server");
        SharedPreferences prefs = context.getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();

        //send FCM Token to the push server by using the new http toolset
        RequestBody postBody = new FormEncodingBuilder()
                .add("PushId", token)
                .add("device", context.getResources().getInteger(R.integer.gcm_device_id) + "").build();

        new NewHTTP(context).setCallId(1).withPostBody(postBody).getAsync("https://push.example/APIv2/PostPushId");
    }

}
