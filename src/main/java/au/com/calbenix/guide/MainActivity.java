package au.com.calbenix.guide;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MainActivity extends BridgeActivity {
    private long overrideAt;
    private String pendingStart;
    private boolean everLoaded;
    private static final int NET_NONE = 0;
    private static final int NET_UNVALIDATED = 1;
    private static final int NET_OK = 2;
    private static final String HOST_SUFFIX = "tourshell.example";
    private static final String PREFS = "guide_shell";
    private static final String LAST_URL = "last_url";
    private static final String ACCESS_TOKEN = "access_token";

    /** The access token carried as the ?t= query parameter. */
    private static String tokenOf(String url) {
        try {
            String t = Uri.parse(url).getQueryParameter("t");
            // A token shorter than 8 characters counts as absent, and so does any URL that fails
            // to parse.
            return (t != null && t.length() >= 8) ? t : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(BackgroundGeoPlugin.class);
        super.onCreate(savedInstanceState);
        // The WebView's client is installed before openFrom, so the first page's onPageFinished
        // goes through it and can pick up pendingStart.
        setUpWebView();
        openFrom(getIntent(), true);

        // Check for a dead network from outside the WebView shortly after start.
        Handler watch = new Handler(getMainLooper());
        watch.postDelayed(new Runnable() { public void run() { offlineIfNoNetwork(); } }, 1200);
        watch.postDelayed(new Runnable() { public void run() { offlineIfNoNetwork(); } }, 3500);
    }

    // Host allow-list.
    private boolean isOurs(Uri u) {
        // A null URI or host becomes "", which never matches. The leading dot makes
        // "a.tourshell.example" match but "xtourshell.example" not.
        String host = (u == null || u.getHost() == null) ? "" : u.getHost().toLowerCase();
        return host.equals(HOST_SUFFIX) || host.endsWith("." + HOST_SUFFIX);
    }

    private static final String OFFLINE_URL = "https://tourshell.example/offline";
    private String offlineHtml; // cached error page, loaded at most once
    private boolean offlineShown;
    private String retriedUrl;   // last origin URL we already retried once
    private int clientTries;
    private String cacheClearedFor; // url we already cache-cleared for a 5xx
    private boolean loadFailed;     // the page about to finish failed; keep the guards above

    // Three states: no network, connected but not validated, and validated.
    private int networkState() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager the state reads as NET_OK, so no offline page is ever
            // forced from here.
            if (cm == null) return NET_OK;
            Network n = cm.getActiveNetwork();
            if (n == null) return NET_NONE;
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return NET_NONE;
            }
            return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    ? NET_OK : NET_UNVALIDATED;
        } catch (Exception e) {
            return NET_OK; // Ambiguous means leave it alone.
        }
    }

    private void offlineIfNoNetwork() {
        // Runs at 1200 ms and 3500 ms after create and on every resume. It does nothing once a
        // page has loaded on a validated network or while the offline page is up.
        if (everLoaded || offlineShown || networkState() != NET_NONE) return;
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;
        // Drops the remembered start, so the offline page finishing does not navigate away from
        // it.
        pendingStart = null;
        showOffline(webView);
    }

    private void showOffline(WebView webView) {
        try {
            // The asset is read at most once. On an IOException nothing is shown and offlineShown
            // keeps its old value.
            if (offlineHtml == null) {
                InputStream in = getAssets().open("public/error.html");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                offlineHtml = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            // Set before loading, so the periodic checks do not stack further offline loads.
            offlineShown = true;
            // Anchor the base to the app origin.
            webView.loadDataWithBaseURL(OFFLINE_URL, offlineHtml, "text/html", "utf-8", null);
        } catch (IOException e) {
        }
    }

    private void setUpWebView() {
        Bridge bridge = getBridge();
        if (bridge == null) {
            // The bridge may not exist yet; retry shortly, a bounded number of times.
            if (clientTries++ < 40) {
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    public void run() { setUpWebView(); }
                }, 50);
            }
            return;
        }
        // Expose the shell version to the page as window.SGAshell.version().
        try {
            final String shellVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            // The interface becomes visible to page scripts from the next page load on.
            bridge.getWebView().addJavascriptInterface(new Object() {
                @JavascriptInterface
                public String version() { return shellVersion; }
            }, "SGAshell");
        } catch (Exception ignored) {}
        // Downloads are handed to the external browser.
        try {
            bridge.getWebView().setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String u, String ua, String cd, String mime,
                                            long len) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(i);
                        // The toast appears only when startActivity did not throw.
                        Toast.makeText(MainActivity.this,
                                "Opening your browser to download the update",
                                Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            // Web links to other hosts open in the system browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                // Any navigation, ours included, discards the remembered start.
                pendingStart = null; // a live navigation supersedes a remembered start
                Uri u = request.getUrl();
                // Our host and non-http(s) schemes fall through to the bridge's own handling.
                if (u != null && !isOurs(u)) {
                    String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
                    if (scheme.equals("http") || scheme.equals("https")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, u);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MainActivity.this.startActivity(i);
                        } catch (Exception ignored) {
                            // No browser available — nothing useful to do.
                        }
                        // Returning true cancels the navigation inside the WebView.
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Load failures on our host: show the offline page when there is no
            // network, otherwise retry once after a short delay.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (failingUrl != null && isOurs(Uri.parse(failingUrl))) {
                    if (networkState() == NET_NONE) {
                        showOffline(view);
                    } else if (System.currentTimeMillis() - overrideAt < 4000) {
                        // A load we just issued replaced this one; not a real failure.
                    } else if (!failingUrl.equals(retriedUrl)) {
                        retriedUrl = failingUrl;
                        loadFailed = true;
                        view.postDelayed(new Runnable() {
                            public void run() { view.loadUrl(failingUrl); }
                        }, 700);
                    } else {
                        showOffline(view); // second failure of the same URL
                    }
                } else if (failingUrl == null || isOurs(Uri.parse(failingUrl))) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Subresource failures, and main-frame failures on other hosts, go to the bridge
                // unchanged.
                if (request.isForMainFrame() && isOurs(request.getUrl())) {
                    if (networkState() == NET_NONE) {
                        showOffline(view);
                        return;
                    }
                    // A load we just issued replaced this one; not a real failure.
                    if (System.currentTimeMillis() - overrideAt < 4000) return;
                    final String failed = request.getUrl().toString();
                    // Each URL gets one delayed retry. retriedUrl is only cleared when a page on
                    // our host finishes without failing, so a second failure shows the offline
                    // page.
                    if (retriedUrl != null && retriedUrl.equals(failed)) {
                        showOffline(view); // second failure of the same URL
                    } else {
                        retriedUrl = failed;
                        loadFailed = true;
                        view.postDelayed(new Runnable() {
                            public void run() { view.loadUrl(failed); }
                        }, 700);
                    }
                } else if (!request.isForMainFrame() || isOurs(request.getUrl())) {
                    super.onReceivedError(view, request, error);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isOurs(Uri.parse(url)) && !loadFailed) {
                    retriedUrl = null;      // a real load succeeded: forget old failures
                    cacheClearedFor = null; // .. and old server errors
                }
                loadFailed = false;
                // The offline page is loaded with OFFLINE_URL as its base, which ends in
                // "/offline". Any other finished page therefore clears offlineShown and lets the
                // offline checks run again.
                boolean overlay = url != null && url.endsWith("/offline");
                offlineShown = overlay;
                // Tell the loaded page which build this is.
                try {
                    String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    view.evaluateJavascript("window.SGAshellVersion='" + v + "';"
                            + "try{document.dispatchEvent(new Event('sgashell'));}catch(e){}", null);
                } catch (Exception ignored) {}
                // Load the start URL remembered at launch, unless there is no network.
                if (pendingStart != null) {
                    final String next = pendingStart;
                    pendingStart = null;
                    // Stamped before posting the remembered start, so the error callbacks ignore
                    // the cancelled in-flight page for the next 4000 ms instead of retrying it or
                    // showing the offline page.
                    overrideAt = System.currentTimeMillis();
                    view.post(new Runnable() {
                        public void run() {
                            // The network is re-checked when the post runs. The offline page
                            // replaces the remembered start only if no validated load has happened
                            // yet.
                            if (networkState() == NET_NONE && !everLoaded) { showOffline(view); return; }
                            view.loadUrl(next);
                        }
                    });
                }
                // everLoaded is set only on a validated network. Once it is true, neither the
                // startup checks nor the remembered-start check replace a page with the offline
                // page.
                if (isOurs(Uri.parse(url)) && !overlay) {
                    int state = networkState();
                    if (state == NET_OK) {
                        everLoaded = true;
                    } else if (state == NET_NONE && !everLoaded) {
                        showOffline(view);
                    }
                    // UNVALIDATED leaves everLoaded alone.
                }
            }

            // A 5xx on our host: clear the cache and reload once. Any other main-frame
            // HTTP error shows the offline page.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                if (!isOurs(request.getUrl())) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    return;
                }
                // No response means status 0, which falls through to the offline page.
                int status = errorResponse != null ? errorResponse.getStatusCode() : 0;
                final String failed = request.getUrl().toString();
                // Subresource HTTP errors on our host are dropped without reaching the bridge.
                if (!request.isForMainFrame()) {
                    return;
                } else if (status >= 500 && !failed.equals(cacheClearedFor)) {
                    cacheClearedFor = failed;
                    loadFailed = true;
                    overrideAt = System.currentTimeMillis(); // our loadUrl cancels the in-flight one
                    try { view.clearCache(true); } catch (Exception ignored) {}
                    view.postDelayed(new Runnable() {
                        public void run() { view.loadUrl(failed); }
                    }, 250);
                } else {
                    showOffline(view);
                }
            }

            // The renderer process died: the dead WebView can't be used again, so the activity is
            // rebuilt with a new one (the old is destroyed with the bridge) and the last known URL
            // is opened there like a tapped link.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                final String last = view.getUrl();
                view.post(new Runnable() {
                    public void run() {
                        try {
                            // When the WebView has no URL, the /app page on our host is loaded
                            // instead.
                            setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    last != null ? last : "https://" + HOST_SUFFIX + "/app")));
                            recreate();
                        } catch (Exception ignored) {}
                    }
                });
                // Returning true keeps the app process alive after the renderer dies.
                return true; // handled here
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest link.
        setIntent(intent);
        openFrom(intent, false);
    }

    /** Open a guide link from a launch or a tapped link. On a cold start the URL is
     *  remembered and loaded once the first page has finished. */
    private void openFrom(Intent intent, boolean coldStart) {
        String target = null;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            Uri u = intent.getData();
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            // Same host rule as isOurs. Links for other hosts are neither opened nor remembered.
            if (host.equals(HOST_SUFFIX) || host.endsWith("." + HOST_SUFFIX)) {
                target = u.toString();
            }
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (target != null) {
            // Remember the tapped link (incl. ?t=), and persist its token so a later
            // bare launch can rebuild a tokened URL.
            prefs.edit().putString(LAST_URL, target).apply();
            String t = tokenOf(target);
            if (t != null) prefs.edit().putString(ACCESS_TOKEN, t).apply();
        } else if (coldStart) {
            // App-icon launch: resume wherever the reader last was, with a token.
            target = prefs.getString(LAST_URL, null);
            if (target != null && tokenOf(target) == null) {
                String t = prefs.getString(ACCESS_TOKEN, null);
                if (t != null) {
                    target += (target.indexOf('?') >= 0 ? "&" : "?") + "t=" + t;
                }
            }
        }
        if (target == null) return;
        final String url = target;
        final WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        // Without a WebView the link is not opened now, though a tapped link is already saved for
        // the next icon launch.
        if (wv == null) return;
        if (coldStart) {
            // Loaded from onPageFinished.
            pendingStart = url;
        } else {
            // A warm link replaces the current page. The stamp stops the cancelled load from
            // counting as a failure.
            overrideAt = System.currentTimeMillis();
            wv.post(new Runnable() {
                public void run() { wv.loadUrl(url); }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keep the page and its timers running while a tour is active.
        if (LocationService.isTourRunning()) {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                wv.onResume();
                wv.resumeTimers();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning from Settings updates or re-arms the notice.
        checkPermissions();
        offlineIfNoNetwork();
    }

    private boolean permissionNoticeShown = false;

    /** Location feeds the guide, and notifications keep the tour badge shown.
     *  If either is missing, explain it and offer the app settings. */
    private void checkPermissions() {
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean notifying = NotificationManagerCompat.from(this).areNotificationsEnabled();
        // Clearing the flag lets a later loss of either permission show the notice again.
        if (granted && notifying) {
            permissionNoticeShown = false;
            return;
        }
        // Show the notice only once until it is answered.
        if (permissionNoticeShown) return;
        permissionNoticeShown = true;

        String message;
        if (!granted && !notifying) {
            message = "This guide needs two things to work.\n\n"
                + "Location \u2014 it is how the guide knows which place you are passing. "
                + "Choose \"Allow all the time\" or \"While using the app\".\n\n"
                + "Notifications \u2014 the tour badge in your status bar. Android keeps "
                + "the guide alive while that badge is visible, and stops it when it is not.\n\n"
                + "Open Settings and turn both on.";
        } else if (!granted) {
            message = "Location is switched off for this app, so the guide cannot tell "
                + "which place you are passing and will stay silent.\n\n"
                + "Open Settings \u2192 Permissions \u2192 Location and choose "
                + "\"Allow all the time\" or \"While using the app\".";
        } else {
            message = "Notifications are blocked for this app.\n\n"
                + "The guide shows a \"Tour running\" badge while it works, and Android "
                + "keeps the guide alive only while that badge can be shown. With "
                + "notifications blocked the stories stop the moment your screen goes "
                + "dark.\n\n"
                + "Open Settings and allow notifications.";
        }

        new AlertDialog.Builder(this)
            .setTitle("Self Guided App needs permission")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Open settings", (dialog, which) -> {
                // Re-arm so the check can show again on return.
                permissionNoticeShown = false;
                openAppSettings();
            })
            .setNegativeButton("Not now", (dialog, which) -> dialog.dismiss())
            .show();
    }

    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // No settings screen available.
        }
    }
}
