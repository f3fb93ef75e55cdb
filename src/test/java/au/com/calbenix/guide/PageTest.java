/*
 * Tests of what the shell tells the page and the reader. A JavaScript interface named SGAshell
 * offers version(), which returns "1.0". After the page finishes, a script sets
 * window.SGAshellVersion and dispatches an sgashell event. A dialog names whichever of location
 * permission and notifications is missing, and its positive button opens this app's settings
 * screen.
 */
package au.com.calbenix.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the shell tells the page and the reader: its version, and the permission notice. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pageIsToldTheShellVersion() throws Exception {
        MainActivity activity = Host.activity(null).setup().get();
        // The interface object is reached by reflection, and setAccessible lets the call through
        // even when its class is not public.
        Object shell = shadowOf(Host.webView(activity)).getJavascriptInterface("SGAshell");
        java.lang.reflect.Method version = shell.getClass().getMethod("version");
        version.setAccessible(true);
        assertEquals("1.0", version.invoke(shell));
        Host.finish(activity, "https://tourshell.example/app");
        // The script is compared as exact text, so any change to it must be made here too.
        assertEquals("window.SGAshellVersion='1.0';"
                + "try{document.dispatchEvent(new Event('sgashell'));}catch(e){}",
                shadowOf(Host.webView(activity)).getLastEvaluatedJavascript());
    }

    /**
     * The message of the newest dialog, but only while it is showing; otherwise null.
     */
    private static String notice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Set before each launch, because the activity checks both during setup.
     */
    private void permissions(boolean location, boolean notifications) {
        if (location) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationsEnabled(notifications);
    }

    @Test
    public void noticeSaysWhatIsMissing() {
        // Each setup builds a fresh activity, and the newest dialog holds its notice. The four
        // cases are: both missing, location only, notifications only, and none.
        permissions(false, false);
        Host.activity(null).setup();
        assertTrue(notice().startsWith("This guide needs two things to work."));
        permissions(false, true);
        Host.activity(null).setup();
        assertTrue(notice().startsWith("Location is switched off for this app"));
        permissions(true, false);
        Host.activity(null).setup();
        assertTrue(notice().startsWith("Notifications are blocked for this app."));
        // The previous launch's dialog is still showing, so it is cleared before checking that no
        // notice appears.
        ShadowDialog.reset();
        permissions(true, true);
        Host.activity(null).setup();
        assertNull(notice());
    }

    @Test
    public void noticeShowsOnceAndOpensThisAppsSettings() {
        ActivityController<MainActivity> controller = Host.activity(null).setup();
        controller.pause().resume();
        // Pausing and resuming must not show a second copy of the notice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted, so the looper is idled before reading the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" followed by this app's package name.
        assertEquals("package:au.com.calbenix.guide", settings.getDataString());
    }
}
