// Stand-in for datatransport's event store, only what this app reaches: events kept on the phone by route.
package app.store;

import app.sync.Guard;
import app.transport.EventRecord;
import app.transport.EventRoute;

import java.util.ArrayList;
import java.util.HashMap;

public final class EventStore implements Guard {
    public final HashMap<EventRoute, ArrayList<EventRecord>> events = new HashMap<>();

    /** Runs the task under the store's lock. */
    public synchronized void runGuarded(Runnable task) {
        task.run();
    }
}
