// The phone's WebView: Robolectric's, which keeps the scripts the app runs that wait for the page's answer, in order,
// until the page answers them with `answer <value>`; and the id in the last eliasShare("…") the app ran ($share).
package elias.phone;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Page extends ShadowWebView {

    private static final Pattern SHARE = Pattern.compile("eliasShare\\(\"([^\"]*)\"\\)");

    /** The scripts that wait for the page's answer, oldest first. */
    static final List<Waiting> waiting = Collections.synchronizedList(new ArrayList<>());
    static volatile String share;

    record Waiting(String script, ValueCallback<String> callback) {
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) waiting.add(new Waiting(script, callback));
        Matcher m = SHARE.matcher(script);
        if (m.find()) share = m.group(1);
    }
}
