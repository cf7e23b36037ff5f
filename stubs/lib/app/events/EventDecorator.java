// Stand-in for datatransport's event decorating backend, only the member this app calls.
package app.events;

import app.transport.EventRecord;

public interface EventDecorator {
    EventRecord decorate(EventRecord record);
}
