// Stand-in for androidx emoji2's default config factory, only the member this app calls: a config for the
// phone's emoji font provider, or null when it has none.
package app.emoji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.provider.FontRequest;

import androidx.emoji2.text.q_2;
import androidx.emoji2.text.r_2;

import java.util.List;

public final class FontConfigLoader {
    public static r_2 create(Context context) {
        List<ResolveInfo> found = context.getPackageManager().queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        if (found.isEmpty()) return null;
        ProviderInfo provider = found.get(0).providerInfo;
        return new r_2(new q_2(context, new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font")));
    }
}
