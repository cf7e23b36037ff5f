// Stand-in for datatransport's persist-and-schedule step, only what this app calls: it keeps the event in the
// scheduler's store (nothing is sent from the phone).
package app.store;

import app.scheduler.EventScheduler;
import app.transport.EventRecord;
import app.transport.EventRoute;

import java.util.ArrayList;

public final class ScheduleTask implements Runnable {
    public final EventScheduler scheduler;
    public final EventRoute route;
    public final EventRecord record;

    public ScheduleTask(EventScheduler scheduler, EventRoute route, EventRecord record) {
        this.scheduler = scheduler;
        this.route = route;
        this.record = record;
    }

    @Override
    public void run() {
        ((EventStore) scheduler.guard).events.computeIfAbsent(route, r -> new ArrayList<>()).add(record);
    }
}
