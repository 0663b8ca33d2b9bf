/*
 * Location source on the platform LocationManager. connect asks each of the GPS and network
 * providers that the device has for fixes into one listener, on the main looper, and starts
 * counting satellites; destroy stops both.
 */
package ru.zenrenix.www.Location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ru.zenrenix.www.interfaces.ChangeLocationListener;

/**
 * Fixes from the platform's GPS and network providers.
 */
public class StandartLocationService extends CommonLocationListener {
    /**
     * Least time between fixes in milliseconds; the minimum distance passed with it is 0, so any
     * movement counts.
     */
    private static final long MIN_TIME = 1000;

    // All four methods: before API 30 they have no default bodies.
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Passes every fix on with the flag true, as the Google source does, whichever
            // provider sent it.
            changeLocationListener.onLocationChanged(location, true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public StandartLocationService(Context context, ChangeLocationListener changeLocationListener) {
        super(context, changeLocationListener);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void connect(Context context) {
        // Both providers feed the same listener, so their fixes arrive mixed in one stream.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // a device may lack the network provider
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME, 0, locationListener, Looper.getMainLooper());
            }
        }
        countSatellites();
    }

    @Override
    public void destroy() {
        // One call ends the updates of every provider this listener was given.
        locationManager.removeUpdates(locationListener);
        super.destroy();
    }
}
