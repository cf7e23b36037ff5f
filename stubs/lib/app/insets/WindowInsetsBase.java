// Stand-in for androidx's window insets implementation base (WindowInsetsCompat.Impl), only the members this
// app overrides.
package app.insets;

import android.view.WindowInsets;

import app.graphics.EdgeInsets;

public abstract class WindowInsetsBase {
    public final WindowInsets platformInsets;

    public WindowInsetsBase(WindowInsetsHolder host, WindowInsets platformInsets) {
        this.platformInsets = platformInsets;
    }

    public abstract WindowInsetsHolder consumeStableInsets();

    public abstract WindowInsetsHolder consumeSystemWindowInsets();

    public abstract EdgeInsets getStableInsets();

    public abstract boolean isConsumed();

    public abstract void setStableInsets(EdgeInsets stableInsets);
}
