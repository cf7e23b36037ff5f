/*
 * Lays the shell out around the system bars, the keyboard and display cutouts. Their combined
 * insets become the content layout's margins, and the top inset becomes the status-bar view's
 * height. The insets are returned as consumed, so child views receive none. Example: a top inset
 * of 80 px gives a status bar 80 px tall and a content top margin of 80.
 */
package app.call.support;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.renvovel.elias.Shell;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final Shell shell;

    public InsetsListener(Shell shell) {
        this.shell = shell;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Shell shell = this.shell;
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) shell.contentLayout.getLayoutParams();
        layoutParams.setMargins(insets.left, insets.top, insets.right, insets.bottom);
        shell.contentLayout.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams statusBarParams = (FrameLayout.LayoutParams) shell.statusBarView.getLayoutParams();
        statusBarParams.height = insets.top;
        shell.statusBarView.setLayoutParams(statusBarParams);
        return WindowInsets.CONSUMED;
    }
}
