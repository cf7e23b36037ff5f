package app.call.support;

import android.speech.tts.UtteranceProgressListener;

import com.renvovel.elias.PickedCallActivity;

/**
 * Hands the end of an utterance, or its failure, to PickedCallActivity on its UI thread.
 */
public final class PickedCallSpeechListener extends UtteranceProgressListener {
	public final PickedCallActivity activity;

	public PickedCallSpeechListener(PickedCallActivity activity) {
		this.activity = activity;
	}

	@Override public final void onStart(String utteranceId) {}

	@Override public final void onDone(String utteranceId) {
		// onDone runs on a speech-engine thread, not the UI thread. It hands DelayedCallTask 0,
		// and onError hands it 1.
		activity.runOnUiThread(new DelayedCallTask(this, 0));
	}

	@Override public final void onError(String utteranceId) {
		activity.runOnUiThread(new DelayedCallTask(this, 1));
	}
}
