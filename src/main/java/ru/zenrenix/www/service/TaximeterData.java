package ru.zenrenix.www.service;

import android.location.Location;

import ru.zenrenix.www.misc.DriverInfo;

/**
 * What the taximeter works from: whether the server has given the driver an order, the satellites in use,
 * the last two accepted locations and the driver's info.
 */
public class TaximeterData {
    private final DriverInfo drvInfo = new DriverInfo();
    private boolean existOrder = false;
    private int satellitesCount = 0;
    /**
     * Both are null until the first update; location is null again after a lost fix.
     */
    private Location prevLocation, location;

    public boolean isExistOrder() {
        return existOrder;
    }

    public void setExistOrder(boolean existOrder) {
        this.existOrder = existOrder;
    }

    public void setSatellitesCount(int satellitesCount) {
        this.satellitesCount = satellitesCount;
    }

    /**
     * A null next means the fix was lost.
     */
    public void updateLocation(Location prev, Location next) {
        // The caller supplies both, so the pair always comes from one update.
        prevLocation = prev;
        location = next;
    }

    public DriverInfo getDrvInfo() {
        return drvInfo;
    }
}
