/*
 * Tests of how MainActivity picks its pages. It loads the app page first, and once that finishes
 * it opens the saved last page or the VIEW link, adding the saved token as the t parameter. Links
 * on the app's host or a subdomain are stored in the guide_shell preferences, and a token is kept
 * only if it is long enough. A link that arrives while the activity is running replaces the page.
 */
package au.com.calbenix.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The same preferences file the activity reads and writes, so tests can seed it and inspect
     * it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("guide_shell", Context.MODE_PRIVATE);

    @Before
    public void online() {
        // Every test starts with a validated internet connection, so the offline page never
        // replaces the loads.
        Host.online();
    }

    @Test
    public void iconLaunchReopensLastPageWithSavedToken() {
        prefs.edit().putString("last_url", "https://tourshell.example/tour/3")
                .putString("access_token", "abcdefgh12").commit();
        MainActivity activity = Host.activity(null).setup().get();
        assertEquals("https://tourshell.example/app", Host.lastLoaded(activity));
        Host.finish(activity, "https://tourshell.example/app");
        // The saved last_url with the saved token appended: "/tour/3" plus "?t=abcdefgh12".
        assertEquals("https://tourshell.example/tour/3?t=abcdefgh12", Host.lastLoaded(activity));
    }

    @Test
    public void guideLinkIsSavedAndOpenedAfterTheFirstPage() {
        String link = "https://a.tourshell.example/tour/7?t=abcdefgh12";
        // The link carries its own token, which is saved alongside the link itself.
        MainActivity activity = Host.activity(link).setup().get();
        Host.finish(activity, "https://tourshell.example/app");
        assertEquals(link, Host.lastLoaded(activity));
        assertEquals(link, prefs.getString("last_url", null));
        assertEquals("abcdefgh12", prefs.getString("access_token", null));
    }

    @Test
    public void shortTokenIsNotSaved() {
        // A seven-character token is refused while the ten-character one above is kept; the URL is
        // still saved.
        Host.activity("https://tourshell.example/tour/8?t=abcdefg").setup();
        assertEquals("https://tourshell.example/tour/8?t=abcdefg", prefs.getString("last_url", null));
        assertNull(prefs.getString("access_token", null));
    }

    @Test
    public void linkToAnotherHostIsNeitherOpenedNorSaved() {
        // "xtourshell.example" ends with the app host's text but is a different host, so the match
        // is not a plain text suffix.
        MainActivity activity = Host.activity("https://xtourshell.example/tour/7?t=abcdefgh12")
                .setup().get();
        Host.finish(activity, "https://tourshell.example/app");
        assertEquals("https://tourshell.example/app", Host.lastLoaded(activity));
        assertNull(prefs.getString("last_url", null));
        assertNull(prefs.getString("access_token", null));
    }

    @Test
    public void linkWhileRunningReplacesThePage() {
        ActivityController<MainActivity> controller = Host.activity(null).setup();
        Host.finish(controller.get(), "https://tourshell.example/app");
        // The new link's load is posted to the main looper, hence the idle before the check.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://tourshell.example/tour/9")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://tourshell.example/tour/9", Host.lastLoaded(controller.get()));
    }
}
