// Stand-in for Firebase's messaging service (com.google.firebase.messaging.FirebaseMessagingService), only the
// members this app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import z2.v;

public abstract class FirebaseMessagingService extends Service {
    public abstract void onNewToken(String token);

    public abstract void onMessageReceived(v message);

    /** Not bound to: messages come through onMessageReceived. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
