/*
 * A process-wide singleton that hands the phone's position to one registered listener.
 * startLocation first checks the last known fix of every enabled provider and keeps the newest by
 * time. If one exists, it is posted to the main looper, so the listener runs after startLocation
 * returns. Otherwise every enabled provider is asked for updates on the main looper, and the first
 * fix from any of them unregisters the listener from all providers and is delivered. With no
 * enabled provider nothing is delivered, and a fix that arrives while no listener is set is
 * dropped.
 */
package helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.milevia.cityparking.App;

import java.util.List;

// The phone's position from the platform's location service: the newest last known fix of the
// enabled providers, else the first fix one of them reports.
public class LocationHelper {
    private static LocationHelper instance;
    private OnLocationListener listener;
    private LocationManager locationManager;
    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            deliver(location);
        }
    };

    public interface OnLocationListener {
        void onLocation(double lat, double lng);
    }

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public void setOnLocationListener(OnLocationListener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public void startLocation() {
        locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location best = null;
        for (String provider : providers) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        if (best != null) {
            Location found = best;
            new Handler(Looper.getMainLooper()).post(() -> deliver(found));
            return;
        }
        // Clears registrations left by an earlier call whose fix never arrived before registering
        // again.
        locationManager.removeUpdates(updateListener);
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0, updateListener, Looper.getMainLooper());
        }
    }

    private void deliver(Location location) {
        if (listener != null) {
            listener.onLocation(location.getLatitude(), location.getLongitude());
        }
    }
}
