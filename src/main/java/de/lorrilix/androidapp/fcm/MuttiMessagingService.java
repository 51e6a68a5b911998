package de.lorrilix.androidapp.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MainActivity;
import de.lorrilix.androidapp.activities.TipActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the "receiver" of push notification from the push server.
 */
public class MuttiMessagingService extends FirebaseMessagingService {

    /**
     * Should be unique for the app
     */
    public static final int NOTIFICATION_ID = 1;

    String title;
    String message;
    String imageUrl;
    String device;
    int type;
    String typeId;

    // Each image load keeps its target here until it is done, because Picasso holds targets weakly.
    private final List<Target> loadtargets = new ArrayList<>();


    /**
     * Called when a new token for the default Firebase project is generated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Get updated InstanceID token.

        Log.d("MUTTI", "Refreshed token");
        FCMTools.sendRegistrationToServer(getApplicationContext(), token);
    }

    /**
     * Notification payloads and data payloads take different paths. Data payloads carry title,
     * message, type, typeId, imageUrl and device as string entries.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("MUTTI", "FCM message received: " + remoteMessage.getData());

        if (remoteMessage.getNotification() != null) {
            Log.d("MUTTI", "Message type: Notification");
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // Notification payloads always open the tip screen (type 1) with a fixed typeId and no
            // image.
            sendNotification(notification.getTitle(), notification.getBody(), 1, "1234", 0, null);
        } else {
            Log.d("MUTTI", "Message type: Data");
            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("message");
            // "type" must be present and numeric; a missing or non-numeric value makes parseInt
            // throw NumberFormatException.
            type = Integer.parseInt(remoteMessage.getData().get("type"));
            typeId = remoteMessage.getData().get("typeId");
            imageUrl = remoteMessage.getData().get("imageUrl");
            device = remoteMessage.getData().get("device");

            /**
             * Handle push notification message
             */
            if (imageUrl != null && URLUtil.isValidUrl(imageUrl)) {
                loadBitmap(imageUrl);
            } else {
                sendNotification(title, message, type, typeId, 0, null);
            }
        }
    }

    /**
     * loads a bitmap from a String
     * @param url String which contains an image url
     */
    public void loadBitmap(final String url) {


        // Both callbacks post a notification, so a failed image still gives a text notification.
        // Each load has its own target with the message it was started for, so a second message
        // neither cancels the first load nor changes its text or target.
        final String title = this.title, message = this.message, typeId = this.typeId;
        final int type = this.type;
        final Target loadtarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                loadtargets.remove(this);
                sendNotification(title, message, type, typeId, 0, bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                loadtargets.remove(this);
                sendNotification(title, message, type, typeId, 0, null);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // Picasso's into() has to be called on the main thread, and onMessageReceived does not run
        // there, so the load is posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadtargets.add(loadtarget);
                Picasso.with(getApplicationContext()).load(url).into(loadtarget);
            }
        });
    }

    /**
     * This method will build the push notification
     * @param title title of the notification
     * @param message String containing a message
     * @param type int that represents the type (for validating the target activity)
     * @param typeId id within type (TIP or URL)
     * @param number badge number of the app
     * @param bitmap leaded a bitmap for the notification
     */
    private void sendNotification(String title, String message, int type, String typeId, int number, Bitmap bitmap) {
        // number is always 0 from the callers in this class, so the badge count is never raised.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8.0+ needs a channel before it shows a notification. Creating an existing
        // channel again is allowed, so this runs on every call. The id must match the one given to
        // the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "lorrilix_01";
            CharSequence name = "Frag-Mutti";
            String description = "Interessantes von Frag-Mutti";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(mChannel);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent resultIntent;


        // Each type gets its own request code, e.g. type 1 gives 2201 and type 2 gives 2202. With
        // FLAG_UPDATE_CURRENT, a new push of the same type replaces the extras of the earlier
        // PendingIntent.
        int requestID = type + 2200;

        // Only types 1 and 2 add an intent; any other type leaves the stack builder empty and the
        // notification without a tap target.
        if (type == 1) {
            resultIntent = new Intent(this, TipActivity.class);
            resultIntent.setAction("de.lorrilix.androidapp.push.tip");
            resultIntent.putExtra("de.lorrilix.androidapp.push.tip.content", typeId);
            stackBuilder.addParentStack(TipActivity.class);
            stackBuilder.addNextIntent(resultIntent);
        }

        if (type == 2) {
            resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setAction("de.lorrilix.androidapp.push.url");
            resultIntent.putExtra("de.lorrilix.androidapp.push.url.content", typeId);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
        }

        PendingIntent resultPendingIntent = stackBuilder.getIntentCount() == 0 ? null : stackBuilder.getPendingIntent(requestID, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.BigPictureStyle style = null;
        if (bitmap != null) {
            style = new NotificationCompat.BigPictureStyle();
            style.setBigContentTitle(title);
            style.setSummaryText(message);
            style.bigPicture(bitmap);
            style.bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }

        // The BigTextStyle set here is the default; a downloaded image replaces it below, because
        // the builder keeps only the last style.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "lorrilix_01")
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setNumber(number)
                .setTicker(title)
                .setContentText(message);

        if (bitmap != null && style != null) {
            notificationBuilder.setStyle(style);
        }

        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("lorrilix_01");
        }

        Notification notification = notificationBuilder.build();

        // On Android 8.0+ sound, vibration and light come from the channel settings, so these
        // fields only take effect on older versions. The LED blinks 2 s on and 0.6 s off.
        if (number > 0) notification.number = number;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.ledARGB = Color.RED;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 600;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Every notification uses the same id, so a new push replaces the one still shown.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
