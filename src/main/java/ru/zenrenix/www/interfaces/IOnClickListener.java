package ru.zenrenix.www.interfaces;

/**
 * A no-argument callback; MainActivity's message calls it when tapped.
 */
public interface IOnClickListener {
    void onClick();
}
