/*
 * Wraps a platform WindowInsets and answers inset queries from it, caching the stable insets as an
 * androidx Insets value the first time they are read. The consume methods return new compat
 * wrappers built from the platform's consumed copies and leave this object as it was. A value
 * passed to setStableInsets replaces the cache, and later reads return it.
 */
package app.insets;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

public class ConsumedWindowInsets extends WindowInsetsBase {

    // Lazily read from the platform insets on first access.
    public Insets stableInsets;

    public ConsumedWindowInsets(WindowInsetsCompat host, WindowInsets inset) {
        super(host, inset);
        stableInsets = null;
    }

    @Override
    public WindowInsetsCompat consumeStableInsets() {
        return WindowInsetsCompat.toWindowInsetsCompat(platformInsets.consumeStableInsets(), null);
    }

    @Override
    public WindowInsetsCompat consumeSystemWindowInsets() {
        return WindowInsetsCompat.toWindowInsetsCompat(platformInsets.consumeSystemWindowInsets(), null);
    }

    @Override
    public final Insets getStableInsets() {
        // null means not read yet; a value set through setStableInsets is never overwritten here.
        if (stableInsets == null) {
            WindowInsets ins = platformInsets;
            stableInsets = Insets.of(ins.getStableInsetLeft(), ins.getStableInsetTop(), ins.getStableInsetRight(), ins.getStableInsetBottom());
        }
        return stableInsets;
    }

    @Override
    public boolean isConsumed() {
        return platformInsets.isConsumed();
    }

    @Override
    public void setStableInsets(Insets stableInsets) {
        this.stableInsets = stableInsets;
    }
}
