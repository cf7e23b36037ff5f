package app.trusted;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.call.support.NotificationHelper;

// Channels (API 26) of the calls, the messages, the sounds and the microphone notice.
public abstract class NotificationChannelHelper {

    public static NotificationChannel getCallChannel(NotificationManager nm) {
        // null until CallNotifications.ensureChannel has made it.
        return nm.getNotificationChannel("elias_calls");
    }

    public static NotificationChannel createMessagesChannel() {
        // High importance, as notes got before channels: they pop up with a sound.
        return new NotificationChannel("elias_messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
    }

    // Nothing has to be set up before a sound's channel is made.
    public static void prepare() {
    }

    // A message channel of its own sound, as important as the messages channel.
    public static NotificationChannel createChannel(String id, String label) {
        return new NotificationChannel(id, label, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void silence(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static Notification.Builder applyDefaults(Notification.Builder builder) {
        return builder.setChannelId("elias_calls");
    }

    // Rings no longer than the app's own calls do.
    public static Notification.Builder applyCallStyle(Notification.Builder builder) {
        NotificationHelper.autoDismiss(builder);
        return builder;
    }

    public static NotificationChannel findChannel(NotificationManager nm) {
        return nm.getNotificationChannel("elias_microphone");
    }

    public static NotificationChannel createChannel() {
        // Low importance: the notice makes no sound.
        return new NotificationChannel("elias_microphone", "Microphone", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("Shown while Elias is using the microphone");
    }

    public static Notification.Builder createBuilder(Context ctx) {
        // The same channel id as createChannel().
        return new Notification.Builder(ctx, "elias_microphone");
    }

    public static void startForegroundService(Context ctx, Intent intent) {
        ctx.startForegroundService(intent);
    }
}
