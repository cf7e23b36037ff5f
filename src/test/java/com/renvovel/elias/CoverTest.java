/*
 * Checks the cover activity that the launcher starts once the browser's tab is on top: its splash
 * look and how long it stays. A trusted launch is built with LauncherTest's helpers. The cover
 * finishes 120 ms after a launch state from the current launcher, or after 4 s without one, while
 * back with the tab on top closes the whole task instead.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** A trusted launch whose tab comes up on top: the launcher's cover intent. */
    Launcher launch() throws Exception {
        // The fake browser, the tab on top of the launcher's task and 16 ms of idle time are what
        // make the launcher start the cover, as in LauncherTest.
        LauncherTest.browser(app);
        ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class).create();
        LauncherTest.tabOnTop(app, c.get().getTaskId());
        c.start();
        LauncherTest.idle(16);
        return c.get();
    }

    @Test
    public void splashOnBarColourLeaves120msAfterTheLaunchState() throws Exception {
        Launcher launcher = launch();
        Intent cover = shadowOf(launcher).getNextStartedActivity();
        Cover shown = Robolectric.buildActivity(Cover.class, cover).create().get();
        assertTrue((shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        ViewGroup host = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The splash image sits inside the first child of the content view's host layout; if that
        // layout changes, these casts fail.
        ImageView splash = (ImageView) ((ViewGroup) host.getChildAt(0)).getChildAt(0);
        assertEquals(ImageView.ScaleType.CENTER, splash.getScaleType());
        assertEquals(app.getColor(chat.elias.app.R.color.bar), ((android.graphics.drawable.ColorDrawable) splash.getBackground()).getColor());
        assertNotNull(splash.getDrawable());
        // Idling 119 ms and then 1 ms pins the finish to exactly 120 ms of main-looper time.
        LauncherTest.idle(119);
        assertFalse(shown.isFinishing());
        LauncherTest.idle(1);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void withoutCurrentLaunchStateLeavesAfter4sAndBackClosesTask() throws Exception {
        Launcher older = launch();
        Launcher current = launch();
        Cover.repeatSplash = false;
        Cover shown = Robolectric.buildActivity(Cover.class).create().get();
        // A state change from the older launcher is ignored, so this cover still waits the full 4
        // s.
        older.a().onStateChanged(2);
        LauncherTest.idle(3999);
        assertFalse(shown.isFinishing());
        LauncherTest.idle(1);
        assertTrue(shown.isFinishing());

        Cover.repeatSplash = false;
        shown = Robolectric.buildActivity(Cover.class).create().get();
        // State 4 from the current launcher closes the cover after 120 ms, well before the 4 s
        // deadline.
        current.a().onStateChanged(4);
        LauncherTest.idle(120);
        assertTrue(shown.isFinishing());

        shown = Robolectric.buildActivity(Cover.class).create().get();
        LauncherTest.tabOnTop(app, shown.getTaskId());
        // With the tab on top, back finishes and removes the app task instead of only this
        // activity, and the cover itself is not finished even after 4 s.
        shown.onBackPressed();
        ActivityManager.AppTask task = app.getSystemService(ActivityManager.class).getAppTasks().get(0);
        assertTrue(shadowOf(task).isFinishedAndRemoved());
        LauncherTest.idle(4000);
        assertFalse(shown.isFinishing());
    }
}
