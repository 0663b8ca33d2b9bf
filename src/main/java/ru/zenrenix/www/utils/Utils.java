package ru.zenrenix.www.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.www.Core;

public class Utils {

    private static File file(String name) {
        // Files live in the app's internal files directory, so Core.getApplication() must already
        // be set.
        return new File(Core.getApplication().getFilesDir(), name);
    }

    public static boolean isSerializableFileNotExist(String name) {
        return !file(name).exists();
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public static Object loadFileBySerializable(String name) {
        // Any failure, including a missing file or an unknown class, is logged and gives null.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)))) {
            return in.readObject();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    public static void saveFileBySerializable(String name, Serializable object) {
        // Overwrites any file of that name. Errors are only logged and the caller is not told.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(name)))) {
            out.writeObject(object);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Straight-line distance between two points in the units of the arguments.
     */
    public static double segmentLength(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Seconds as h:mm:ss, or m:ss under an hour.
     */
    public static String sec2String(long sec) {
        // Negative input clamps to zero and prints "0:00".
        if (sec < 0) sec = 0;
        // For example, 3725 gives h=1, m=2, s=5, so "1:02:05"; 125 gives "2:05".
        long h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * One decimal, without a trailing ".0".
     */
    public static String flt2Str(float value) {
        // Locale.US keeps the decimal point a '.', which the ".0" check below relies on. For
        // example, 3.0f gives "3" and 2.5f stays "2.5".
        String str = String.format(Locale.US, "%.1f", value);
        return str.endsWith(".0") ? str.substring(0, str.length() - 2) : str;
    }

    public static String amnt2Str(Float amount) {
        // Always two decimals with a '.'; a null amount prints as "null".
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Local midnight of the date in epoch seconds; the month is 0-based, as DatePicker gives it.
     */
    public static int yearMonthDay2UnitTime(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time-of-day fields; without it the current hour, minute and second
        // would be kept.
        calendar.clear();
        calendar.set(year, month, day);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    public static Date unixTime2Date(int time) {
        // The long literal makes the multiplication 64-bit; in int arithmetic anything above
        // 2,147,483 seconds would overflow.
        return new Date(time * 1000L);
    }
}
