// Stand-in for androidx's two-value holder (androidx.core.util.Pair: the app builds it for a Custom Tabs intent and
// its options, and for other pairs), only the members this app uses.
package app.insets;

public final class IntentOptionsPair {
    public final Object first;
    public final Object second;

    public IntentOptionsPair(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
    }
}
