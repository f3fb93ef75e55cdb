/*
 * Connects the web page to the foreground location service. The page's start and stop calls start
 * or stop LocationService. The service hands each fix back through the static deliver, which
 * forwards it to page listeners as a "location" event. The static instance recorded in load is
 * what joins the two, so fixes that arrive before load has run are dropped.
 */
package au.com.calbenix.guide;

import android.content.Intent;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Lets the page start and stop the tour, and hands it each location as a "location" event. */
@CapacitorPlugin(name = "BackgroundGeo")
public class BackgroundGeoPlugin extends Plugin {
    /**
     * Set by load so that the static deliver can reach this instance's listeners.
     */
    private static BackgroundGeoPlugin loaded;

    @Override
    public void load() {
        loaded = this;
    }

    @PluginMethod
    public void start(PluginCall call) {
        // A service started this way must call startForeground soon after; LocationService does so
        // in onStartCommand.
        ContextCompat.startForegroundService(getContext(),
                new Intent(getContext(), LocationService.class));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), LocationService.class));
        call.resolve();
    }

    /** Called by LocationService for each location it receives. */
    static void deliver(Location l) {
        // With no loaded plugin there is no page to notify, so the fix is dropped.
        if (loaded == null) return;
        JSObject data = new JSObject();
        data.put("latitude", l.getLatitude());
        data.put("longitude", l.getLongitude());
        data.put("accuracy", l.getAccuracy());
        data.put("time", l.getTime());
        loaded.notifyListeners("location", data);
    }
}
