package ru.zenrenix.www;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.osmdroid.util.GeoPoint;

import java.util.Locale;

import ru.zenrenix.www.misc.Enums;

/**
 * Opens a map or navigator app of the phone on a point, by default the driver's position.
 */
public class NavigatorManager {
    public interface OnMapListener {
        /**
         * No app could take the point.
         */
        void onCancel();
    }

    private static OnMapListener onMapListener;

    public static void setOnMapListener(OnMapListener listener) {
        onMapListener = listener;
    }

    /**
     * With route, a navigator is asked to lead to the point; otherwise a map shows it.
     */
    public static void startNavigator(Activity activity, GeoPoint point, boolean route, Enums.OrderState orderState) {
        GeoPoint target = point != null ? point : Core.getGpsLocationManager().getGeoPoint();
        String coords = String.format(Locale.US, "%f,%f", target.getLatitude(), target.getLongitude());
        Uri uri = Uri.parse(route ? "google.navigation:q=" + coords : "geo:" + coords + "?q=" + coords);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // Told after the caller's click handling is over.
            final OnMapListener listener = onMapListener;
            if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onCancel);
        }
    }
}
