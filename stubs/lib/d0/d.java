// Stand-in for an androidx frame that paints colour bars over the system bars at the given sides, only the
// members this app calls.
package d0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Keeps window insets from each pass and, after children draw, paints each bar's colour over its
 * side's inset strip; other sides paint nothing.
 */
public class d extends FrameLayout {
    public final List bars;
    public final Rect insets = new Rect();

    public d(Context context, List bars) {
        super(context);
        this.bars = bars;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets in) {
        insets.set(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(), in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
        invalidate();
        return super.onApplyWindowInsets(in);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Paint paint = new Paint();
        int w = getWidth(), h = getHeight();
        for (Object o : bars) {
            a_2 bar = (a_2) o;
            paint.setColor(bar.color);
            switch (bar.side) {
                case 1: canvas.drawRect(0, 0, insets.left, h, paint); break;
                case 2: canvas.drawRect(0, 0, w, insets.top, paint); break;
                case 4: canvas.drawRect(w - insets.right, 0, w, h, paint); break;
                case 8: canvas.drawRect(0, h - insets.bottom, w, h, paint); break;
            }
        }
    }
}
