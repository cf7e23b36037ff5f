package app.call.support;

import e2.b_2;

import com.renvovel.elias.Cover;
import com.renvovel.elias.Launcher;

// On states 2, 3 and 4 the launcher's token is posted to the cover.
public final class LaunchStateListener extends b_2 {
  public final Launcher launcher;
  public LaunchStateListener(Launcher launcher) { this.launcher = launcher; }

  @Override
  public final void onStateChanged(int state) {
    // Every other state is ignored.
    if (state != 2 && state != 3 && state != 4) return;
    // The cover work runs on Cover's main handler, not on the thread that reported the state.
    Cover.mainHandler.post(new CoverRunnable(launcher.coverToken));
  }
}
