package ru.zenrenix.www.misc;

/**
 * A crew state the driver can choose in the menu; a blocked state keeps the crew from orders.
 * The current one is the crew's state now.
 */
public class CrewState {
    public final int id;
    public final String name;
    public final boolean blocked;
    public final boolean current;

    /**
     * All fields are final, so a changed state means a new object.
     */
    public CrewState(int id, String name, boolean blocked, boolean current) {
        this.id = id;
        this.name = name;
        this.blocked = blocked;
        this.current = current;
    }
}
