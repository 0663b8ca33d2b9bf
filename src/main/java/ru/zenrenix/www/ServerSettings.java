/*
 * Holds the taxi server's per-driver flags and bank card limit as static state. reset sets the
 * defaults and also runs when the class loads, so the getters never see uninitialised values.
 * update overlays only the keys present in the JSON, so a partial message changes just what it
 * names and every other value stays as it was. The getters return whatever the last reset or
 * update left.
 */
package ru.zenrenix.www;

import com.google.gson.JsonObject;

/**
 * The taxi server's flags for this driver, as the server sends them at login.
 */
public class ServerSettings {
    /**
     * Public as well as exposed through getUseFinishShiftWithoutCoords, so code can also assign it
     * directly.
     */
    public static boolean useFinishShiftWithoutCoords;
    private static boolean dontShowParks;
    private static boolean canStartShift;
    private static boolean blockingStartShiftButton;
    private static boolean driverMessages;
    private static boolean newCoords;
    private static boolean useAGPS;
    private static boolean useAGPSInTaximeter;
    private static boolean canPutBalanceOnline;
    private static boolean visibleStartFinish;
    private static int maxBankCards;

    static {
        // Runs on first use of the class, so the defaults hold before any server message arrives.
        reset();
    }

    /**
     * The flags of a server that has not answered yet.
     */
    public static void reset() {
        useFinishShiftWithoutCoords = false;
        dontShowParks = false;
        canStartShift = true;
        blockingStartShiftButton = true;
        driverMessages = false;
        newCoords = true;
        useAGPS = true;
        useAGPSInTaximeter = false;
        canPutBalanceOnline = false;
        visibleStartFinish = true;
        // With 0, BankCardStorage.isCanAddCard is false until the server sends a positive
        // maxBankCards.
        maxBankCards = 0;
    }

    /**
     * settings must not be null. For example, {"useAGPS":false} turns off only useAGPS and leaves
     * every other flag as it was.
     */
    public static void update(JsonObject settings) {
        useFinishShiftWithoutCoords = get(settings, "useFinishShiftWithoutCoords", useFinishShiftWithoutCoords);
        dontShowParks = get(settings, "dontShowParks", dontShowParks);
        canStartShift = get(settings, "canStartShift", canStartShift);
        blockingStartShiftButton = get(settings, "blockingStartShiftButton", blockingStartShiftButton);
        driverMessages = get(settings, "driverMessages", driverMessages);
        newCoords = get(settings, "newCoords", newCoords);
        useAGPS = get(settings, "useAGPS", useAGPS);
        useAGPSInTaximeter = get(settings, "useAGPSInTaximeter", useAGPSInTaximeter);
        canPutBalanceOnline = get(settings, "canPutBalanceOnline", canPutBalanceOnline);
        visibleStartFinish = get(settings, "visibleStartFinish", visibleStartFinish);
        // A key that is present with JSON null passes has(), so getAsInt and getAsBoolean in get()
        // throw rather than keep the old value.
        if (settings.has("maxBankCards")) maxBankCards = settings.get("maxBankCards").getAsInt();
    }

    private static boolean get(JsonObject settings, String key, boolean current) {
        // A string primitive goes through Boolean.parseBoolean, so "true" gives true but a numeric
        // 1 gives false.
        return settings.has(key) ? settings.get(key).getAsBoolean() : current;
    }

    public static boolean getUseFinishShiftWithoutCoords() {
        return useFinishShiftWithoutCoords;
    }

    public static boolean isDontShowParks() {
        return dontShowParks;
    }

    public static boolean isCanStartShift() {
        return canStartShift;
    }

    public static boolean needBlockingStartShiftButton() {
        return blockingStartShiftButton;
    }

    public static boolean isDriverMessages() {
        return driverMessages;
    }

    public static boolean isNewCoords() {
        return newCoords;
    }

    public static boolean isUseAGPS() {
        return useAGPS;
    }

    public static boolean isUseAGPSInTaximeter() {
        return useAGPSInTaximeter;
    }

    static boolean isCanPutBalanceOnline() {
        return canPutBalanceOnline;
    }

    public static boolean isVisibleStartFinish() {
        return visibleStartFinish;
    }

    public static int getMaxBankCards() {
        return maxBankCards;
    }
}
