/*
 * Checks how the launcher opens the web app: as a trusted web activity with a splash in a browser
 * that supports it, as a plain tab otherwise, or in the WebView fallback without any browser.
 * Static helpers fake the phone's browser, put its tab on top of the launcher's task and advance
 * the main looper; CoverTest reuses them. Once the tab is on top the launcher starts the cover and
 * finishes; otherwise it waits for a deadline or for stop. It also checks that a signed-in launch
 * sets up calls and that an older install hands links to the new package.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.androidbrowserhelper.trusted.WebViewFallbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intent extra key under which the launch carries the trusted splash screen parameters.
     */
    static final String SPLASH = "androidx.browser.trusted.EXTRA_SPLASH_SCREEN_PARAMS";

    /** A browser offering Custom Tabs, as the phone would have; with the category, trusted web activities' splash screens too. */
    static void browser(Application app, String... categories) throws Exception {
        ComponentName svc = new ComponentName("org.browser", "org.browser.TabsService");
        IntentFilter tabs = new IntentFilter("android.support.customtabs.action.CustomTabsService");
        // Categories tell what the fake browser's Custom Tabs service supports; with none, it
        // offers plain tabs only.
        for (String category : categories) tabs.addCategory(category);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(svc);
        // Clearing first lets a test call browser again and replace the categories, as the splash
        // test does.
        shadowOf(app.getPackageManager()).clearIntentFilterForService(svc);
        shadowOf(app.getPackageManager()).addIntentFilterForService(svc, tabs);
    }

    static void browser(Application app) throws Exception {
        browser(app, "androidx.browser.trusted.category.TrustedWebActivitySplashScreensV1");
    }

    /** The browser's tab on top of the launcher's task. */
    static void tabOnTop(Application app, int taskId) {
        // A fake app task whose top activity is the browser's tab activity, given the launcher's
        // task id so the launcher sees its own task covered.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.taskId = taskId;
        info.persistentId = taskId;
        info.topActivity = new ComponentName("org.browser", "org.browser.CustomTabActivity");
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
    }

    static void idle(long ms) {
        // Runs everything due on the main looper within that much fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void opensTheAppAsTrustedWebActivityThenTheCover() throws Exception {
        browser(app);
        ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class).create();
        Launcher launcher = c.get();
        // getNextStartedActivity consumes the intent, so the later check sees only the cover.
        Intent tab = shadowOf(launcher).getNextStartedActivity();
        Bundle splash = tab.getBundleExtra(SPLASH);
        assertEquals(app.getColor(chat.elias.app.R.color.bar),
                splash.getInt("androidx.browser.trusted.trusted.KEY_SPLASH_SCREEN_BACKGROUND_COLOR"));
        // The default of -1 makes a missing key fail instead of reading as a fade-out of 0.
        assertEquals(0, splash.getInt("androidx.browser.trusted.KEY_SPLASH_SCREEN_FADE_OUT_DURATION", -1));
        // 0 means no enter animation was set for the launcher's own transition.
        assertEquals(0, shadowOf(launcher).getPendingTransitionEnterAnimationResourceId());
        assertFalse(launcher.isFinishing());
        tabOnTop(app, launcher.getTaskId());
        c.start();
        // 16 ms of idle time is enough for the launcher to notice the tab on top and start the
        // cover.
        idle(16);
        assertEquals(Cover.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void splashOnlyForSupportingBrowserFromTaskRootAndFirstFinishWaitsTillDeadlineOrStop() throws Exception {
        // Without the splash category the tab gets no splash, and the launcher finishes at once.
        browser(app, new String[0]);
        Launcher plain = Robolectric.buildActivity(Launcher.class).create().get();
        assertFalse(shadowOf(plain).getNextStartedActivity().hasExtra(SPLASH));
        assertTrue(plain.isFinishing());

        browser(app);
        ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class);
        // A launcher that is not the task root gets no splash either.
        shadowOf(c.get()).setIsTaskRoot(false);
        Launcher launcher = c.create().get();
        assertFalse(shadowOf(launcher).getNextStartedActivity().hasExtra(SPLASH));
        assertTrue(launcher.isFinishing());

        launcher = Robolectric.buildActivity(Launcher.class).create().start().get();
        assertTrue(shadowOf(launcher).getNextStartedActivity().hasExtra(SPLASH));
        // With the splash and no tab on top, the launcher stays past 2.4 s, finishes by 2.52 s,
        // and starts no cover.
        idle(2400);
        assertFalse(launcher.isFinishing());
        idle(120);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        c = Robolectric.buildActivity(Launcher.class).create().start();
        // Stopping ends the wait early: 16 ms after stop the launcher is finishing.
        c.stop();
        idle(16);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void signedInLaunchSetsUpCalls() throws Exception {
        browser(app);
        TestServer.signIn(app);
        java.util.List<String> log = TestServer.get().log;
        log.clear();
        Robolectric.buildActivity(Launcher.class).create();
        // The setup requests run in the background, so only the server log shows them.
        TestServer.until(() -> log.contains("GET /v1/elias/calls 200") && log.contains("GET /v1/elias/push/fcm 200"));
    }

    @Test
    public void withoutBrowserTheWebViewFallbackKeepsOwnOriginInside() {
        // No browser is registered in this test, so the launch falls back to the WebView activity.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).create().get();
        Intent fallback = shadowOf(launcher).getNextStartedActivity();
        WebViewFallbackActivity web = Robolectric.buildActivity(WebViewFallbackActivity.class, fallback).setup().get();
        WebViewClient client = shadowOf(web.c).getWebViewClient();
        // A page on the app's own site stays in the web view, while another site's page goes out
        // to an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(web.c, "https://elias.chat/app/chats"));
        assertTrue(client.shouldOverrideUrlLoading(web.c, "https://example.org/page"));
        assertEquals("https://example.org/page", shadowOf(web).getNextStartedActivity().getDataString());
    }

    /**
     * Reports the older package name, so the launcher behaves as the old install.
     */
    public static class OldLauncher extends Launcher {
        @Override public String getPackageName() { return "com.renvovel.elias"; }
    }

    public static class OldShell extends Shell {
        @Override public String getPackageName() { return "com.renvovel.elias"; }
    }

    @Test
    public void oldInstallHandsLinksToTheNewAppAndStopsRinging() throws Exception {
        browser(app);
        Uri link = Uri.parse("https://elias.chat/app/?chat=7");
        SharedPreferences push = app.getSharedPreferences("push", 0);
        SharedPreferences calls = app.getSharedPreferences("calls", 0);
        // Stored push state and a call sync time stand for the old install's ringing setup, which
        // it must drop.
        push.edit().putString("state", "on").apply();
        calls.edit().putLong("synced", 1).apply();
        OldLauncher launcher = Robolectric.buildActivity(OldLauncher.class, new Intent(Intent.ACTION_VIEW, link)).create().get();
        Intent handed = shadowOf(launcher).getNextStartedActivity();
        assertEquals("chat.elias.app", handed.getComponent().getPackageName());
        assertEquals(link, handed.getData());
        assertTrue(launcher.isFinishing());
        // The cleanup runs in the background after the handoff, so the test waits for the prefs.
        TestServer.until(() -> !push.contains("state") && !calls.contains("synced"));

        // Push state is stored again to show that the shell clears it as well.
        push.edit().putString("state", "on").apply();
        OldShell shell = Robolectric.buildActivity(OldShell.class, new Intent(Intent.ACTION_VIEW, link)).create().get();
        handed = shadowOf(shell).getNextStartedActivity();
        assertEquals(link, handed.getData());
        assertTrue(shell.isFinishing());
        TestServer.until(() -> !push.contains("state"));
    }
}
