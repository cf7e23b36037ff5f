/*
 * Thin wrappers over Window and WindowInsetsController for edge-to-edge layout and system-bar
 * behaviour.
 */
package app.call.support;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setTransientBarsBySwipe(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void applyBarAppearance(WindowInsetsController controller, int value) {
        // The mask covers both light-bar flags, so value sets or clears each of them; 0 clears
        // both.
        controller.setSystemBarsAppearance(value, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void applyStatusBarAppearance(WindowInsetsController controller, int value) {
        // Only the status-bar flag is changed; the navigation bar's appearance is left as it is.
        controller.setSystemBarsAppearance(value, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
