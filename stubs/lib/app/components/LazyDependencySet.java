// Stand-in for Firebase components' lazy set, only the members this app uses: providers waiting, and the
// values once resolved (null until then).
package app.components;

import app.inject.ValueProvider;

import java.util.HashSet;
import java.util.Set;

public final class LazyDependencySet {
    public final Set<ValueProvider> pendingProviders = new HashSet<>();
    public Set<Object> values;
}
