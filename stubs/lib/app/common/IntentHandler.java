// Stand-in for a library intent handler, only the member this app calls.
package app.common;

import android.content.Intent;

public interface IntentHandler {
    void handle(Intent intent);
}
