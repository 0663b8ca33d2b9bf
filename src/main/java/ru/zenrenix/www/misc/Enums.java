package ru.zenrenix.www.misc;

public class Enums {
    /**
     * Only None is defined.
     */
    public enum OrderState {
        None
    }
}
