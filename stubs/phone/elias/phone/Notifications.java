// The phone's notification manager: Robolectric's, with the app's full-screen intent permission as the person sets it on
// Settings' "full screen notifications" screen (`allow` / `deny` there); off until then, as for an app not in the
// calling or alarm categories.
package elias.phone;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class Notifications extends ShadowNotificationManager {

    static volatile boolean fullScreen;

    @Implementation(minSdk = 34)
    protected boolean canUseFullScreenIntent() {
        return fullScreen;
    }
}
