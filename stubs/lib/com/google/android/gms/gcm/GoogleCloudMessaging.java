package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/** Stand-in for Google Cloud Messaging, Google's push server, which can't be had here: each registration gets a new token. */
public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) throws IOException {
        return senderId + ":" + UUID.randomUUID();
    }
}
