/*
 * Location source built on Google Play services. connect first checks that Play services are
 * usable, then asks the fused client for high-accuracy fixes about every second on the main looper
 * and starts counting satellites. Each fix, and any failure, goes to the ChangeLocationListener
 * given to the constructor.
 */
package ru.zenrenix.www.Location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import ru.zenrenix.www.interfaces.ChangeLocationListener;

/**
 * Fixes from the fused location client of Google Play services. Missing or outdated Play services are
 * reported as a Google service error; a refused location request as a plain failure.
 */
public class MyGoogleApiService extends CommonLocationListener {
    /**
     * Wanted time between fixes in milliseconds.
     */
    private static final long INTERVAL = 1000;

    private FusedLocationProviderClient client;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // One result can carry several fixes; each goes on in the order given.
            for (Location location : result.getLocations()) {
                changeLocationListener.onLocationChanged(location, true);
            }
        }
    };

    public MyGoogleApiService(Context context, ChangeLocationListener changeLocationListener) {
        super(context, changeLocationListener);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void connect(Context context) {
        // Any answer but SUCCESS (missing, outdated or disabled Play services) stops here with the
        // Google flag set, before any client is made.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            changeLocationListener.onConnectionFailed(true);
            return;
        }
        client = LocationServices.getFusedLocationProviderClient(context);
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, INTERVAL).build();
        // Fixes arrive on the main thread; a refused request is reported with the flag false.
        client.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
                .addOnFailureListener(e -> changeLocationListener.onConnectionFailed(false));
        // Satellites are counted only once Play services passed the check.
        countSatellites();
    }

    @Override
    public void destroy() {
        // client stays null when connect returned early or never ran, so there is then nothing to
        // remove.
        if (client != null) client.removeLocationUpdates(locationCallback);
        super.destroy();
    }
}
