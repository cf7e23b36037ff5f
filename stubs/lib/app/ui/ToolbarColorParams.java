// Stand-in for a library holder the app reaches through this one name (Custom Tabs colour parameters, a stored
// token's contents, a font request's result), only the members it uses.
package app.ui;

import android.graphics.Typeface;

public final class ToolbarColorParams {
    public int toolbarColor;
    public Object contents;

    /** Keeps the loaded font as the contents. */
    public void onFontLoaded(Typeface typeface) {
        contents = typeface;
    }
}
