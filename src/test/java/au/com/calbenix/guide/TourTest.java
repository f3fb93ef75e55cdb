/*
 * Tests of the tour, end to end. The page calls BackgroundGeo through Capacitor's androidBridge,
 * which starts or stops LocationService. The running service posts the "Tour running" foreground
 * notification, and a simulated GPS fix reaches the page as evaluated JavaScript carrying
 * latitude, longitude, accuracy and time. MainActivity keeps the WebView resumed across a pause
 * only while the service reports a running tour.
 */
package au.com.calbenix.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The page calls a BackgroundGeo method through the bridge, as Capacitor's script does. */
    private static void page(MainActivity activity, String method, String options) {
        ((MessageHandler) shadowOf(Host.webView(activity)).getJavascriptInterface("androidBridge"))
                .postMessage("{\"type\":\"message\",\"callbackId\":\"" + method
                        + "\",\"pluginId\":\"BackgroundGeo\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        // The bridge may run the call and its reply on different loopers, so every known looper is
        // idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    @Test
    public void pageStartsAndStopsTheTourService() {
        // No permission is needed here; start only has to ask for the service, which shows up as
        // the next started service.
        MainActivity activity = Host.activity(null).setup().get();
        page(activity, "start", "{}");
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        page(activity, "stop", "{}");
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tourRunsInForegroundAndHandsLocationsToThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Host.activity(null).setup().get();
        // Without a registered "location" listener, notifyListeners would have no page to reach.
        page(activity, "addListener", "{\"eventName\":\"location\"}");
        // Built directly rather than through the plugin, then started with flags 0 and start id 1.
        ServiceController<LocationService> tour =
                Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertTrue(LocationService.isTourRunning());
        assertEquals("Tour running", shadowOf(tour.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-37.81);
        here.setLongitude(144.96);
        here.setAccuracy(5);
        here.setTime(1700000000000L);
        // The fix goes to listeners registered for GPS, which is the service; the service then
        // calls deliver.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        // Runs the posted work that passes the event on to the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(Host.webView(activity)).getLastEvaluatedJavascript();
        // Checked by substrings because the rest of the script is Capacitor's event wrapper.
        assertTrue(js, js.contains("\"latitude\":-37.81") && js.contains("\"longitude\":144.96")
                && js.contains("\"accuracy\":5") && js.contains("\"time\":1700000000000"));

        // Destroying runs onDestroy, which clears the flag and stops the foreground notification.
        tour.destroy();
        assertFalse(LocationService.isTourRunning());
        assertTrue(shadowOf(tour.get()).isForegroundStopped());
    }

    @Test
    public void pauseKeepsTheWebViewRunningOnlyDuringATour() {
        ActivityController<MainActivity> controller = Host.activity(null).setup();
        WebView webView = Host.webView(controller.get());
        // The shadow's flag is cleared so that only calls made after this point count.
        ReflectionHelpers.setField(shadowOf(webView), "onResumeCalled", false);
        // With no tour running, pausing does not call onResume on the WebView.
        controller.pause();
        assertFalse(shadowOf(webView).wasOnResumeCalled());

        // A started service sets isTourRunning, and that flag is what the activity's pause
        // consults.
        ServiceController<LocationService> tour =
                Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        controller.resume();
        ReflectionHelpers.setField(shadowOf(webView), "onResumeCalled", false);
        controller.pause();
        // During a tour, pause calls onResume on the WebView so that it keeps running in the
        // background.
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        // Clears the static running flag before the next test.
        tour.destroy();
    }
}
