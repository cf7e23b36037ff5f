// Stand-in for datatransport's schedule callback, only the member this app calls: told null once the event is
// scheduled, else why it was not.
package app.insets;

public interface ScheduleCallback {
    void onSchedule(Exception failure);
}
