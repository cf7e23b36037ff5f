package app.call.support;

import android.media.MediaPlayer;

import com.renvovel.elias.PickedCallActivity;

// When the playback ends, the call hangs up after 1.5 seconds.
public final class PlaybackDoneListener implements MediaPlayer.OnCompletionListener {
  public final PickedCallActivity activity;
  public PlaybackDoneListener(PickedCallActivity activity) { this.activity = activity; }

  @Override
  public void onCompletion(MediaPlayer player) {
    // 1500 ms, which is 1.5 seconds, passes before the hang-up.
    activity.hangUp(1500);
  }
}
