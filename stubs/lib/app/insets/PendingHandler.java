// Stand-in for Firebase components' deferred handler, only the member this app calls.
package app.insets;

import app.inject.ValueProvider;

public interface PendingHandler {
    void handle(ValueProvider provider);
}
