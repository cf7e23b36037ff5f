// Stand-in for Firebase's received message (RemoteMessage), only what this app reads: the raw extras (a) and
// the data map built from them (b).
package z2;

import android.os.Bundle;

import m.k_2;

public final class v {
    public final Bundle a;
    public k_2 b;

    public v(Bundle extras) {
        this.a = extras;
    }
}
