/*
 * Foreground service that shows a low-importance ongoing notification, listens for GPS updates and
 * passes each fix to BackgroundGeoPlugin.deliver. onStartCommand sets up the channel, the
 * notification and the listener. onDestroy removes the listener and the notification. The static
 * running flag reports whether a tour is active, and a missing location permission makes the
 * service stop itself.
 */
package au.com.calbenix.guide;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** Runs the tour in the foreground, with a "Tour running" notification, and feeds GPS
 *  locations to BackgroundGeoPlugin. */
public class LocationService extends Service implements LocationListener {
    private static final String CHANNEL = "tour";
    /**
     * Volatile so that a read from another thread sees the latest write.
     */
    private static volatile boolean running;

    public static boolean isTourRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26; creating one whose id already exists does
        // no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Tour", NotificationManager.IMPORTANCE_LOW));
        }
        // Set before the try; if permission is missing, stopSelf leads to onDestroy, which clears
        // the flag again.
        running = true;
        try {
            // Updates come at most every 5000 ms and every 5 m of movement. A SecurityException
            // from either call here is taken to mean there is no location permission.
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Tour running")
                    .setOngoing(true)
                    .build());
            ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
        } catch (SecurityException e) {
            // No location permission: the permission notice asks the reader for it.
            stopSelf();
        }
        // START_STICKY asks the system to restart the service if it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        BackgroundGeoPlugin.deliver(location);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so isTourRunning turns false before the updates and the notification are
        // torn down.
        running = false;
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
