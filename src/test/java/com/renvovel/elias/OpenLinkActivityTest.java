/*
 * Tests that the link activity turns an elias-link open link into a browsable VIEW intent only for
 * an http(s) url with a host, and starts nothing otherwise; ActionActivityTest.open launches it
 * with each link.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenLinkActivityTest {

    @Test
    public void onlyHttpLinksWithAHostOpenInTheBrowser() {
        Intent view = shadowOf(ActionActivityTest.open(OpenLinkActivity.class,
                "elias-link://open?url=" + Uri.encode("HTTP://example.org/a?b=1"))).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The scheme comes back lower-cased, while the path and query are kept as given.
        assertEquals("http://example.org/a?b=1", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Each value here lacks an http(s) scheme or a host, or is empty, so none may start an
        // activity; the value labels a failed assertion.
        for (String bad : new String[] {"javascript:alert(1)", "file:///sdcard/x", "https:///path", "intent://x#Intent;end", ""}) {
            assertNull(bad, shadowOf(ActionActivityTest.open(OpenLinkActivity.class,
                    "elias-link://open?url=" + Uri.encode(bad))).getNextStartedActivity());
        }
        // A link with no url parameter at all also starts nothing.
        assertNull(shadowOf(ActionActivityTest.open(OpenLinkActivity.class, "elias-link://open")).getNextStartedActivity());
    }
}
