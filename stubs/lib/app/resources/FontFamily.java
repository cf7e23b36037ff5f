// Stand-in for androidx's font family resource entry (FontResourcesParserCompat), only as the type this app's
// abstract typeface hook takes.
package app.resources;

public final class FontFamily {
}
