/*
 * Forwards every touch on the view it is attached to into the shell's WebView. A press makes that
 * view transparent at once, and lifting or cancelling the gesture calls fadeOutSnapshot with no
 * delay. Returning true keeps the rest of the gesture coming to this view.
 */
package app.call.support;

import android.view.MotionEvent;
import android.view.View;

import com.renvovel.elias.Shell;

public final class TouchForwardListener implements View.OnTouchListener {
    public final Shell shell;

    public TouchForwardListener(Shell shell) {
        this.shell = shell;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Shell shell = this.shell;
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Shell.logMark("touched: the page now");
            view.setAlpha(0.0f);
        }
        if (shell.webView != null) {
            shell.webView.dispatchTouchEvent(motionEvent);
        }
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            shell.fadeOutSnapshot(0L);
        }
        return true;
    }
}
