// Stand-in for androidx's window insets wrapper (WindowInsetsCompat), only the member this app calls.
package app.insets;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsHolder {
    public WindowInsetsHolder(WindowInsets insets) {
    }

    /** The view would give root insets; this stand-in keeps neither. */
    public static WindowInsetsHolder wrap(View view, WindowInsets insets) {
        return new WindowInsetsHolder(insets);
    }
}
