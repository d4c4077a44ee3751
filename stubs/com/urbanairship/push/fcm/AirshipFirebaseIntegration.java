/*
 * Stand-in for Airship's Firebase integration: the token is kept as this device's push address, and once
 * Airship is started each message is shown as a notification (title and alert from its data, with the app's
 * notification icon).
 */
package com.urbanairship.push.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;

import java.util.Map;

public final class AirshipFirebaseIntegration {
    private static final String CHANNEL = "airship";
    private static int nextId = 1;

    private AirshipFirebaseIntegration() {
    }

    public static void processNewToken(Context context, String token) {
        context.getSharedPreferences("airship", Context.MODE_PRIVATE).edit().putString("push_address", token).apply();
    }

    /**
     * Posts the notification itself from the title and alert keys, with an id that increases on
     * each call; the real integration hands the message data to Airship's push processing, which
     * builds any notification.
     */
    public static synchronized void processMessageSync(Context context, RemoteMessage message) {
        Application app = UAirship.getApplication();
        if (app == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(app, CHANNEL);
        } else {
            builder = new Notification.Builder(app);
        }
        Map<String, String> data = message.getData();
        manager.notify(nextId++, builder
                .setSmallIcon(UAirship.getNotificationIcon())
                .setContentTitle(data.get("title"))
                .setContentText(data.get("alert"))
                .setAutoCancel(true)
                .build());
    }
}
