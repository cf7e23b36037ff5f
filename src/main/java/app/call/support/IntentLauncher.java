package app.call.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// Starts an intent from the bridge: 0 through a chooser, otherwise directly,
// with a toast when no app opens it.
public final class IntentLauncher implements Runnable {
  public final JsBridge bridge;
  public final Intent intent;
  public final int action;

  public IntentLauncher(JsBridge bridge, Intent intent, int action) {
    this.action = action;
    this.bridge = bridge;
    this.intent = intent;
  }

  @Override
  public void run() {
    switch (action) {
    case 0:
      // A null title leaves the chooser's default. This branch has no toast fallback.
      bridge.shell.startActivity(Intent.createChooser(intent, null));
      break;
    default:
      Context context = bridge.shell;
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Toast t = Toast.makeText(context, "No app opens it: it's in Downloads", Toast.LENGTH_SHORT);
        t.show();
      }
    }
  }
}
