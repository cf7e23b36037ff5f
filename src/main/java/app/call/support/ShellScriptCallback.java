/*
 * Handles the string result of a script run in the shell's WebView. A shared one-element flag lets
 * only the first of this callback and its fallback task act, and this callback removes the pending
 * fallback from the shell handler. A result of "true" ends there, and "false" sends the task to
 * the background. Anything else goes back in WebView history when possible, and otherwise sends
 * the task back.
 */
package app.call.support;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.renvovel.elias.Shell;

import app.trusted.BackgroundTask;

public final class ShellScriptCallback implements ValueCallback {
    public final BackgroundTask fallbackCallback;
    public final boolean[] called;
    public final Shell shell;
    public final WebView webView;

    public ShellScriptCallback(Shell shell, boolean[] called, BackgroundTask fallback, WebView webView) {
        this.shell = shell;
        this.called = called;
        this.fallbackCallback = fallback;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object raw) {
        Shell shell = this.shell;
        boolean[] called = this.called;
        BackgroundTask fallback = this.fallbackCallback;
        WebView webView = this.webView;
        String result = (String) raw;
        if (!called[0]) {
            called[0] = true;
            shell.handler.removeCallbacks(fallback);
            // The result is ignored when the shell now holds a different WebView or the activity
            // is finishing.
            if (shell.webView == webView && !shell.isFinishing()) {
                if ("true".equals(result)) {
                    return;
                }
                if ("false".equals(result)) {
                    shell.moveTaskToBack(true);
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    shell.moveTaskToBack(true);
                }
            }
        }
    }
}
