package au.com.calbenix.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The offline page, load failures, server errors and renderer crashes. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private static final String TOUR = "https://tourshell.example/tour/1";

    /**
     * The page is loaded as data rather than from a URL, so it is recognised by its base URL and
     * its text.
     */
    private static boolean offline(MainActivity activity) {
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf(Host.webView(activity)).getLastLoadDataWithBaseURL();
        return page != null && page.baseUrl.equals("https://tourshell.example/offline")
                && page.data.contains("cannot reach the internet");
    }

    /**
     * Advances the main looper's clock by millis, running every task that falls due within it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Online, launched and past the first page, so the later failures hit a settled activity.
     */
    private static MainActivity onlineAtTour() {
        Host.online();
        MainActivity activity = Host.activity(null).setup().get();
        Host.finish(activity, "https://tourshell.example/app");
        return activity;
    }

    @Test
    public void noNetworkShowsTheOfflinePage() {
        // Before any network is set up, a launch goes straight to the offline page.
        assertTrue(offline(Host.activity(null).setup().get()));
        Host.online();
        MainActivity activity = Host.activity(null).setup().get();
        // INTERNET without VALIDATED does not bring up the offline page within 1200 ms.
        Host.network(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        idle(1200);
        assertFalse(offline(activity));
        // Losing every capability brings the offline page within 2300 ms.
        Host.network();
        idle(2300);
        assertTrue(offline(activity));
    }

    @Test
    public void validatedLoadKeepsTheOfflinePageAway() {
        // Built while still offline, but set up only after going online.
        ActivityController<MainActivity> controller = Host.activity(null);
        Host.online();
        controller.setup();
        // 3.5 s on a validated connection and the offline page never appears.
        idle(3500);
        assertFalse(offline(controller.get()));
        Host.finish(controller.get(), "https://tourshell.example/app");
        // Once the app page has finished, losing the network and then pausing and resuming does
        // not bring back the offline page.
        Host.network();
        controller.pause().resume();
        assertFalse(offline(controller.get()));
    }

    @Test
    public void failedLoadIsRetriedOnceThenShowsOfflinePage() {
        MainActivity activity = onlineAtTour();
        WebViewClient client = Host.client(activity);
        WebView webView = Host.webView(activity);
        client.onReceivedError(webView, Host.request(TOUR, true), null);
        Host.finish(activity, TOUR); // the failed page still reports finished
        // The retry comes 700 ms after the failure: at 699 ms nothing has reloaded, and one more
        // millisecond loads the tour URL again.
        idle(699);
        assertEquals("https://tourshell.example/app", Host.lastLoaded(activity));
        idle(1);
        assertEquals(TOUR, Host.lastLoaded(activity));
        assertFalse(offline(activity));
        // A second failure of the same URL skips the retry and shows the offline page.
        client.onReceivedError(webView, Host.request(TOUR, true), null);
        assertTrue(offline(activity));
    }

    @Test
    public void failedLoadWithNoNetworkShowsOfflinePageAtOnce() {
        MainActivity activity = onlineAtTour();
        // With no network there is no point retrying, so the offline page shows straight away.
        Host.network();
        Host.client(activity).onReceivedError(Host.webView(activity), Host.request(TOUR, true),
                null);
        assertTrue(offline(activity));
    }

    @Test
    public void failureOfALoadTheAppReplacedIsIgnored() {
        Host.online();
        ActivityController<MainActivity> controller = Host.activity(null).setup();
        // The new link replaces the app page; the error that follows is for the replaced app URL,
        // so it causes neither a retry nor the offline page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TOUR)));
        idle(0);
        Host.client(controller.get()).onReceivedError(Host.webView(controller.get()),
                Host.request("https://tourshell.example/app", true), null);
        idle(700);
        assertEquals(TOUR, Host.lastLoaded(controller.get()));
        assertFalse(offline(controller.get()));
    }

    /**
     * The main flag decides whether the failure belongs to the page itself or to one of its
     * resources.
     */
    private static void httpError(MainActivity activity, String url, boolean main, int status) {
        Host.client(activity).onReceivedHttpError(Host.webView(activity),
                Host.request(url, main),
                new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
    }

    @Test
    public void serverErrorClearsCacheAndReloadsOnce() {
        MainActivity activity = onlineAtTour();
        // A 503 clears the cache; the reload comes 250 ms after the failed page reports finished.
        httpError(activity, TOUR, true, 503);
        assertTrue(shadowOf(Host.webView(activity)).wasClearCacheCalled());
        Host.finish(activity, TOUR);
        idle(250);
        assertEquals(TOUR, Host.lastLoaded(activity));
        assertFalse(offline(activity));
        // A second 503 gets no further reload and shows the offline page.
        httpError(activity, TOUR, true, 503);
        assertTrue(offline(activity));
    }

    @Test
    public void otherHttpErrorsShowOfflinePageAndSubresourcesAreDropped() {
        MainActivity activity = onlineAtTour();
        // A failed image on the page does not clear the cache or replace the page.
        httpError(activity, TOUR + "/map.png", false, 500);
        assertFalse(shadowOf(Host.webView(activity)).wasClearCacheCalled());
        assertFalse(offline(activity));
        // A main-frame 404 is not retried and goes straight to the offline page.
        httpError(activity, TOUR, true, 404);
        assertTrue(offline(activity));
    }

    /** The renderer dies and its posted work runs. Android's recreate() keeps the intent that
     *  setIntent gave; Robolectric's controller keeps its first one unless it is handed on. */
    private static void crash(ActivityController<MainActivity> controller) {
        WebView webView = Host.webView(controller.get());
        // Returning true tells the WebView the app has handled the crash, which keeps the app's
        // process alive.
        assertTrue(Host.client(controller.get()).onRenderProcessGone(webView, null));
        // Runs just the posted recreate, so the intent can be passed on before the rest runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ReflectionHelpers.setField(controller, "intent", controller.get().getIntent());
        idle(0);
        // The crashed WebView is destroyed rather than reused.
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void rendererCrashReloadsTheLastPageOrTheGuideInANewWebView() {
        Host.online();
        ActivityController<MainActivity> controller = Host.activity(null).setup();
        // Loaded directly, so the WebView records the tour as its URL to restore after the crash.
        Host.webView(controller.get()).loadUrl(TOUR);
        crash(controller);
        Host.finish(controller.get(), "https://tourshell.example/app");
        assertEquals(TOUR, Host.lastLoaded(controller.get()));
        // With no URL recorded, the next crash falls back to the app page.
        ReflectionHelpers.setField(shadowOf(Host.webView(controller.get())), "originalUrl", null);
        crash(controller);
        Host.finish(controller.get(), "https://tourshell.example/app");
        assertEquals("https://tourshell.example/app", Host.lastLoaded(controller.get()));
    }
}
