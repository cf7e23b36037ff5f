// Stand-in for datatransport's work scheduler module, only what this app calls: the parts it is made of.
package app.runtime;

public final class RuntimeModule {
    public RuntimeModule(Object executor, Object registry, Object scheduler, Object store, Object guard) {
    }
}
