// Stand-in for datatransport's clock, only the member this app calls: the time in milliseconds.
package app.timing;

public interface TimeSource {
    long now();
}
