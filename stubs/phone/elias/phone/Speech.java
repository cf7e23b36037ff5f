// The phone's speech engine: Robolectric's TextToSpeech, which here starts as an engine does, telling the init listener
// SUCCESS from the main thread, and speaks on a thread of its own for as long as the words take (a third of a second and
// 60 ms a letter), telling the utterance listener its start and its end. What it says is in the phone's report.
package elias.phone;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class Speech extends ShadowTextToSpeech {

    /** What was said, for the phone's report. */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine, String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
    }

    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (super.speak(text, queueMode, params, null) != TextToSpeech.SUCCESS) return TextToSpeech.ERROR; // shut down
        UtteranceProgressListener listener = getUtteranceProgressListener();
        log.add("the speech engine says \"" + text + "\"");
        new Thread(() -> {
            if (listener != null) listener.onStart(utteranceId);
            try {
                Thread.sleep(330 + 60L * text.length());
            } catch (InterruptedException e) {
                return;
            }
            if (isStopped() || isShutdown()) log.add("the speech engine stops before the end");
            else if (listener != null) listener.onDone(utteranceId);
        }, "speech-engine").start();
        return TextToSpeech.SUCCESS;
    }
}
