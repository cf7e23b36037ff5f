/*
 * Foreground service that shows an ongoing microphone notice. Each start command makes sure the
 * notice channel exists and builds a notice whose tap reopens the app's LauncherActivity. It then
 * enters the foreground with a type chosen from the Android version and the RECORD_AUDIO
 * permission. When micActive is false it then leaves the foreground and stops; instance points at
 * the service from a successful foreground start until onDestroy.
 */
package com.renvovel.elias;

import foreground.ForegroundCompat;

import app.trusted.NotificationChannelHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import chat.elias.app.R;

public class MediaService extends Service {

    /**
     * volatile, so a write from any thread is seen by the next onStartCommand.
     */
    public static volatile boolean micActive;

    /**
     * Cleared in onDestroy only while it still points at that service.
     */
    public static MediaService instance;

    @Override
    public final IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager =
            getSystemService(NotificationManager.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && manager != null
            && NotificationChannelHelper.findChannel(manager) == null) {
            NotificationChannel channel =
                NotificationChannelHelper.createChannel();
            NotificationChannelHelper.configureChannel(channel);
            manager.createNotificationChannel(channel);
        }

        // A tap on the notice goes back to the app
        Intent open = new Intent(Intent.ACTION_MAIN)
            .setClassName(
                this, "com.google.androidbrowserhelper.trusted.LauncherActivity"
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder builder =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannelHelper.createBuilder(this)
                : new Notification.Builder(this);

        Notification note = builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Elias is using the microphone")
            .setContentText("Tap to go back to it")
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(
                this, 0, open,
                PendingIntent.FLAG_IMMUTABLE
            ))
            .build();

        try {
            // Example: API 30 with RECORD_AUDIO granted gives the microphone type; API 29, or API
            // 30 without the permission, gives media playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The microphone type needs Android 11 and the
                // permission; media playback otherwise
                ForegroundCompat.startForegroundWithType(
                    this, note,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && checkSelfPermission("android.permission.RECORD_AUDIO")
                            == PackageManager.PERMISSION_GRANTED
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                );
            } else {
                // Below API 29 no type is given; id 922023 differs from the old-app notice's
                // 922022, so neither replaces the other.
                startForeground(922023, note);
            }
        } catch (RuntimeException e) {
            // Refused the foreground: the service stops
            Log.w("EliasMedia", "not in the foreground: " + e.getMessage());
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the service after it is killed.
            return START_NOT_STICKY;
        }
        instance = this;

        // Nothing is using the microphone any more: the notice goes
        // away
        if (!micActive) {
            // STOP_FOREGROUND_REMOVE takes the notice down together with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

}
