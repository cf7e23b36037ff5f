package app.call.support;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.renvovel.elias.Cover;
import com.renvovel.elias.Launcher;

// Watches the launcher's task for a custom tab of another app on top and puts
// Cover over it; once stopped or past the deadline, the launcher just goes.
public final class CoverLauncher implements Runnable {
  public final Launcher launcher;
  public final long deadline;

  public CoverLauncher(Launcher launcher, long deadline) {
    this.launcher = launcher;
    this.deadline = deadline;
  }

  @Override
  public void run() {
    Launcher launching = launcher;
    // A destroyed launcher is left alone, and no retry is posted.
    if (launching.isDestroyed()) return;
    // A stopped launcher skips the check and is dismissed at once.
    if (!launching.stopped) {
      // topActivity is read from the task info only from API 29. Below that, the loop just waits
      // for the deadline.
      if (Build.VERSION.SDK_INT >= 29) {
        // Only the top activity of our own task counts; reading it may fail.
        boolean tabOnTop = false;
        try {
          for (ActivityManager.AppTask task : launching.getSystemService(ActivityManager.class).getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info.taskId != launching.getTaskId()) continue;
            ComponentName top = info.topActivity;
            // A tab is an activity of another package whose class name ends in CustomTabActivity.
            tabOnTop = top != null && !launching.getPackageName().equals(top.getPackageName()) && top.getClassName().endsWith("CustomTabActivity");
            break;
          }
        } catch (RuntimeException ignored) {}
        if (tabOnTop) {
          // No animation on the cover, and none on the dismissal below, so the swap shows no
          // transition.
          launching.startActivity(new Intent(launching, Cover.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
          Launcher.finishUncovered(launching);
          launching.overridePendingTransition(0, 0);
          return;
        }
      }
      // Not yet: look again on the next frame.
      if (SystemClock.uptimeMillis() < deadline) {
        // 16 ms is about one frame at 60 Hz. Both the deadline and this check use the uptimeMillis
        // clock.
        launcher.handler.postDelayed(this, 16);
        return;
      }
    }
    // Reached when the launcher is stopped, when the deadline has passed, or when a tab never came
    // up.
    Launcher.finishUncovered(launcher);
    launcher.overridePendingTransition(0, 0);
  }
}
