// Stand-in for Firebase components' deferred handler, only what this app uses: its type.
package app.insets;

public interface PendingHandler {
}
