// Stand-in for Firebase Messaging's intent handling (the handleIntent of its enhanced intent service), only the
// member this app calls.
package app.common;

import android.content.Intent;

public interface IntentHandler {
    void handle(Intent intent);
}
