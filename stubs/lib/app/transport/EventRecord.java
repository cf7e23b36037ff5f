// Stand-in for datatransport's event, only what this app uses: its type.
package app.transport;

public final class EventRecord {
}
