// The system's installer for the phone: a session the app commits waits for the installer's answer, which the phone gives
// with `installer <status>`, instead of Robolectric's own at once with no status.
package elias.phone;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class Installer extends ShadowPackageInstaller.ShadowSession {

    /** The sessions committed, in order, each with the status receiver the app gave. */
    static final Map<Integer, IntentSender> committed = Collections.synchronizedMap(new LinkedHashMap<>());

    @Implementation
    protected void commit(IntentSender status) {
        committed.put(ReflectionHelpers.getField(this, "sessionId"), status);
    }
}
