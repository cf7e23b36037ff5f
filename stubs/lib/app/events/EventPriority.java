// Stand-in for datatransport's event priority, only what this app uses: the priorities as keys.
package app.events;

public enum EventPriority {
}
