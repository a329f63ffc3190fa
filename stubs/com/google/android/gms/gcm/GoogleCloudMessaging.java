// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: not the real library. There is no
// push service: register answers a token made from the app package and the sender id, and
// deliver plays the part of the push service by sending the broadcast that the manifest's
// GcmBroadcastReceiver listens for (com.google.android.c2dm.intent.RECEIVE for this package),
// which hands the intent to activities/GcmIntentService.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** Extra naming a message type other than an ordinary message. */
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Answers the registration token "gcm-stand-in:&lt;package&gt;:&lt;senderId&gt;" (sender ids joined
     * by ","); throws IOException("INVALID_SENDER") when no sender id is given.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return "gcm-stand-in:" + context.getPackageName() + ":" + String.join(",", senderIds);
    }

    /**
     * The type of a received intent: the "message_type" extra when present, otherwise
     * MESSAGE_TYPE_MESSAGE; null for an intent that is not a received message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Not in the real library: delivers a push message with the given data extras to the app in
     * this context, as the push service would.
     */
    public static void deliver(Context context, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }
}
