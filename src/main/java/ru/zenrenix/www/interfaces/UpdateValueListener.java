package ru.zenrenix.www.interfaces;

/**
 * An update with a payload; DriverInfo passes itself as the data.
 */
public interface UpdateValueListener {
    void update(Object data);
}
