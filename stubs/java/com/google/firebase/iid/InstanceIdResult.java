// Stand-in for the Firebase Instance ID client (firebase-iid): the result of
// FirebaseInstanceId.getInstanceId(). FCM needs a server, so the token is one the stand-in made.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
