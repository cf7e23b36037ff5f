/*
 * A splash activity that puts the splash bitmap, centered at its own size, on the bar color inside
 * a frame. It registers itself in the static instance and schedules CoverTask on the main thread.
 * The task runs after 120 ms when repeatSplash is set, and after four seconds in any case.
 * onBackPressed and onDestroy cancel those pending tasks, and back also tries to remove the whole
 * task. instance is cleared only by the cover that set it.
 */
package com.renvovel.elias;

import app.scheduling.CoverTask;

import app.trusted.y_2;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import chat.elias.app.R;

import d0.a_2;

import d2.g_2;

import e2.b_2;

/** A splash screen: the splash image on the bar color, drawn edge to edge.
 */
public class Cover extends Activity {

    public static int splashCount;

    /** When set, the cover's task also runs shortly after it opens.
     */
    public static boolean repeatSplash;

    /** The cover currently shown, if any. */
    public static Cover instance;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept per instance so that removeCallbacksAndMessages(null) drops only this cover's scheduled
     * tasks.
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onBackPressed() {
        // Pending CoverTask runs are cancelled first, so none fires on a cover that is closing.
        timeoutHandler.removeCallbacksAndMessages(null);
        // closes this activity's whole task when it can be found
        try {
            ActivityManager manager = getSystemService(ActivityManager.class);
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                // The app task whose persistent id equals this activity's task id is the one
                // holding this cover.
                if (task.getTaskInfo().persistentId == getTaskId()) {
                    task.finishAndRemoveTask();
                    // Returning here skips finish(), since the whole task is already being
                    // removed.
                    return;
                }
            }
        } catch (RuntimeException e) {
            // finish() below is enough
        }
        // Reached when no app task matched or the lookup threw.
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b_2.r(getWindow());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // One color serves the image background and both objects built below.
        int color = getColor(R.color.bar);
        ImageView splash = new ImageView(this);
        splash.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splash.setImageBitmap(y_2.a(this, R.drawable.splash));
        splash.setBackgroundColor(color);
        // the image keeps the size it was drawn in
        splash.setScaleType(ImageView.ScaleType.CENTER);
        a_2 top = new a_2(2, color);
        a_2 bottom = new a_2(8, color);
        FrameLayout host = new FrameLayout(this);
        host.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Object[] edges = { top, bottom };
        for (int i = 0; i < 2; i++) {
            if (edges[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
        d0.d frame = new d0.d(this, new g_2(edges, 2));
        host.addView(frame);
        frame.setVisibility(View.VISIBLE);
        frame.addView(splash);
        setContentView(host);
        // Set only after the content view is in place.
        instance = this;
        if (repeatSplash) {
            // With repeatSplash set, CoverTask runs twice: once here at 120 ms and again at four
            // seconds.
            timeoutHandler.postDelayed(new CoverTask(5, this), 120L);
        }
        // and in any case after four seconds
        timeoutHandler.postDelayed(new CoverTask(5, this), 4000L);
    }

    @Override
    public final void onDestroy() {
        // Drops both scheduled tasks so neither runs after destruction.
        timeoutHandler.removeCallbacksAndMessages(null);
        // A newer cover that has already replaced instance stays registered.
        if (instance == this) instance = null;
        super.onDestroy();
    }

}
