package ru.zenrenix.www.misc;

/**
 * A parking of the taxi service with the count of its orders.
 */
public class ParkingItem {
    public final int id;
    public final String name;
    /**
     * Shown in brackets after the name on the parking button.
     */
    public final int ordersCount;

    public ParkingItem(int id, String name, int ordersCount) {
        this.id = id;
        this.name = name;
        this.ordersCount = ordersCount;
    }
}
