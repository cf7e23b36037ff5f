package foreground;

import android.app.Notification;
import android.app.Service;

// The typed foreground start of API 29.
public abstract class ForegroundCompat {

    public static void startForegroundWithType(Service service, Notification note, int type) {
        // The same id as the plain start.
        service.startForeground(922023, note, type);
    }
}
