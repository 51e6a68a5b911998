// Stand-in for Google Cloud Messaging (play-services-gcm), which is not served here; its push
// service has been shut down. register() makes a fresh registration id on the device, and
// getMessageType() reads the message type that a GCM push intent carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String MESSAGE_TYPE_EXTRA = "message_type";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return "gcm-" + UUID.randomUUID();
    }

    /** A push without a message type is a plain message. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(MESSAGE_TYPE_EXTRA);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
