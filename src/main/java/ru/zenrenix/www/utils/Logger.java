/*
 * Writes info and error lines to the Android log under one fixed tag.
 */
package ru.zenrenix.www.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "TaxiDriver";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable throwable) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
