// The phone's WebView: Robolectric's, which keeps the scripts the app runs that wait for the page's answer, in order,
// until the page answers them with `answer <value>`; and the id in the last eliasShare("…") the app ran ($share). It fills
// the room its layout gives it, as a WebView does (Robolectric's measures nothing).
package elias.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class Page extends ShadowWebView {

    private static final Pattern SHARE = Pattern.compile("eliasShare\\(\"([^\"]*)\"\\)");

    /** The scripts that wait for the page's answer, oldest first. */
    static final List<Waiting> waiting = Collections.synchronizedList(new ArrayList<>());
    static volatile String share;

    @RealObject
    WebView real;

    record Waiting(String script, ValueCallback<String> callback) {
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) waiting.add(new Waiting(script, callback));
        Matcher m = SHARE.matcher(script);
        if (m.find()) share = m.group(1);
    }

    @Implementation
    protected void onMeasure(int width, int height) {
        reflector(Frame.class, real).setMeasuredDimension(View.getDefaultSize(0, width), View.getDefaultSize(0, height));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(Frame.class, real).setFrame(left, top, right, bottom);
    }

    /** A View's own measure and frame, which a WebView leaves to its renderer. */
    @ForType(View.class)
    interface Frame {
        void setMeasuredDimension(int width, int height);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
