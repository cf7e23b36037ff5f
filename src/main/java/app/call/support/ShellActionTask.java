/*
 * Runs one of several Shell operations chosen by an action code fixed at construction, reading and
 * writing the shell's public fields directly. Codes 0 to 9 each have a case, though 5 and 7 act
 * the same. Code 3 and every unlisted code both schedule a session refresh.
 */
package app.call.support;

import android.content.Intent;

import chat.elias.app.R;

import com.renvovel.elias.Shell;

import app.scheduling.ReceiverTask;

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
                // This runs only when signed in; refreshSession receives true and a ReceiverTask
                // built with code 1.
                if (ApiClient.isSignedIn(shell)) {
                    shell.refreshSession(true, new ReceiverTask(1));
                }
                return;
            case 3:
                this.shell.refreshSessionSoon();
                return;
            case 4:
                // webReady is set before loading, so the pending URL is loaded at most once,
                // however often this action runs.
                if (shell.webView != null && !shell.webReady) {
                    shell.webReady = true;
                    Shell.logMark("load");
                    shell.webView.loadUrl(shell.pendingUrl);
                    return;
                }
                return;
            case 5:
                if (shell.webView != null) {
                    shell.webView.loadUrl(shell.getString(R.string.launchUrl));
                    return;
                }
                return;
            case 6:
                shell.sessionRefreshing = false;
                shell.recreate();
                return;
            case 7:
                if (shell.webView != null) {
                    shell.webView.loadUrl(shell.getString(R.string.launchUrl));
                    return;
                }
                return;
            case 8:
                if (!shell.isDestroyed()) {
                    // Brings Shell to the top with SINGLE_TOP and CLEAR_TOP, which removes
                    // activities above it, and then recreates it. Nothing happens once the
                    // activity is destroyed.
                    shell.startActivity(new Intent(shell, Shell.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    shell.recreate();
                    return;
                }
                return;
            case 9:
                shell.checkSettled();
                return;
            default:
                shell.refreshSessionSoon();
                return;
        }
    }
}
