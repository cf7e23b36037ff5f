/*
 * Static helpers: small string and map builders, and a dialog built from the provider_unavailable
 * strings that finishes its activity once closed.
 */
package app.trusted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import app.binding.BindingFactory;

import chat.elias.app.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DialogUtils {
    /**
     * appendNumber(5, "id") returns "id5".
     */
    public static String appendNumber(int number, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(number);
        return sb.toString();
    }

    /**
     * Returns a mutable HashMap holding one entry.
     */
    public static HashMap singletonMap(Class cls, BindingFactory bindingFactory) {
        HashMap hashMap = new HashMap();
        hashMap.put(cls, bindingFactory);
        return hashMap;
    }

    /**
     * The map is copied before it is wrapped, so later changes to the argument do not show through
     * the returned read-only map.
     */
    public static Map unmodifiableCopy(HashMap hashMap) {
        return Collections.unmodifiableMap(new HashMap(hashMap));
    }

    /**
     * When findBrowser is true, browserName is replaced by the label of the first app that opens
     * http links. If no app does, the default-browser text is used.
     */
    public static void showBrowserUnavailableDialog(Activity activity, boolean findBrowser, String browserName) {
        if (findBrowser) {
            PackageManager packageManager = activity.getPackageManager();
            // Uri.fromParts("http", "", null) gives a scheme-only http URI, so the query matches
            // activities that open browsable http links. MATCH_UNINSTALLED_PACKAGES also lists
            // apps that were uninstalled but kept their data.
            List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(new Intent().setAction("android.intent.action.VIEW").addCategory("android.intent.category.BROWSABLE").setData(Uri.fromParts("http", "", null)), PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_UNINSTALLED_PACKAGES);
            String defaultBrowser = activity.getString(R.string.provider_unavailable_default_browser);
            if (!queryIntentActivities.isEmpty()) {
                browserName = queryIntentActivities.get(0).loadLabel(packageManager).toString();
            } else {
                browserName = defaultBrowser;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle(R.string.provider_unavailable_title);
        // An empty or null name, possible only when findBrowser is false, selects the message that
        // names no app.
        if (TextUtils.isEmpty(browserName)) {
            builder.setMessage(activity.getString(R.string.provider_unavailable_fallback_message));
        } else {
            builder.setMessage(activity.getString(R.string.provider_unavailable_message, new Object[]{browserName}));
        }
        builder.setPositiveButton(R.string.provider_unavailable_button_ok, new DismissClickListener()).setCancelable(true);
        // The dialog is cancelable, so every dismissal finishes the activity: the OK button, back,
        // or a tap outside.
        builder.setOnDismissListener(new FinishOnDismissListener(activity));
        builder.show();
    }
}
