// Stand-in for datatransport's executor factory, only what this app uses: the worker the component runs on.
package app.transport;

import app.provider.Provider;

import java.util.concurrent.Executors;

public enum RootFactory implements Provider {
    INSTANCE;

    @Override
    public Object get() {
        return Executors.newSingleThreadExecutor();
    }
}
