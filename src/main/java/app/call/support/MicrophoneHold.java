package app.call.support;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.trusted.NotificationChannelHelper;

import com.renvovel.elias.MediaService;
import com.renvovel.elias.Shell;

// Posted by the bridge's media(): starts or stops the media service as the
// page takes or lets go of the microphone, and runs a recreate that waited.
public final class MicrophoneHold implements Runnable {
  public final JsBridge bridge;
  public final boolean held;

  public MicrophoneHold(JsBridge bridge, boolean held) {
    this.bridge = bridge;
    this.held = held;
  }

  @Override
  public void run() {
    Shell shell = bridge.shell;
    // A repeated report of the same state does nothing, so the service isn't started or stopped
    // twice.
    if (held == shell.mediaActive) return;
    // The state flips before the service call, so a failed start still counts as held.
    shell.mediaActive = held;
    Shell.logMark(held ? "microphone held" : "microphone let go");
    if (held) {
      Shell s = bridge.shell;
      MediaService.micActive = true;
      try {
        Intent intent = new Intent(s, MediaService.class);
        // From API 26 a background start needs startForegroundService, and the service must then
        // promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= 26) NotificationChannelHelper.startForegroundService(s, intent);
        else s.startService(intent);
      } catch (RuntimeException e) {
        // The failure is logged only, and mediaActive stays true.
        Log.w("EliasMedia", "not held: " + e.getMessage());
      }
    } else {
      MediaService.micActive = false;
      Service service = MediaService.instance;
      // instance is null when the service isn't running; then only the flag changes.
      if (service != null) { service.stopForeground(Service.STOP_FOREGROUND_REMOVE); service.stopSelf(); }
    }
    // A recreate that waited for the microphone to be let go runs now.
    if (!held && bridge.shell.recreatePending) {
      // The flag is cleared first, so this recreate runs only once.
      bridge.shell.recreatePending = false;
      bridge.shell.recreate();
    }
  }
}
