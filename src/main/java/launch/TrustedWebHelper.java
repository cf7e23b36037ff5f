package launch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * The old install (com.renvovel.elias) hands its launches to the new one (chat.elias.app) once
 * that is installed; and which browsers can open the app as a trusted web activity.
 */
public abstract class TrustedWebHelper {

    /** Whether this is the old install and the new one is on the phone too. */
    public static boolean isTrustedSession(Context ctx) {
        if (!"com.renvovel.elias".equals(ctx.getPackageName())) return false;
        try {
            ctx.getPackageManager().getPackageInfo("chat.elias.app", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The new install's launch intent carrying the link, if any; null when it can't be launched. */
    public static Intent trustedIntent(Context ctx, Uri data) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage("chat.elias.app");
        if (launch != null && data != null) launch.setData(data);
        return launch;
    }

    /** Whether pkg's Custom Tabs service supports the splash screens of trusted web activities. */
    public static boolean isTrustedPackage(Context ctx, String pkg) {
        for (ResolveInfo info : ctx.getPackageManager().queryIntentServices(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage(pkg), PackageManager.GET_RESOLVED_FILTER))
            if (info.filter != null && info.filter.hasCategory("androidx.browser.trusted.category.TrustedWebActivitySplashScreensV1")) return true;
        return false;
    }
}
