// Stand-in for the Android browser helper's delegation service (DelegationService), only the members this app
// calls: notifications the browser hands over are posted on a channel named as given, and extra commands go
// to CrashReasonProvider. The browser's binder protocol is not part of it; both are called directly.
package app.trusted;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public class c_2 extends Service {
    public final CrashReasonProvider commands = new CrashReasonProvider();

    /** False when notifications or the channel are switched off. */
    public boolean b(String tag, int id, Notification notification, String channelName) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        Notification.Builder builder = Notification.Builder.recoverBuilder(this, notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            if (manager.getNotificationChannel(channelName).getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            builder.setChannelId(channelName);
        }
        manager.notify(tag, id, builder.build());
        return true;
    }

    public Bundle extraCommand(String command, Bundle args) {
        return commands.handleExtraCommand(args, command);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
