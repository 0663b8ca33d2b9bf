package ru.zenrenix.www.misc;

/**
 * Where a fix sent to the taxi server came from; the server gets {@link #constantValue}.
 */
public enum LocationProvider {
    /**
     * Keep these numbers fixed: the server reads them, not the names or the order.
     */
    standardNetwork(1),
    standardGPS(2),
    googleApiGPS(3),
    googleApiUnknown(4);

    public final int constantValue;

    LocationProvider(int constantValue) {
        this.constantValue = constantValue;
    }
}
