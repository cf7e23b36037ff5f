package app.insets;

import android.view.WindowInsets;

import app.graphics.EdgeInsets;

/**
 * Caches stable insets after the first read. Both consume calls return a new holder with a null
 * host around the platform result; this object is never changed by them.
 */
public class ConsumedWindowInsets extends WindowInsetsBase {

    // Lazily read from the platform insets on first access.
    public EdgeInsets stableInsets;

    public ConsumedWindowInsets(WindowInsetsHolder host, WindowInsets inset) {
        super(host, inset);
        // Null marks the cache as unread, so the first getStableInsets call reads from
        // platformInsets.
        stableInsets = null;
    }

    @Override
    public WindowInsetsHolder consumeStableInsets() {
        return WindowInsetsHolder.wrap(null, platformInsets.consumeStableInsets());
    }

    @Override
    public WindowInsetsHolder consumeSystemWindowInsets() {
        return WindowInsetsHolder.wrap(null, platformInsets.consumeSystemWindowInsets());
    }

    @Override
    public final EdgeInsets getStableInsets() {
        // Once filled, by the first read or by setStableInsets, the cached value is returned and
        // the platform is not read again.
        if (stableInsets == null) {
            WindowInsets ins = platformInsets;
            stableInsets = EdgeInsets.of(ins.getStableInsetLeft(), ins.getStableInsetTop(), ins.getStableInsetRight(), ins.getStableInsetBottom());
        }
        return stableInsets;
    }

    @Override
    public boolean isConsumed() {
        return platformInsets.isConsumed();
    }

    @Override
    public void setStableInsets(EdgeInsets stableInsets) {
        this.stableInsets = stableInsets;
    }
}
