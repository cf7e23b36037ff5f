// Stand-in for androidx's font file description (FontsContractCompat.FontInfo), only the members this app reads.
package app.fonts;

public final class FontInfo {
    public int weight;
    public boolean italic;
}
