package au.com.calbenix.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start: Robolectric is the app's host here. Starts MainActivity as Android does, for an
 *  icon launch or, given -Dlink=URL, for that link; finishes each page that the WebView is asked
 *  to load, and prints the loads and any dialog. Not a test: the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host.online();
        ActivityController<MainActivity> controller =
                Host.activity(System.getProperty("link")).create();
        MainActivity activity = controller.get();
        String first = print(activity, null);
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        String loaded = print(activity, first);
        for (int page = 0; page < 5; page++) {
            Host.finish(activity, loaded);
            String next = print(activity, loaded);
            if (next.equals(loaded)) break;
            loaded = next;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(
                    androidx.appcompat.R.id.alertTitle)).getText());
            System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }

    private static String print(MainActivity activity, String before) {
        String url = Host.lastLoaded(activity);
        if (!url.equals(before)) System.out.println("WebView loads " + url);
        return url;
    }
}
