// Stand-in for Firebase Messaging's token store, only what this app reaches: tokens kept in the app's own
// preferences, one per Firebase app id.
package q2;

import android.content.Context;
import android.content.SharedPreferences;

public final class h_2 {
    public final SharedPreferences a;

    public h_2(Context context) {
        this.a = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
