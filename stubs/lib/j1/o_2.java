// Stand-in for Play services' argument checks (Preconditions), only the one this app calls.
package j1;

import android.text.TextUtils;

public final class o_2 {
    public static void c(String value, String message) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }
}
