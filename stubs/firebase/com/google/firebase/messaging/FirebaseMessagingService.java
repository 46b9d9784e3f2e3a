/*
 * Stand-in for Firebase Cloud Messaging's service (the real SDK needs Google's servers and project
 * keys, and its served builds clash with the support library). A plain Android service: messages
 * reach onMessageReceived only when a caller hands them in, and it does nothing until the app
 * overrides it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, unlike Firebase's service, which binds internally.
        return null;
    }
}
