/*
 * Tests the screen shown after a call is picked up: it shows the greeting text, plays the server's
 * greeting audio or, when there is none, speaks the text, then hangs up exactly once and closes.
 * Both tests use the shared EliasServer from TestServer, count hang-up requests in its log, and
 * advance the main looper's clock to move playback and closing along.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import app.call.support.ApiClient;

import chat.elias.app.R;

import elias.server.EliasServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PickedCallActivityTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Puts the call id and greeting in the extras and runs setup, so the activity is created,
     * started and resumed.
     */
    ActivityController<PickedCallActivity> open(String id, String hello) {
        return Robolectric.buildActivity(PickedCallActivity.class,
                new Intent(app, PickedCallActivity.class).putExtra("id", id).putExtra("hello", hello)).setup();
    }

    long hangUps(EliasServer server, String id) {
        // Counts logged hang-up posts for this call only; any count above 1 means the hang-up went
        // out twice.
        return server.log.stream().filter(line -> line.startsWith("POST /v1/elias/calls/" + id + "/hangup")).count();
    }

    @Test
    public void theGreetingIsPlayedThenTheCallHangsUpOnceAndCloses() throws Exception {
        EliasServer server = TestServer.get();
        TestServer.signIn(app);
        String id = server.addCall(0, "Hello there");
        // Picks the call up on the server before the screen opens, so the server holds it as
        // picked up when the screen ends it.
        ApiClient.request(app, "POST", "/v1/elias/calls/" + id + "/pick-up", null, 5000);
        // Registers a 1000 ms entry with no preparation delay for the cached greeting file, so the
        // shadow player can play it; the 1000 ms idle below runs it to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getCacheDir(), "call-greeting.mp3").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<PickedCallActivity> screen = open(id, "Hello there");
        PickedCallActivity a = screen.get();
        assertEquals("Hello there", ((TextView) a.findViewById(R.id.say)).getText().toString());
        // The player is not there as soon as setup returns, so the test polls until it is.
        TestServer.until(() -> a.player != null);
        assertTrue(a.player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TestServer.until(() -> "done".equals(server.callState(id)));
        // A further 1500 ms of clock lets the screen's delayed close run once the call is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(a.isFinishing());
        // Destroying the finished screen is a second chance for a hang-up to be sent, so the count
        // is taken only after it.
        screen.destroy();
        Thread.sleep(300); // a second hang-up would be on its way
        assertEquals(1, hangUps(server, id));
    }

    @Test
    public void withoutGreetingAudioTheGreetingIsSpoken() throws Exception {
        EliasServer server = TestServer.get();
        TestServer.signIn(app);
        String id = "zzzzzzzzzzz1"; // the server has no audio for it
        PickedCallActivity a = open(id, "Hi from Elias").get();
        TestServer.until(() -> a.tts != null);
        ShadowTextToSpeech speech = shadowOf(a.tts);
        // The shadow engine never initializes on its own, so the test fires onInit with SUCCESS,
        // after which the greeting must be spoken.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hi from Elias", speech.getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(a.isFinishing());
        // The hang-up is sent in the background, so the test waits until exactly one is logged.
        TestServer.until(() -> hangUps(server, id) == 1);
    }
}
