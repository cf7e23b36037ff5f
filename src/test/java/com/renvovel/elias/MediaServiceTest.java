/*
 * Tests, under Robolectric, the foreground service the page starts through the JavaScript bridge
 * when it takes the microphone. Each test signs in, launches Shell so its WebView exposes the
 * bridge, switches media on or off through it, then builds the service from the start intent the
 * app recorded. The checks cover the ongoing notice and its way back to Shell, and the service
 * stopping itself when the page lets go, when it let go before the start arrived, or when the
 * platform refuses foreground.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import app.call.support.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Signs in first so Shell launches signed in, then returns the object registered on its
     * WebView under the name "EliasAndroid".
     */
    JsBridge page() throws Exception {
        TestServer.signIn(app);
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup().get();
        return (JsBridge) shadowOf(shell.webView).getJavascriptInterface("EliasAndroid");
    }

    MediaService started() {
        // Idling the main looper first runs posted work, so any start request made through the
        // bridge is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, running onStartCommand as the system
        // would.
        return Robolectric.buildService(MediaService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void microphoneNoticeWhileThePageHoldsIt() throws Exception {
        JsBridge bridge = page();
        bridge.media(true);
        MediaService service = started();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals("Elias is using the microphone", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent back = shadowOf(notice.contentIntent).getSavedIntent();
        // The content intent resolves through an activity alias, so Shell appears as its
        // targetActivity rather than as the resolved name.
        assertEquals(Shell.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.targetActivity);
        assertFalse(shadowOf(service).isStoppedBySelf());

        bridge.media(false);
        // Idling lets the release reach the running service before its stopped state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void letGoBeforeStartOrForegroundRefusedStops() throws Exception {
        JsBridge bridge = page();
        bridge.media(true);
        bridge.media(false);
        // The service is built only after the page released the microphone, so on its first
        // command it must drop foreground and stop.
        MediaService service = started();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // micActive is static: setting it makes the service believe the page still holds the
        // microphone, and the finally block resets it so later tests start released.
        MediaService.micActive = true;
        try {
            service = Robolectric.buildService(MediaService.class).create().get();
            shadowOf(service).setThrowInStartForeground(new IllegalStateException("not allowed"));
            service.onStartCommand(null, 0, 1);
            assertTrue(shadowOf(service).isStoppedBySelf());
            // When startForeground throws, the service must stop itself and not become the static
            // instance.
            assertNotSame(service, MediaService.instance);
        } finally {
            MediaService.micActive = false;
        }
    }
}
