// Stand-in for the push service's receiver base class (com.google.firebase.messaging.FirebaseMessagingService):
// a Service whose onMessageReceived is called for each pushed message (a run calls it, as the push
// service would).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
