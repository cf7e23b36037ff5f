// Stand-in for the Android browser helper's shortcut trampoline, only the member this app reads.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;

public class ShortcutTrampolineActivity extends Activity {
    public static int a;
}
