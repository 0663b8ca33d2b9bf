package ru.zenrenix.www.Location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import ru.zenrenix.www.interfaces.ChangeLocationListener;

/**
 * A source of fixes for GPSLocationManager. Both sources count the satellites used in the fix through the
 * platform LocationManager, which also tells whether GPS is switched on.
 */
public abstract class CommonLocationListener {
    public LocationManager locationManager;
    protected final ChangeLocationListener changeLocationListener;

    private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) used++;
            }
            changeLocationListener.onChangedSatellitesCount(used);
        }
    };

    public CommonLocationListener(Context context, ChangeLocationListener changeLocationListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.changeLocationListener = changeLocationListener;
    }

    /**
     * Starts the updates; called only with the location permissions granted.
     */
    public abstract void connect(Context context);

    /**
     * Stops the updates.
     */
    public void destroy() {
        locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
    }

    public boolean isGPSProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    protected void countSatellites() {
        locationManager.registerGnssStatusCallback(gnssStatusCallback, new Handler(Looper.getMainLooper()));
    }
}
