/*
 * Checks that BackgroundTask passes a record through the scheduler to the backend its route names
 * and reports the outcome to the callback. The callback gets null once the record is stored in the
 * EventStore guard. It gets an IllegalArgumentException when no backend has the route's name.
 */
package app.trusted;

import static org.junit.Assert.*;

import app.backend.TransportBackend;
import app.events.EventDecorator;
import app.scheduler.EventScheduler;
import app.store.EventStore;
import app.transport.EventRecord;
import app.transport.EventRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    /**
     * Joins both interfaces so a single lambda can be cast to them; a lambda needs them to share
     * one abstract method between them.
     */
    interface DecoratingBackend extends TransportBackend, EventDecorator {
    }

    @Test
    public void schedulingTellsTheCallbackItsOutcome() {
        EventScheduler scheduler = new EventScheduler();
        EventStore store = new EventStore();
        scheduler.guard = store;
        scheduler.backends = new HashMap<>();
        // An identity lambda that returns the record unchanged.
        scheduler.backends.put("cct", (DecoratingBackend) record -> record);
        EventRoute route = new EventRoute();
        route.backendName = "cct";
        EventRecord record = new EventRecord();
        List<Exception> told = new ArrayList<>();

        new BackgroundTask(scheduler, route, told::add, record).run();
        assertEquals(List.of(record), store.events.get(route));
        assertEquals(1, told.size());
        assertNull(told.get(0));

        // "none" is not a key in backends.
        route.backendName = "none";
        new BackgroundTask(scheduler, route, told::add, record).run();
        assertEquals(2, told.size());
        assertTrue(told.get(1) instanceof IllegalArgumentException);
    }
}
