// Stand-in for datatransport's backend, only what this app uses: its type.
package app.backend;

public interface TransportBackend {
}
