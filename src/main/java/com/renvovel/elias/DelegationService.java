/*
 * Decides, from each notification's tag, how the site's notification is shown. A call tag rings
 * through CallNotifications when the phone is signed in. Otherwise it is reposted as an insistent
 * full-screen call that opens the call page. A chat tag for the chat the resumed shell shows is
 * dropped. A tag ending in a sound is reposted on that sound's channel from ensureSoundChannel,
 * and anything else goes to the inherited handling. The override returns true once it has posted
 * or dropped the notification, and false when notifications or the chosen channel are switched
 * off.
 */
package com.renvovel.elias;

import app.trusted.c_2;

import app.trusted.NotificationChannelHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import chat.elias.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.call.support.ApiClient;
import app.call.support.CallNotifications;
import app.call.support.UpdateManager;

import app.calls.CallInfo;

/** Shows the site's notifications: calls as ringing calls, and messages on a
 * channel of their own sound.
 */
public class DelegationService extends c_2 {

    /** The sound at the end of a tag, optionally marked soft: "...|soft|snd=frog".
     */
    public static final Pattern soundPattern = Pattern.compile("(\\|soft)?\\|snd=([a-z0-9_-]+)$");

    /** A call's tag ends in "call-" and its 12-character id.
     */
    public static final Pattern callIdPattern = Pattern.compile("call-([a-z0-9]{12})$");

    /** A chat's tag: "chat-" and the chat's id.
     */
    public static final Pattern chatTagPattern = Pattern.compile("chat-([^;|]+)(\\|[^;]*)?$");

    /** "frog" -> "Messages (Guiro)", "frog_soft" -> "Workflow runs (Guiro)".
     * A "_soft" sound is named after its base sound.
     */
    public static String soundLabel(String sound) {
        if (sound.equals("none")) return "Messages (silent)";
        if (sound.endsWith("_soft")) {
            return soundLabel(sound.substring(0, sound.length() - "_soft".length()))
                .replaceFirst("^Messages", "Workflow runs");
        }
        String phrase;
        switch (sound) {
            case "frog": phrase = "Guiro"; break;
            case "frog_short": phrase = "Guiro, short"; break;
            case "frog_twice": phrase = "Guiro, twice"; break;
            default: phrase = sound.replace('_', ' ');
        }
        return "Messages (" + Character.toUpperCase(phrase.charAt(0)) + phrase.substring(1) + ")";
    }

    /** Creates the channel for a sound the first time it is heard of, renames it
     * if the label has changed, and reports the channel id: null for a sound
     * that is not packaged in here.
     */
    public static String ensureSoundChannel(Service service, NotificationManager manager, String sound) {
        // One channel per sound name, e.g. "elias_sound_frog_short".
        String channelId = "elias_sound_" + sound;
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // an existing channel only gets its label corrected
        if (channel != null && !soundLabel(sound).contentEquals(channel.getName())) {
            channel.setName(soundLabel(sound));
            manager.createNotificationChannel(channel);
        }
        // An existing channel is reused as is, without checking the sound resource again.
        if (channel != null) return channelId;
        NotificationChannelHelper.prepare();
        channel = NotificationChannelHelper.createChannel(channelId, soundLabel(sound));
        // "none" gets a silenced channel rather than a sound.
        if (sound.equals("none")) {
            NotificationChannelHelper.silence(channel);
        } else if (service.getResources().getIdentifier(sound, "raw", service.getPackageName()) != 0) {
            channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + service.getPackageName() + "/raw/" + sound), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else {
            // the sound is not packaged in this app
            return null;
        }
        // Reached only for "none" or a packaged sound, so no channel is ever created without its
        // sound.
        manager.createNotificationChannel(channel);
        return channelId;
    }

    @Override
    public final boolean b(String tag, int id, Notification notification, String site) {
        Matcher callMatcher = callIdPattern.matcher(tag);
        // The pattern is anchored at the end, so find() only matches a tag ending in "call-" and
        // twelve lowercase letters or digits.
        boolean isCall = callMatcher.find();
        if (isCall && ApiClient.isSignedIn(this)) {
            // signed in: the app rings the call itself
            CharSequence callerSpan = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence textSpan = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // A title such as "X is calling" becomes "X"; a missing title or text becomes empty.
            String callerName = callerSpan != null ? callerSpan.toString().replaceFirst(" is calling$", "") : "";
            CallNotifications.showIncomingCall(this,
                new CallInfo(callMatcher.group(1), callerName, textSpan != null ? textSpan.toString() : "", ""));
            return true;
        }
        // find(0) searches the tag again from the start, so this branch is any call tag while the
        // phone is not signed in, on API 26 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && callMatcher.find(0)) {
            String callId = callMatcher.group(1);
            NotificationManager manager = getSystemService(NotificationManager.class);
            // With notifications off, nothing is posted and false is returned.
            if (manager == null || !manager.areNotificationsEnabled()) return false;
            CallNotifications.ensureChannel(this);
            // the call channel is switched off in the phone's settings
            if (NotificationChannelHelper.getCallChannel(manager).getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            // the call rings full screen and opens the call page
            Intent opener = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://" + getString(R.string.hostName) + "/app/?call=" + callId + "&apk="
                    + Uri.encode(UpdateManager.getVersionName(this)) + "&pkg=" + Uri.encode(getPackageName())),
                this, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The call id's hash is the request code, so each call gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of the same call's earlier one.
            PendingIntent open = PendingIntent.getActivity(this, callId.hashCode(), opener,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder ring = NotificationChannelHelper.applyCallStyle(NotificationChannelHelper.applyDefaults(
                Notification.Builder.recoverBuilder(this, notification))
                .setCategory(Notification.CATEGORY_CALL).setOngoing(true)
                .setContentIntent(open).setFullScreenIntent(open, true));
            Notification call = ring.build();
            // The insistent flag makes the sound repeat until the notification is cancelled or the
            // user looks at it.
            call.flags |= Notification.FLAG_INSISTENT;
            // The same tag and id are used, so the original notification's slot is reused.
            manager.notify(tag, id, call);
            return true;
        }
        // a chat's notification is dropped while the shell is resumed on that chat
        Matcher chatMatcher = chatTagPattern.matcher(tag);
        if (chatMatcher.find()) {
            String chatId = chatMatcher.group(1);
            // The drop needs all three: the shell resumed, a non-empty chat id, and that id equal
            // to Shell.pageInFront.
            if (Shell.resumed && !chatId.isEmpty() && chatId.equals(Shell.pageInFront)) return true;
        }
        Matcher matcher = soundPattern.matcher(tag);
        boolean soundMatched = matcher.find();
        // Hyphens become underscores to fit raw resource names. Example: "|soft|snd=frog-short"
        // gives "frog_short", then "frog_short_soft" when that file is packaged.
        String sound = soundMatched ? matcher.group(2).replace('-', '_') : "";
        // a soft sound uses its "_soft" variant when one is packaged
        if (soundMatched && matcher.group(1) != null && !sound.equals("none")
            && getResources().getIdentifier(sound + "_soft", "raw", getPackageName()) != 0) {
            sound = sound + "_soft";
        }
        // no channels before API 26, and no sound of our own: the default handling
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || sound.isEmpty() || sound.equals("default")) {
            return super.b(tag, id, notification, site);
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        String channelId = ensureSoundChannel(this, manager, sound);
        // A sound that is not packaged falls back to the inherited handling instead of a soundless
        // channel.
        if (channelId == null) return super.b(tag, id, notification, site);
        // the sound's channel is switched off in the phone's settings
        if (manager.getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // The original notification is rebuilt unchanged except for its channel.
        manager.notify(tag, id, Notification.Builder.recoverBuilder(this, notification)
            .setChannelId(channelId).build());
        return true;
    }

}
