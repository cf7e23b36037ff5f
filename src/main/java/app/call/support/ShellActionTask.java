package app.call.support;

import android.content.Intent;

import chat.elias.app.R;

import com.renvovel.elias.Shell;

import app.scheduling.ReceiverTask;

/**
 * Runs one Shell action picked by the action code. Any code above 9 falls to default, which does
 * the same as case 3; cases 5 and 7 do the same thing.
 */
public final class ShellActionTask implements Runnable {
    public final int action;
    public final Shell shell;

    public ShellActionTask(Shell shell, int action) {
        this.action = action;
        this.shell = shell;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                Shell shell = this.shell;
                // A page colour of 0 means there is no colour to apply, and nothing is applied
                // once the activity is destroyed.
                if (shell.pageStatusBarColor != 0 && !shell.isDestroyed()) {
                    shell.applyStatusBarColor(shell.pageStatusBarColor);
                }
                return;
            case 1:
                if (this.shell.webView != null) {
                    this.shell.webView.resumeTimers();
                }
                return;
            case 2:
                Shell shell2 = this.shell;
                if (ApiClient.isSignedIn(shell2)) {
                    shell2.refreshSession(true, new ReceiverTask(1));
                }
                return;
            case 3:
                this.shell.refreshSessionSoon();
                return;
            case 4:
                Shell shell3 = this.shell;
                // webReady is set before loading, so pendingUrl loads at most once however often
                // this task runs.
                if (shell3.webView != null && !shell3.webReady) {
                    shell3.webReady = true;
                    Shell.logMark("load");
                    shell3.webView.loadUrl(shell3.pendingUrl);
                    return;
                }
                return;
            case 5:
                Shell shell4 = this.shell;
                if (shell4.webView != null) {
                    shell4.webView.loadUrl(shell4.getString(R.string.launchUrl));
                    return;
                }
                return;
            case 6:
                Shell shell5 = this.shell;
                // The flag is cleared before recreate(), so this instance is not left marked as
                // refreshing.
                shell5.sessionRefreshing = false;
                shell5.recreate();
                return;
            case 7:
                Shell shell6 = this.shell;
                if (shell6.webView != null) {
                    shell6.webView.loadUrl(shell6.getString(R.string.launchUrl));
                    return;
                }
                return;
            case 8:
                Shell shell7 = this.shell;
                if (!shell7.isDestroyed()) {
                    shell7.startActivity(new Intent(shell7, Shell.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    shell7.recreate();
                    return;
                }
                return;
            case 9:
                Shell shell8 = this.shell;
                shell8.checkSettled();
                return;
            default:
                Shell shell9 = this.shell;
                shell9.refreshSessionSoon();
                return;
        }
    }
}
