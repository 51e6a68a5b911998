/*
 * Turns an incoming push intent into a system notification. GCMBroadcastReceiver hands intents to
 * enqueueWork. onHandleWork drops the push when its pushId differs from the stored registration id
 * or when pushes are off in the default preferences, then copies title, message, type and typeId
 * from the extras into fields. For a plain message it calls sendNotification, which creates the
 * channel on Oreo and later, builds a back stack that opens a tip or a URL, and posts under one
 * fixed id.
 */
package de.lorrilix.androidapp.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MainActivity;
import de.lorrilix.androidapp.activities.TipActivity;

import java.util.ArrayList;

public class GCMIntentService extends JobIntentService {

    /**
     * Every push is posted under this id, so a new one replaces any notification from this service
     * still shown.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Identifies this work to JobIntentService; every enqueueWork call for this class must use the
     * same id.
     */
    public static final int JOB_ID = 1000;

    private NotificationManager notificationManager;
    private OkHttpClient okHttpClient;
    private Picasso picasso;

    /**
     * Per-push values written by onHandleWork and read by sendNotification and the target. A value
     * missing from the extras keeps what an earlier push handled by this instance set.
     */
    String title = "";
    String message = "";
    int type = 0;
    String typeId = "";
    int badge = 1;
    String imageUrl = null;

    //Prevents from GC killing by holding strong reference (even when it's just a single item)
    ArrayList<Target> weakReferenceGCKiller = new ArrayList<>(1);
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d("MUTTI", "Push: Image loaded, showing notification.");
            sendNotification(title, message, type, typeId, badge, bitmap);
            //De-register on first use. Prevents memory leaks
            weakReferenceGCKiller.clear();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.d("MUTTI", "Push: Image loading FAILED. Showing notification without image.");
            sendNotification(title, message, type, typeId, badge, null);
            //De-register on first use. Prevents memory leaks
            weakReferenceGCKiller.clear();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Called by GCMBroadcastReceiver; JOB_ID ties the work to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GCMIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();

        // Picasso holds targets only weakly, so this list keeps the target alive until one of its
        // callbacks clears it.
        weakReferenceGCKiller.add(target);

        /*
         * We received an incoming PUSH message. Show it.
         * Flags:
         * SEND_ERROR, DELETED_MESSAGES or MESSAGE PUSH
         */

        Log.d("MUTTI", "PushId of this push: " + extras.getString("pushId"));
        String incomingPushId = extras.getString("pushId");
        // getRegistrationId returns an empty string when the stored id is missing, the app version
        // changed or the registration expired. Any push that carries a pushId is then dropped
        // below.
        String currentPushId = GCMTools.getRegistrationId(this, this.getSharedPreferences("fragmutti.prefs", MODE_PRIVATE));
        Log.d("MUTTI", "Saved pushId: " + currentPushId);

        // A push without a pushId passes this check.
        if (incomingPushId != null && !incomingPushId.equals(currentPushId)) {
            Log.e("MUTTI", "Push received but incoming pushId does not match saved pushId. Not showing notification.");
            return;
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Pushes count as enabled when the user never set the preference.
        boolean pushPreference = defaultSharedPreferences.getBoolean("pref_gcm_push", true);
        if (!pushPreference) {
            Log.e("MUTTI", "Received Push but receiving pushes is not enabled. Not showing notification.");
            return;
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An empty bundle ends here without a notification.
        if (!extras.isEmpty()) {
            if (extras.getString("title") != null) {
                title = extras.getString("title");
                Log.d("MUTTI", "Push title: " + title);
            }

            if (extras.getString("message") != null) {
                //The text encoded in JSON escapes newlines (\\n), we should only have single backslashes
                message = extras.getString("message").replace("\\r\\n", " ");
                message = message.replace("\\n", "");
                Log.d("MUTTI", "Push Message: " + message);
            }

            // Integer.parseInt throws NumberFormatException for a type that is not a number.
            if (extras.getString("type") != null) //1 = Tip, 2 = Website
                type = Integer.parseInt(extras.getString("type"));
            if (extras.getString("typeId") != null)
                typeId = extras.getString("typeId");
            // A badge of 0 still reaches setNumber, but sendNotification then skips the direct
            // notification.number assignment.
            badge = 0;
            if (extras.getString("imageUrl") != null)
                imageUrl = extras.getString("imageUrl");

            //Images in push are disabled
            imageUrl = null;

            // Send errors and deleted-message notices are only logged.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e("MUTTI", "GCM Error:" + messageType);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.e("MUTTI", "GCM Error:" + messageType);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                //Image url is not null and valid?
                if (imageUrl != null && URLUtil.isValidUrl(imageUrl)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Picasso
                                    .with(getApplicationContext())
                                    .load(imageUrl)
                                    .into(target); //Callbacks may occur any time after
                            Log.d("MUTTI", "Push: Loading image...");
                        }
                    });
                } else {
                    //No Image. Send simple notification without Picasso override.
                    Log.d("MUTTI", "Push: Push has no image. Showing notification.");
                    sendNotification(title, message, type, typeId, badge, null);
                }
            }
        }
    }

    /**
     * Builds and posts the notification. A non-null image selects the big-picture layout;
     * otherwise the message is shown as expandable big text.
     */
    private void sendNotification(String title, String message, int type, String typeId, int badgeNumber, Bitmap image) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Notification channel, required from Oreo on
        String channelId = "lorrilix_01";

        // Notification channels exist from API 26 on; creating a channel again with an existing id
        // only updates its name and description.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel
                    (channelId, "Tips App", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Interessantes von Tips App");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);


            notificationManager.createNotificationChannel(channel);
        }


        //Create synthetic back stack when opening the notification with given intent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Type 1 gives request code 2201 and type 2 gives 2202, so tip and URL pending intents
        // stay distinct. FLAG_UPDATE_CURRENT then puts the extras of the newest push of that type
        // into the existing intent.
        int requestCode = (type + 2200);

        // typeId carries the tip content for type 1 and the URL for type 2; the parent stack gives
        // the back button a path into the app. Any other type has no tap target.
        if (type == 1) {
            Intent singleTipIntent = new Intent(this, TipActivity.class);
            singleTipIntent.setAction("de.lorrilix.androidapp.push.tip");
            singleTipIntent.putExtra("de.lorrilix.androidapp.push.tip.content", typeId);

            stackBuilder.addParentStack(TipActivity.class);
            stackBuilder.addNextIntent(singleTipIntent);
        }
        if (type == 2) {
            Intent openUrlIntent = new Intent(this, MainActivity.class);
            openUrlIntent.setAction("de.lorrilix.androidapp.push.url");
            openUrlIntent.putExtra("de.lorrilix.androidapp.push.url.content", typeId);

            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(openUrlIntent);
        }
        // When the type is neither 1 nor 2, the notification gets no content intent, so tapping it
        // opens no activity.
        PendingIntent contentIntent = stackBuilder.getIntentCount() == 0 ? null : stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        //Build notification

        NotificationCompat.BigPictureStyle bigPictureStyle = null;

        if (image != null) {
            bigPictureStyle = new NotificationCompat.BigPictureStyle();

            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(message);
            bigPictureStyle.bigPicture(image);
            bigPictureStyle.bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setNumber(badgeNumber)
                .setTicker(title)
                .setContentText(message);

        // Replaces the BigTextStyle set above when an image is present.
        if (image != null && bigPictureStyle != null)
            builder.setStyle(bigPictureStyle);

        builder.setContentIntent(contentIntent);
        //AutoCancel this notification when user opens the related activity
        builder.setAutoCancel(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        //Notify manager, req ID=1
        Notification notification = builder.build();

        if (badgeNumber > 0)
            notification.number = badgeNumber;

        //Add sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Vibration uses the default pattern. The lines below make the LED blink red, 2000 ms on
        // and 600 ms off, which FLAG_SHOW_LIGHTS enables.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        //Add light
        notification.ledARGB = Color.RED;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 600;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

}
