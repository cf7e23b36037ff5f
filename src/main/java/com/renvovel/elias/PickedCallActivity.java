/*
 * Screen shown over the lock screen after a call is picked up; it plays a greeting and then hangs
 * up. onCreate checks the id, shows the greeting text, switches audio to speakerphone call mode
 * and starts a BackgroundTask thread. greet() creates a TextToSpeech engine when there is a
 * greeting and otherwise hangs up after 3 s. hangUp() works at most once per screen, starting a
 * CallTask thread and posting PickedCallAction after its delay. onDestroy releases the audio and
 * starts that thread if no hang-up was made.
 */
package com.renvovel.elias;

import app.trusted.BackgroundTask;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.TextView;

import chat.elias.app.R;

import app.call.support.CallNotifications;
import app.call.support.CallTask;
import app.call.support.ClickDispatcher;
import app.call.support.NotificationHelper;
import app.call.support.PickedCallAction;
import app.call.support.TtsInitListener;
import app.call.support.WindowFlags;

public class PickedCallActivity extends Activity {

    /**
     * Voice-communication speech attributes for the audio focus request.
     */
    public static final AudioAttributes CALL_ATTRIBUTES = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();

    public String callId;
    public String greeting;

    public TextToSpeech tts;
    public MediaPlayer player;

    public AudioManager audioManager;

    public AudioFocusRequest focusRequest;

    public boolean greeted;
    /**
     * Guards both hangUp() and onDestroy, so the CallTask hang-up starts at most once per screen.
     */
    public boolean hungUp;

    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 26 has no setter for these flags
            WindowFlags.showPickedWhenLocked(this);
            WindowFlags.turnPickedScreenOn(this);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.picked_call);

        callId = getIntent().getStringExtra("id");
        greeting = getIntent().getStringExtra("hello");

        // Anything but a valid call id closes the screen
        if (callId == null ||
            !CallNotifications.CALL_ID_PATTERN.matcher(callId).matches()) {
            // callId is non-null for a failed pattern match, so this flag is what keeps onDestroy
            // from sending a hang-up for it.
            hungUp = true;
            finish();
            return;
        }

        ((TextView) findViewById(R.id.say)).setText(
            greeting == null ? "" : greeting
        );

        findViewById(R.id.hangup).setOnClickListener(
            new ClickDispatcher(this, 0));

        // The greeting is started only once
        if (!greeted) {
            greeted = true;
            setSpeakerMode(true);

            // The application context keeps the thread from holding this activity.
            Context app = getApplicationContext();

            new Thread(
                new BackgroundTask(this, callId, app, 3),
                "elias-call-greeting"
            ).start();
        }
    }

    // Puts the speaker in call mode, or back to normal
    public final void setSpeakerMode(boolean on) {
        // Fetched lazily and cached; without an AudioManager nothing changes.
        if (audioManager == null) {
            audioManager = getSystemService(AudioManager.class);
        }
        if (audioManager == null) {
            return;
        }

        if (on) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = NotificationHelper.focusRequestBuilder()
                    .setAudioAttributes(CALL_ATTRIBUTES)
                    .build();
                // The request is kept so the same object can be abandoned later.
                NotificationHelper.requestFocus(audioManager, focusRequest);
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        } else if (audioManager.getMode()
                       == AudioManager.MODE_IN_COMMUNICATION) {
            // Reached only while the mode is still MODE_IN_COMMUNICATION; otherwise the mode, the
            // speaker and the focus request are left untouched.
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (focusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.abandonFocus(audioManager, focusRequest);
            }
            focusRequest = null;
        }
    }

    public final void hangUp(long delay) {
        if (hungUp) {
            return;
        }
        // Set before any work, so a second call returns at once.
        hungUp = true;

        Context app = getApplicationContext();

        // Tells the server the call is over
        if (callId != null) {
            new Thread(
                new CallTask(1, app, callId),
                "elias-call-hangup"
            ).start();
        }

        // PickedCallAction runs on the main handler after delay ms; greet() passes 3000.
        handler.postDelayed(
            new PickedCallAction(this, 1),
            delay
        );
    }

    public final void release() {
        // Each resource is nulled after release, so release() can run more than once.
        if (player != null) {
            player.release();
            player = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        setSpeakerMode(false);
    }

    // Speaks the greeting, or hangs up when there is none to speak
    public final void greet() {
        if (!hungUp && !isFinishing()
            && greeting != null && !greeting.isEmpty()) {
            // TtsInitListener gets the init result; the engine is kept in tts so release() can
            // shut it down.
            tts = new TextToSpeech(
                this,
                new TtsInitListener(this)
            );
            return;
        }
        hangUp(3000);
    }

    @Override
    public final void onDestroy() {
        // Removed first, so a PickedCallAction posted by hangUp never runs after destroy.
        handler.removeCallbacksAndMessages(null);
        release();

        // Closed without a hang up: the server is told anyway
        if (!hungUp) {
            Context app = getApplicationContext();

            if (callId != null) {
                new Thread(
                    new CallTask(1, app, callId),
                    "elias-call-hangup"
                ).start();
            }
        }
        // Set in every case, so later hangUp() calls on this instance do nothing.
        hungUp = true;
        super.onDestroy();
    }

}
