// Stand-in for Firebase's messaging entry point (com.google.firebase.messaging.FirebaseMessaging), only the
// members this app calls. The token is made and kept on the phone; nothing leaves it.
package com.google.firebase.messaging;

import android.util.Base64;

import e2.b_2;
import e2.g_2;

import java.security.SecureRandom;

import q2.h_2;

import z1.o_2;

public final class FirebaseMessaging {
    /** The token store, made with the first instance. */
    public static h_2 k;

    public final g_2 a;

    FirebaseMessaging(g_2 app) {
        this.a = app;
    }

    public static synchronized FirebaseMessaging getInstance(g_2 app) {
        app.a();
        if (k == null) {
            k = new h_2(app.a);
        }
        return new FirebaseMessaging(app);
    }

    /** The app's token, made on first asking: 32 random bytes in base64url. */
    public o_2 e() {
        synchronized (k) {
            String token = f();
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                k.a.edit().putString(a.c.b, token).apply();
            }
            return b_2.u(token);
        }
    }

    /** The stored token, or null when there is none. */
    public String f() {
        return k.a.getString(a.c.b, null);
    }
}
