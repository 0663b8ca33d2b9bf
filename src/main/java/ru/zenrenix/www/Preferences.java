/*
 * Reads the app's settings from the default SharedPreferences of the application that Core
 * returns, and reacts when they are edited. The change listener only works after init has run.
 * From then on, an edit of a location setting posts an empty message to the handler given to
 * setLocationPrefWasChangedHandler, and an edit of the server address or credentials restarts
 * Network. Numeric settings are read as strings and parsed, with a default whenever the text is
 * not a number. The theme, text size and park grid sizes are fixed values here, not stored ones.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;

/**
 * The app's settings, kept in the default SharedPreferences; the keys are those of res/xml/preferences.xml.
 */
public class Preferences {
    private static final String KEY_HOST = "server_host";
    private static final String KEY_PORT = "server_port";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REGISTRATION_URL = "registration_url";
    private static final String KEY_USE_GOOGLE_SERVICE = "use_google_service";
    private static final String KEY_DELAY_RESET_AGPS = "delay_reset_agps";
    private static final String KEY_NOTIFICATION_NEW_MESSAGE = "notification_new_message";
    private static final String KEY_CANDIDATE_PHOTO_SENDED = "candidate_photo_sended";

    /**
     * Null until setLocationPrefWasChangedHandler is called, and while it is null a location
     * setting change is ignored.
     */
    private static Handler locationPrefWasChangedHandler;

    /**
     * Kept as a field: SharedPreferences holds its listeners weakly.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener changeListener = (prefs, key) -> {
        // A null key matches neither branch, so such a notification does nothing.
        if (KEY_USE_GOOGLE_SERVICE.equals(key) || KEY_DELAY_RESET_AGPS.equals(key)) {
            if (locationPrefWasChangedHandler != null) locationPrefWasChangedHandler.sendEmptyMessage(0);
        } else if (KEY_HOST.equals(key) || KEY_PORT.equals(key) || KEY_LOGIN.equals(key) || KEY_PASSWORD.equals(key)) {
            Network.getInstance().restart();
        }
    };

    static void init(Context context) {
        // The listener is registered on the same instance that prefs() returns later, because
        // getDefaultSharedPreferences hands back its cached instance for the file.
        prefs().registerOnSharedPreferenceChangeListener(changeListener);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Core.getApplication());
    }

    /**
     * Trims before parsing, so " 8080 " gives 8080, while an absent value ("") or "abc" gives
     * defaultValue.
     */
    private static int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(prefs().getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String getHost() {
        return prefs().getString(KEY_HOST, "").trim();
    }

    public static int getPort() {
        // 0 when the port is unset or not a number, which isEmptyNetworkPreference counts as
        // missing.
        return getInt(KEY_PORT, 0);
    }

    public static String getLogin() {
        return prefs().getString(KEY_LOGIN, "");
    }

    public static String getPassword() {
        return prefs().getString(KEY_PASSWORD, "");
    }

    public static String getRegistrationUrl() {
        return prefs().getString(KEY_REGISTRATION_URL, "");
    }

    public static boolean isEmptyNetworkPreference() {
        // The host is trimmed and the port must be positive, but login and password are not
        // trimmed, so a login of one space counts as set.
        return getHost().isEmpty() || getPort() <= 0 || getLogin().isEmpty() || getPassword().isEmpty();
    }

    /**
     * "0" while no password is stored.
     */
    public static int getPasswordHash() {
        return getPassword().hashCode();
    }

    public static boolean isUseGoogleService() {
        return prefs().getBoolean(KEY_USE_GOOGLE_SERVICE, false);
    }

    /**
     * Minutes between resets of the GPS assistance data; 0 never resets.
     */
    public static int getDelayResetAGPS() {
        // A non-numeric entry also falls back to 0, meaning no resets.
        return getInt(KEY_DELAY_RESET_AGPS, 0);
    }

    public static void setLocationPrefWasChangedHandler(Handler handler) {
        locationPrefWasChangedHandler = handler;
    }

    public static boolean isNotificationNewMessage() {
        // Defaults to true, so new-message notifications are on until the user turns them off.
        return prefs().getBoolean(KEY_NOTIFICATION_NEW_MESSAGE, true);
    }

    public static int getTheme() {
        return R.style.AppTheme;
    }

    public static int getThemeMode() {
        return AppCompatDelegate.MODE_NIGHT_NO;
    }

    public static int getSingleDescriptionTextSize() {
        return R.dimen.single_description_text_size;
    }

    /**
     * Portrait gives 4 rows × 2 columns and landscape 2 × 4, so both show 8 cells.
     */
    public static int getPortParkRows() {
        return 4;
    }

    public static int getPortParkCols() {
        return 2;
    }

    public static int getLandParkRows() {
        return 2;
    }

    public static int getLandParkCols() {
        return 4;
    }

    public static boolean isPhotoCandidateSended() {
        return prefs().getBoolean(KEY_CANDIDATE_PHOTO_SENDED, false);
    }

    public static void setCandidatePhotoSended(boolean sended) {
        // apply() writes in the background, but isPhotoCandidateSended sees the new value at once;
        // this key triggers neither branch of changeListener.
        prefs().edit().putBoolean(KEY_CANDIDATE_PHOTO_SENDED, sended).apply();
    }

    /**
     * Forgets the candidate's stored photos, so a new candidate starts with none.
     */
    public void clearCandidatePhotos() {
        PhotoStorage.getInstance().clearCandidatePhotos();
    }
}
