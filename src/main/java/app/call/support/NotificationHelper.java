/*
 * Static pass-throughs, each making one platform call on what it is given, so callers reach the
 * newer APIs through one class. Channel ids tie the pieces together: builders made for
 * "elias_updates" or "elias_calls" post into the channels that updatesChannel and callsChannel
 * create, so the two must keep the same ids. Audio focus needs the same request object for
 * requesting and abandoning.
 */
package app.call.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.renvovel.elias.EliasApp;
import com.renvovel.elias.Push;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

// Calls into the newer notification, channel, audio-focus and java.time APIs.
public abstract class NotificationHelper {

  /**
   * Public visibility shows the whole notification on the lock screen, not a redacted one.
   */
  public static void showOnLockscreen(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }

  public static void describeCallChannel(NotificationChannel channel) {
    channel.setDescription("Elias calling you: a persona's reminder, answered with its voice");
  }

  public static void enableChannelVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  /**
   * This and updateNotificationBuilder both build for "elias_updates"; this one takes the app, the
   * other takes any Context.
   */
  public static Notification.Builder updateNotification(EliasApp app) {
    return new Notification.Builder(app, "elias_updates");
  }

  public static Notification.Builder pushNotification(Push svc, String channelId) {
    return new Notification.Builder(svc, channelId);
  }

  /**
   * Low importance means update notices arrive silently.
   */
  public static NotificationChannel updatesChannel() {
    return new NotificationChannel("elias_updates", "Updates",
        NotificationManager.IMPORTANCE_LOW);
  }

  public static void describeUpdateChannel(NotificationChannel channel) {
    channel.setDescription("A newer Elias for Android, ready to install");
  }

  /**
   * High importance lets a call sound and peek over the screen.
   */
  public static NotificationChannel callsChannel() {
    return new NotificationChannel("elias_calls", "Calls", NotificationManager.IMPORTANCE_HIGH);
  }

  /**
   * Only reads an existing channel; the manager returns null when it was never created.
   */
  public static NotificationChannel messagesChannel(NotificationManager notificationMgr) {
    return notificationMgr.getNotificationChannel("elias_messages");
  }

  /**
   * Transient gain asks for focus for a short stretch only.
   */
  public static AudioFocusRequest.Builder focusRequestBuilder() {
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
  }

  /**
   * The grant result is dropped, so callers can't tell whether focus was given.
   */
  public static void requestFocus(AudioManager audioManager, AudioFocusRequest focusRequest) {
    audioManager.requestAudioFocus(focusRequest);
  }

  public static Notification.Builder updateNotificationBuilder(Context context) {
    return new Notification.Builder(context, "elias_updates");
  }

  public static NotificationChannel getUpdatesChannel(NotificationManager notificationMgr) {
    return notificationMgr.getNotificationChannel("elias_updates");
  }

  /**
   * Keeps the date part only, in year-month-day form; the time of day is dropped.
   */
  public static String formatIsoDate(LocalDateTime dateTime) {
    return dateTime.format(DateTimeFormatter.ISO_LOCAL_DATE);
  }

  /**
   * The same instant, seen at offset zero.
   */
  public static OffsetDateTime toUtcDateTime(Instant instant) {
    return instant.atOffset(ZoneOffset.UTC);
  }

  // The notification times out after 45 seconds.
  public static void autoDismiss(Notification.Builder notif) {
    notif.setTimeoutAfter(45000L);
  }

  /**
   * Must get the same request object that requestFocus was given, or nothing is released.
   */
  public static void abandonFocus(AudioManager audioManager, AudioFocusRequest focusRequest) {
    audioManager.abandonAudioFocusRequest(focusRequest);
  }

  public static Notification.Builder callNotification(Context context) {
    return new Notification.Builder(context, "elias_calls");
  }
}
