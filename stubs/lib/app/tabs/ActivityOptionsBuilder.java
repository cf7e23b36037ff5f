// Stand-in for the browser library's Custom Tabs intent builder (CustomTabsIntent.Builder), only the members
// this app calls.
package app.tabs;

import android.content.Intent;
import android.os.Bundle;

import app.insets.IntentOptionsPair;
import app.ui.ToolbarColorParams;

public final class ActivityOptionsBuilder {
    public final Object intent = new Intent(Intent.ACTION_VIEW);
    public final Object colorParams = new ToolbarColorParams();

    /** The tab's intent (first) and start options (second, none here). */
    public IntentOptionsPair build() {
        Intent tab = (Intent) intent;
        Bundle session = new Bundle();
        // A Custom Tabs intent carries a session entry, here without a session.
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        tab.putExtras(session);
        int color = ((ToolbarColorParams) colorParams).toolbarColor;
        if (color != 0) tab.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", color);
        return new IntentOptionsPair(tab, null, 0);
    }
}
