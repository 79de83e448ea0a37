// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: there is no
// push service here, so the registration id is made locally.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        // This ignores senderIds and never throws, unlike real GCM registration.
        return context.getPackageName() + ":" + UUID.randomUUID();
    }

    public void unregister() throws IOException {
    }
}
