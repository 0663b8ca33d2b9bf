package ru.zenrenix.www.interfaces;

import android.location.Location;

/**
 * Receives location updates, satellite counts and connection failures from the location source.
 */
public interface ChangeLocationListener {
    void onLocationChanged(Location location, boolean newLocation);

    void onChangedSatellitesCount(int count);

    void onConnectionFailed(boolean errorFromGoogleService);
}
