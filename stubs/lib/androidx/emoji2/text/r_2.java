// Stand-in for androidx emoji2's font config, only the member this app reads: its metadata loader.
package androidx.emoji2.text;

public final class r_2 {
    public final j_2 a;

    public r_2(j_2 a) {
        this.a = a;
    }
}
