// Stand-in for datatransport's runtime component, only the members this app sets.
package app.transport;

import app.backend.ValueFactory;
import app.provider.Provider;
import app.store.StoreFactory;

public final class TransportComponent {
    public Provider rootProvider;
    public ValueFactory contextFactory;
    public Provider registryProvider;
    public StoreFactory storeNameFactory;
    public Provider storeProvider;
    public Provider runtimeProvider;
}
