package com.beltelio.hbs.BackServices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.beltelio.hbs.R;
import com.beltelio.hbs.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns each push (data keys Id, Type, msg, title) into the in-app "messageBrodCast" broadcast,
 * which the open screens receive, and a notification that opens SplashActivity with Type and Id.
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "hbs_push";
    private static int notificationId;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String Id = data.get("Id"), Type = data.get("Type"), msg = data.get("msg"), title = data.get("title");

        // The receivers are not exported, so the broadcast must name this package.
        Intent broadcast = new Intent("messageBrodCast");
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("Id", Id);
        broadcast.putExtra("Type", Type);
        broadcast.putExtra("msg", msg);
        broadcast.putExtra("title", title);
        sendBroadcast(broadcast);

        sendNotification(Id, Type, msg, title);
    }

    private void sendNotification(String Id, String Type, String msg, String title) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ride alerts", NotificationManager.IMPORTANCE_HIGH));
        }

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Type", Type);
        intent.putExtra("Id", Id);

        // Each push keeps its own request code, so earlier notifications keep their own extras.
        int id = ++notificationId;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Tagged, so an ad's notification, posted untagged under the ad's id, never replaces a push's.
        manager.notify(CHANNEL_ID, id, builder.build());
    }
}
