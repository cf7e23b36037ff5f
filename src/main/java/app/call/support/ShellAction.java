package app.call.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.scheduling.CallbackTask;

import com.renvovel.elias.Shell;
import com.renvovel.elias.UpdateActivity;

// Runs what the bridge asked for on the main thread.
public final class ShellAction implements Runnable {
  public final JsBridge bridge;
  public final int action;

  public ShellAction(JsBridge bridge, int action) {
    this.bridge = bridge;
    this.action = action;
  }

  @Override
  public void run() {
    switch (action) {
    case 0:
      Activity activity = bridge.shell;
      // A destroyed activity isn't recreated.
      if (!activity.isDestroyed()) activity.recreate();
      break;
    case 1: { // inFront
      Shell shell = bridge.shell;
      // pageReady is set before the pending share is sent, so the share reaches a page that is
      // ready.
      shell.pageReady = true;
      shell.deliverPendingShare();
      break;
    }
    case 2: { // update: only from one of the app's own pages
      Shell shell = bridge.shell;
      // The check uses the URL loaded now, not the caller. A missing WebView, a null URL or a
      // destroyed shell does nothing.
      if (!shell.isDestroyed() && shell.webView != null && shell.webView.getUrl() != null && shell.isAppLink(Uri.parse(shell.webView.getUrl()))) shell.startActivity(new Intent(shell, UpdateActivity.class));
      break;
    }
    // Every action other than 0, 1 and 2 lands here, including the 3 posted by signedOut.
    default: { // signedOut: only from one of the app's own pages
      Shell shell = bridge.shell;
      WebView web = shell.webView;
      Handler handler = shell.handler;
      if (web != null && web.getUrl() != null && shell.isAppLink(Uri.parse(shell.webView.getUrl()))) {
        // The session ends here: its pending runs are cancelled, the stored
        // end and the cookies go, and the rest runs off the main thread.
        shell.sessionStart = SystemClock.uptimeMillis();
        handler.removeCallbacks(shell.sessionRefreshRunnable);
        handler.removeCallbacks(shell.debounceRunnable);
        shell.getSharedPreferences("shell", Context.MODE_PRIVATE).edit().remove("session_until").apply();
        CookieManager cookies = CookieManager.getInstance();
        // A null callback means no notice is given when removal finishes.
        cookies.removeAllCookies(null);
        Context appContext = shell.getApplicationContext();
        new Thread(new CallbackTask(bridge, appContext, 18), "elias-sign-out").start();
      }
    }}
  }
}
