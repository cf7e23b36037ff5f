// Stand-in for Firebase Messaging's token job, only the kind this app makes (1): it deletes the app's token,
// so the next one asked for is new, then completes the source.
package z2;

import com.google.firebase.messaging.FirebaseMessaging;

public final class o_2 implements Runnable {
    public final FirebaseMessaging a;
    public final z1.i_2 b;

    public o_2(FirebaseMessaging messaging, z1.i_2 source, int kind) {
        this.a = messaging;
        this.b = source;
    }

    @Override
    public void run() {
        FirebaseMessaging.k.a.edit().remove(a.a.c.b).apply();
        b.a.complete(null);
    }
}
