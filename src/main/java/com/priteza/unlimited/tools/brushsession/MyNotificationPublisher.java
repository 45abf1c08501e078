/*
 * Posts the Notification carried in the received intent under an int id also taken from the
 * intent. On Android O and later it first registers a high-importance channel.
 */
package com.priteza.unlimited.tools.brushsession;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MyNotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Registering the same channel id on later broadcasts does not add a second channel.
            NotificationChannel notificationChannel = new NotificationChannel("everywaver",
                    "Brush Sessions", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // An intent without the id extra posts under id 0, so such notifications replace one
        // another.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);
    }
}
