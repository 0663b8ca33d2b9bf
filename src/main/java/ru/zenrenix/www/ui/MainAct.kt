package ru.zenrenix.www.ui

/**
 * The main screen under the name the push worker uses.
 */
typealias MainAct = MainActivity
