// Stand-in for datatransport's schedule callback, only what this app uses: its type.
package app.insets;

public interface ScheduleCallback {
}
