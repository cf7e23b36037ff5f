package app.call.support;

import com.renvovel.elias.Shell;

// Keeps the color the page asked for and applies it, unless the snapshot view
// is up or the shell is gone.
public final class StatusBarUpdater implements Runnable {
  public final JsBridge bridge;
  public final int color;

  public StatusBarUpdater(JsBridge bridge, int color) {
    this.bridge = bridge;
    this.color = color;
  }

  @Override
  public void run() {
    Shell shell = bridge.shell;
    // The color is stored before the checks, so a skipped apply still records the latest color.
    shell.pageStatusBarColor = color;
    // No color is applied while the snapshot view is up.
    if (shell.snapshotView != null) return;
    if (shell.isDestroyed()) return;
    shell.applyStatusBarColor(color);
  }
}
