/*
 * Gets the text-to-speech engine's answer and starts the call's greeting through the activity's
 * engine, wiring a speech listener first.
 */
package app.call.support;

import android.speech.tts.TextToSpeech;

import com.renvovel.elias.PickedCallActivity;

// Speaks the greeting once the engine is ready; otherwise the call hangs up
// after 3 seconds.
public final class TtsInitListener implements TextToSpeech.OnInitListener {
  public final PickedCallActivity activity;

  public TtsInitListener(PickedCallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onInit(int status) {
    PickedCallActivity callActivity = activity;
    // A null engine is handled like a failed start: the call hangs up.
    if (status == TextToSpeech.SUCCESS && callActivity.tts != null) {
      callActivity.tts.setAudioAttributes(PickedCallActivity.CALL_ATTRIBUTES);
      callActivity.tts.setOnUtteranceProgressListener(new PickedCallSpeechListener(callActivity));
      // QUEUE_FLUSH drops anything queued before; "elias-call" is the id the progress listener
      // receives.
      callActivity.tts.speak(callActivity.greeting, TextToSpeech.QUEUE_FLUSH, null, "elias-call");
    } else {
      callActivity.hangUp(3000);
    }
  }
}
