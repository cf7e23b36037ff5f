// Stand-in for datatransport's store factories, only what this app calls: kind 1 gives the store's database
// path, kind 0 a new store.
package app.store;

import android.content.Context;

import app.provider.Provider;

public final class StoreFactory implements Provider {
    public final Provider context;
    public final int kind;

    public StoreFactory(Provider context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Object get() {
        return kind == 1 ? ((Context) context.get()).getDatabasePath("events").getPath() : new EventStore();
    }
}
