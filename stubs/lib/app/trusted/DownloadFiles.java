// Stand-in for the Android browser helper's origin check, only the member this app calls.
package app.trusted;

import android.net.Uri;

import java.util.Objects;

public final class DownloadFiles {
    /** Same scheme, host and port. */
    public static boolean sameOrigin(Uri a, Uri b) {
        return Objects.equals(a.getScheme(), b.getScheme()) && Objects.equals(a.getHost(), b.getHost()) && a.getPort() == b.getPort();
    }
}
