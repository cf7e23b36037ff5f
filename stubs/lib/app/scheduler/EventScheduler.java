// Stand-in for datatransport's event scheduler, only the members this app reads: its logger, its backends by
// name and the store's guard.
package app.scheduler;

import app.backend.TransportBackend;
import app.sync.Guard;

import java.util.Map;
import java.util.logging.Logger;

public final class EventScheduler {
    public static final Logger LOGGER = Logger.getLogger(EventScheduler.class.getName());

    public Map<String, TransportBackend> backends;
    public Guard guard;
}
