// Stand-in for the injection library's value factories, only what this app calls: kind 1 gives the value it
// holds, kind 0 what the provider it holds gives.
package app.backend;

import app.provider.Provider;

public final class ValueFactory implements Provider {
    public final int kind;
    public final Object value;

    public ValueFactory(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object get() {
        return kind == 0 ? ((Provider) value).get() : value;
    }
}
