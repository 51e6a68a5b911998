// Stand-in for the Firebase Instance ID client (firebase-iid). FCM is a server that commands
// devices, and the real client can't get a token without it. This one makes a token once per app
// process and keeps it.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final InstanceIdResult instanceIdResult;

    private FirebaseInstanceId() {
        this.instanceIdResult = new InstanceIdResult(UUID.randomUUID() + ":" + UUID.randomUUID());
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(instanceIdResult);
    }
}
