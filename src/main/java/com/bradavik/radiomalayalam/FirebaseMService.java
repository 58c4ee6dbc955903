/*
 * Handles Firebase Cloud Messaging events. A refreshed registration token is saved in LocalStore.
 * An incoming message that carries a notification payload is shown as a system notification, and
 * tapping it opens MainActivity. The notification is posted to a channel named "Default", which is
 * created on Android 8 and later before posting.
 */
package com.bradavik.radiomalayalam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is committed synchronously, so later reads from LocalStore see it at once.
        LocalStore localStore = new LocalStore(getApplicationContext());
        localStore.storeFCMToken(token);
        Log.e("NEW_TOKEN",token);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one on
        // top. The pending intent can be used only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // Reads title and body from the notification payload, so only messages that carry one are
        // shown here; a data-only message is left alone.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Default")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this step
            // can run on every message.
            NotificationChannel notificationChannel = new NotificationChannel("Default",
                    "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id 0 means each new notification replaces the one shown before it.
        notificationManager.notify(0, builder.build());
    }
}
