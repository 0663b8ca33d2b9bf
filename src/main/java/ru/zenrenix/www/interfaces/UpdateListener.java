package ru.zenrenix.www.interfaces;

/**
 * A plain redraw signal; NewPhotoListAct reloads its list from PhotoStorage on it.
 */
public interface UpdateListener {
    void update();
}
