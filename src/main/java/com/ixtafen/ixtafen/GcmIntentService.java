/*
 * Turns a pushed message into a notification that opens MainActivity. sendNotification is static
 * and also used directly with any context, so it does not depend on this service running. The wake
 * lock taken by the receiver is released once the intent has been handled.
 */
package com.ixtafen.ixtafen;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.ixtafen.ixtafen.util.AppState;

/**
 * Shows pushed messages, and messages the XMPP core receives while the app is in the background,
 * as a notification that opens the app.
 */
public class GcmIntentService extends IntentService {

    /**
     * A single fixed id, so each new notification replaces the one before it.
     */
    private static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Pushes without a "message" extra show nothing.
        if (extras != null && extras.getString("message") != null)
            sendNotification(extras.getString("message"), this);
        // Releases the receiver's wake lock even when nothing was shown; for an intent not started
        // wakefully the call just returns false.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    public static void sendNotification(String msg, Context cxt) {
        NotificationManager manager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 and no flags: every notification reuses the same pending intent to open
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, 0, new Intent(cxt, MainActivity.class), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(cxt)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(cxt.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Sound is added only when the user's notification_sound setting is on.
        if (AppState.getAppState().notification_sound)
            builder.setDefaults(Notification.DEFAULT_SOUND);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
