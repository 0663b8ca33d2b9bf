package ru.zenrenix.www.misc;

import android.app.Activity;
import android.text.SpannableStringBuilder;

import com.google.gson.JsonObject;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.interfaces.UpdateValueListener;

/**
 * The logged-in driver as the taxi server describes him: name and car per TaximeterData, the
 * car number, crew and referral code for the whole app.
 */
public class DriverInfo {
    /**
     * Static fields are app-wide and outlive any DriverInfo object; 0 and empty mean not known
     * yet.
     */
    public static int driverId = 0;
    public static String carGosnumber = "";
    public static String crewCode = "";
    public static String refCode = "";
    private static UpdateValueListener updateDriverInfoListener;

    private String drvName = "";
    private String carMark = "";
    private String carModel = "";
    private String carColor = "";

    public static void setUpdateDriverInfoListener(UpdateValueListener listener) {
        updateDriverInfoListener = listener;
    }

    /**
     * Takes the fields the server sent, keeping the others.
     */
    public static void update(JsonObject driver) {
        // Name and car go to the instance TaximeterData holds, so the shown info changes in place.
        DriverInfo info = Core.getTaximeterData().getDrvInfo();
        // An absent key keeps its previous value, so a partial update does not clear a field.
        if (driver.has("id")) driverId = driver.get("id").getAsInt();
        if (driver.has("carNumber")) carGosnumber = driver.get("carNumber").getAsString();
        if (driver.has("crewCode")) crewCode = driver.get("crewCode").getAsString();
        if (driver.has("refCode")) refCode = driver.get("refCode").getAsString();
        if (driver.has("name")) info.drvName = driver.get("name").getAsString();
        if (driver.has("carMark")) info.carMark = driver.get("carMark").getAsString();
        if (driver.has("carModel")) info.carModel = driver.get("carModel").getAsString();
        if (driver.has("carColor")) info.carColor = driver.get("carColor").getAsString();
        // The listener gets that same instance, after every field is set.
        if (updateDriverInfoListener != null) updateDriverInfoListener.update(info);
    }

    public String getDrvName() {
        return drvName;
    }

    /**
     * The car line of the menu: mark, model and colour that are known, e.g. "Kia Rio, white".
     */
    public SpannableStringBuilder getInfoForPanel(Activity activity) {
        // trim drops the space when mark or model is empty, so mark alone gives just the mark.
        SpannableStringBuilder builder = new SpannableStringBuilder((carMark + " " + carModel).trim());
        // The comma comes only after a mark or model; colour alone gives just the colour.
        if (!carColor.isEmpty()) builder.append(builder.length() > 0 ? ", " : "").append(carColor);
        return builder;
    }
}
