package compat;

import android.content.pm.PackageInstaller;

// Install session settings of API 31.
public abstract class SessionParamsHelper {

    public static void configure(PackageInstaller.SessionParams params) {
        // The update of this app itself needs no tap, so it installs while the phone is idle.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
