// Stand-in for the FCM client's service (firebase-messaging). FCM is a server that commands
// devices and is not reachable from here, so nothing delivers to this service by itself: a test
// calls onNewToken or onMessageReceived on the app's subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
