/*
 * Navigates by action id only when the current destination defines that action; otherwise it does
 * nothing.
 */
package ru.zenrenix.www.core.presentation.extensions

import androidx.navigation.NavController

fun NavController.safeNavigate(destination: Int) {
    currentDestination?.getAction(destination)?.let {
        navigate(destination)
    }
}
