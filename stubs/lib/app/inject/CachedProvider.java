// Stand-in for the injection library's caching provider, only the member this app calls: a value made once,
// on first use.
package app.inject;

import app.provider.Provider;

public final class CachedProvider implements Provider {
    public final Object factory;
    public Object value;

    public CachedProvider(Object factory) {
        this.factory = factory;
    }

    /** A factory that is no Provider is the value itself. */
    public static Provider wrap(Object factory) {
        return new CachedProvider(factory);
    }

    @Override
    public synchronized Object get() {
        if (value == null) {
            value = factory instanceof Provider ? ((Provider) factory).get() : factory;
        }
        return value;
    }
}
