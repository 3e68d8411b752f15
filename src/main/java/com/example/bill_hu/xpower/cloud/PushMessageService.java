package com.example.bill_hu.xpower.cloud;

import android.app.PendingIntent;
import android.content.Intent;

import com.example.bill_hu.xpower.activity.MainActivity;
import com.example.bill_hu.xpower.utility.MessageStore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.powertech.xpower.R;

import java.util.Map;

/**
 * Receives pushed events. Data keys: "message", "time" (unix seconds), "value" (event code) and
 * "uuid" (device dsn). Each event is stored for the Events screen and shown as a notification that
 * opens MainActivity on Events.
 */
public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        MessageStore messageStore = new MessageStore(this, "FCM", "Message");
        messageStore.open();
        messageStore.insert(data.get("message"), Long.parseLong(data.get("time")), data.get("value"), data.get("uuid"));
        messageStore.close();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notify", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper notificationHelper = NotificationHelper.getInstance(this);
        notificationHelper.createChannel();
        notificationHelper.showNotification(this, getString(R.string.app_name), data.get("message"),
                R.drawable.events_notices, pendingIntent);
    }
}
