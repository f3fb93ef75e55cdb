/*
 * Robolectric tests of where MainActivity sends links. A main-frame request to another host, over
 * http or https, is taken over and sent out as a browsable VIEW intent. A subdomain of the app's
 * host stays in the WebView. A download also goes to the browser, along with a toast telling the
 * reader so.
 */
package au.com.calbenix.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Other hosts and downloads go to the system browser. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next started activity, so each call checks exactly one launch; if nothing was
     * started, the null fails on getAction.
     */
    private void assertBrowserOpened(String url) {
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void otherHostsOpenInTheBrowserAndOursStays() {
        MainActivity activity = Host.activity(null).setup().get();
        for (String url : new String[] {"https://example.org/a", "http://example.org/b"}) {
            // A true result means the client took the load away from the WebView.
            assertTrue(Host.client(activity).shouldOverrideUrlLoading(Host.webView(activity),
                    Host.request(url, true)));
            assertBrowserOpened(url);
        }
        // Handing links off leaves the WebView on the first page it loaded.
        assertEquals("https://tourshell.example/app", Host.lastLoaded(activity));
        // A subdomain of the app's host counts as the app's own: false lets the WebView load it,
        // and no activity is started.
        assertFalse(Host.client(activity).shouldOverrideUrlLoading(Host.webView(activity),
                Host.request("https://a.tourshell.example/tour/2", true)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadOpensTheBrowserWithAToast() {
        MainActivity activity = Host.activity(null).setup().get();
        // The arguments are the URL, user agent, content disposition, MIME type and length; only
        // the URL matters for the intent.
        shadowOf(Host.webView(activity)).getDownloadListener().onDownloadStart(
                "https://tourshell.example/guide.apk", "agent", "", "application/octet-stream", 9);
        assertBrowserOpened("https://tourshell.example/guide.apk");
        assertEquals("Opening your browser to download the update",
                ShadowToast.getTextOfLatestToast());
    }
}
