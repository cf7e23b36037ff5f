// Stand-in for datatransport's transport context, only the member this app reads: the backend's name.
package app.transport;

public final class EventRoute {
    public String backendName;
}
