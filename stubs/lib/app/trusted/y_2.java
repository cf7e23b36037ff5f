// Stand-in for the Android browser helper's bitmap loader, only the member this app calls.
package app.trusted;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class y_2 {
    /** The drawable resource as a bitmap. */
    public static Bitmap a(Context context, int res) {
        return BitmapFactory.decodeResource(context.getResources(), res);
    }
}
