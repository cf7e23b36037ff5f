// Stand-in for androidx emoji2's metadata loader interface, only the member this app calls: load, and tell
// the callback when it fails.
package androidx.emoji2.text;

import app.call.support.ApiClient;

public interface j_2 {
    void a(ApiClient callback);
}
