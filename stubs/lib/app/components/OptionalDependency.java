// Stand-in for Firebase components' optional provider, only the members this app uses: the provider it stands
// for (empty until set) and the handler waiting for it.
package app.components;

import app.inject.ValueProvider;
import app.insets.PendingHandler;

public final class OptionalDependency {
    public static final ValueProvider EMPTY_PROVIDER = () -> null;

    public PendingHandler pendingHandler;
    public ValueProvider delegate = EMPTY_PROVIDER;
}
