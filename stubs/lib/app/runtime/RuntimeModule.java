// Stand-in for datatransport's work scheduler module, only what this app calls: the parts it is made of.
package app.runtime;

public final class RuntimeModule {
    public final Object executor, registry, scheduler, store, guard;

    public RuntimeModule(Object executor, Object registry, Object scheduler, Object store, Object guard) {
        this.executor = executor;
        this.registry = registry;
        this.scheduler = scheduler;
        this.store = store;
        this.guard = guard;
    }
}
