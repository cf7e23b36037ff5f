// Stand-in for datatransport's synchronization guard, only what this app uses: its type.
package app.sync;

public interface Guard {
}
