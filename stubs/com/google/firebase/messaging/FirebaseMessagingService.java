// Stand-in for the Firebase SDK (Cloud Messaging), which no registry here serves. The messaging
// host hands each message to the service's onMessageReceived; this stand-in has no connection.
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
