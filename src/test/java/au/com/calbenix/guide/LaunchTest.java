package au.com.calbenix.guide;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void iconLaunchReopensLastPageWithSavedToken() {
        RuntimeEnvironment.getApplication().getSharedPreferences("guide_shell",
                Context.MODE_PRIVATE).edit()
                .putString("last_url", "https://tourshell.example/tour/3")
                .putString("access_token", "abcdefgh12").commit();
        Host.online();
        MainActivity activity = Host.activity(null).setup().get();
        assertEquals("https://tourshell.example/app", Host.lastLoaded(activity));
        Host.finish(activity, "https://tourshell.example/app");
        assertEquals("https://tourshell.example/tour/3?t=abcdefgh12", Host.lastLoaded(activity));
    }
}
