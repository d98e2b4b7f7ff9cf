package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served): the members that
 * com.elbelor.sdk.push.PushManager calls. register hands out a registration token for the sender,
 * the same one until unregister drops it.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private String senderId;
    private String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        if (token == null || !senderIds[0].equals(senderId)) {
            senderId = senderIds[0];
            token = senderId + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    public synchronized void unregister() throws IOException {
        senderId = null;
        token = null;
    }
}
