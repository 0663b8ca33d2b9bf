/*
 * Holds the app-wide state in static fields: the link and login flags, the driver and crew blocks,
 * parkings, orders, the shift flow and a clock that follows the server's time. Network sets most
 * of it from server messages, which it runs on the main thread, and setters the screens react to
 * push on a PublishSubject. Such subjects keep no value, so a screen that subscribes late sees
 * only later changes and reads the current value through the getters. init must run first, since
 * the string, toast and permission helpers use the stored Application and the taximeter and GPS
 * getters return what init built.
 */
package ru.zenrenix.www;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.www.Location.GPSLocationManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;

/**
 * The app-wide state the screens read, fed by Network from what the taxi server sends.
 */
public class Core {
    /**
     * Seconds the message line stays up for showMessage(int).
     */
    private static final int MESSAGE_SECONDS = 5;

    private static Application application;
    public static Preferences preferences = new Preferences();
    public static boolean needUpdateGoogleService = false;

    public static final PublishSubject<Boolean> updateHomeSubject = PublishSubject.create();
    public static final PublishSubject<Boolean> driverBlockSubject = PublishSubject.create();
    public static final PublishSubject<Boolean> updateParkingSubject = PublishSubject.create();
    private static final PublishSubject<ShiftList> shiftListSubject = PublishSubject.create();
    private static final PublishSubject<Integer> startShiftResultSubject = PublishSubject.create();

    private static MainActivity mainActivity;
    private static TaximeterData taximeterData;
    private static GPSLocationManager gpsLocationManager;
    private static List<ParkingItem> parkingList = new ArrayList<>();
    /**
     * Order lines per parking id; each "orders" message replaces the whole list of its parking.
     */
    private static final Map<Integer, List<String>> orders = new HashMap<>();

    private static boolean successAuth;
    private static boolean tmDisconnected;
    private static String wrongAuthText;
    private static long driverBlockUntil;
    private static boolean crewBlocked;
    private static String currentCrewStateText;
    private static boolean hasGPSCoords;
    private static boolean waitingForStartShift;
    private static boolean tryGetAndStartShift;
    /**
     * Together with elapsedTimeBase, a server timestamp and the monotonic clock reading taken at
     * the same moment; see getServerCurrentTimeMillis.
     */
    private static long serverTimeBase;
    private static long elapsedTimeBase;

    /**
     * Called by the application at its start; every start begins disconnected and logged out.
     */
    public static void init(Application app) {
        application = app;
        mainActivity = null;
        successAuth = false;
        tmDisconnected = true;
        wrongAuthText = "";
        driverBlockUntil = 0;
        crewBlocked = false;
        currentCrewStateText = "";
        hasGPSCoords = false;
        waitingForStartShift = false;
        tryGetAndStartShift = false;
        parkingList = new ArrayList<>();
        orders.clear();
        // Until the server's auth answer sets its own time, the server clock starts from the
        // device's wall clock.
        setServerTime(System.currentTimeMillis());
        ServerSettings.reset();
        ShiftManager.setOnShift(false);
        Preferences.init(app);
        // The taximeter data is built before the GPS manager, which is handed it.
        taximeterData = new TaximeterData();
        gpsLocationManager = new GPSLocationManager(app, taximeterData);
    }

    public static Application getApplication() {
        return application;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public static TaximeterData getTaximeterData() {
        return taximeterData;
    }

    public static GPSLocationManager getGpsLocationManager() {
        return gpsLocationManager;
    }

    public static String getString(int id) {
        return application.getString(id);
    }

    public static String getString(int id, Object... args) {
        return application.getString(id, args);
    }

    /**
     * Any failure, such as an id with no integer resource, gives defaultValue instead of an
     * exception.
     */
    public static int getInt(int id, int defaultValue) {
        try {
            return application.getResources().getInteger(id);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void showToast(int id) {
        showToast(getString(id));
    }

    public static void showToast(String text) {
        Toast.makeText(application, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the text on the main screen's message line for the given seconds; a tap on it runs the
     * listener. Without the main screen it becomes a toast.
     */
    public static void showMessage(String text, int seconds, IOnClickListener listener) {
        if (mainActivity != null) mainActivity.showMessage(text, seconds, listener);
        else showToast(text);
    }

    public static void showMessage(int id) {
        showMessage(getString(id), MESSAGE_SECONDS, null);
    }

    /**
     * True when the permission is missing, so callers write if (notPermission(...)) to ask for it.
     */
    public static boolean notPermission(String permission) {
        return ContextCompat.checkSelfPermission(application, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Adds the time passed on the elapsedRealtime clock since setServerTime, which device clock
     * changes do not move. Example: setServerTime(1000000) while elapsedRealtime is 5000; at
     * elapsedRealtime 8000 this returns 1003000.
     */
    public static long getServerCurrentTimeMillis() {
        return serverTimeBase + SystemClock.elapsedRealtime() - elapsedTimeBase;
    }

    public static void setServerTime(long time) {
        serverTimeBase = time;
        elapsedTimeBase = SystemClock.elapsedRealtime();
    }

    /**
     * Only tells the driver by a toast; no state is kept here.
     */
    public static void observeGPSConnect(boolean connected) {
        showToast(connected ? R.string.s_location_restored : R.string.s_location_lost);
    }

    public static Observable<Boolean> observeHasGPSCoords() {
        return GPSLocationManager.observeHasGPSCoords();
    }

    public static void setHasGPSCoords(boolean has) {
        hasGPSCoords = has;
    }

    public static boolean getHasGPSCoords() {
        return hasGPSCoords;
    }

    public static boolean getSuccessAuth() {
        return successAuth;
    }

    public static boolean isTMDisconnected() {
        return tmDisconnected;
    }

    public static String getWrongAuthText() {
        return wrongAuthText;
    }

    /**
     * Losing the link also clears the login, so after a reconnect the driver counts as logged in
     * only when the server's auth answer arrives.
     */
    public static void setConnected(boolean connected) {
        tmDisconnected = !connected;
        if (!connected) successAuth = false;
        updateHomeSubject.onNext(true);
    }

    public static void setAuth(boolean success, String text) {
        successAuth = success;
        wrongAuthText = text == null ? "" : text;
        updateHomeSubject.onNext(true);
    }

    /**
     * True only when all four hold: logged in, linked, not blocked until a later time and not in a
     * blocked crew state.
     */
    public static boolean driverIsAvailable() {
        return successAuth && !tmDisconnected && !getDriverBlock() && !crewBlocked;
    }

    public static boolean getDriverBlock() {
        // Compared in server time, so a block passes by itself without any message.
        return driverBlockUntil > getServerCurrentTimeMillis();
    }

    public static long getDriverBlockRemainderSec() {
        // Whole seconds left, cut down by integer division: 2500 ms left gives 2. A block already
        // over gives a negative difference that max turns into 0.
        return Math.max(0, (driverBlockUntil - getServerCurrentTimeMillis()) / 1000);
    }

    /**
     * Server time at which the driver's block ends; a block ends by itself at that time.
     */
    public static void setDriverBlockUntil(long until) {
        driverBlockUntil = until;
        // Pushes the state right away, so an until already in the past pushes false.
        driverBlockSubject.onNext(getDriverBlock());
    }

    public static boolean isCrewBlocked() {
        return crewBlocked;
    }

    public static String getCurrentCrewStateText() {
        return currentCrewStateText;
    }

    public static void setCurrentCrewState(String text, boolean blocked) {
        // Only a change of the blocked flag reaches driverBlockSubject; a new text alone is stored
        // silently.
        boolean changed = blocked != crewBlocked;
        currentCrewStateText = text;
        crewBlocked = blocked;
        if (changed) driverBlockSubject.onNext(blocked);
    }

    public static void alarm() {
        Network.getInstance().sendAlarm();
    }

    public static boolean isExistOrder() {
        return taximeterData.isExistOrder();
    }

    public static List<ParkingItem> getParkingList() {
        return parkingList;
    }

    public static void setParkingList(List<ParkingItem> list) {
        parkingList = list;
        updateParkingSubject.onNext(true);
    }

    /**
     * Order lines of a parking; -1 free orders, -2 prior orders.
     */
    public static List<String> getOrders(int parkId) {
        List<String> list = orders.get(parkId);
        // A parking with no list yet gets a fresh empty list that is not stored, so adding to it
        // changes nothing here.
        return list == null ? new ArrayList<>() : list;
    }

    public static void setOrders(int parkId, List<String> list) {
        orders.put(parkId, list);
        updateHomeSubject.onNext(true);
    }

    public static Observable<ShiftList> getShiftList() {
        // hide() hands out a plain Observable, so subscribers cannot push values themselves.
        return shiftListSubject.hide();
    }

    public static void setShiftList(ShiftList list) {
        shiftListSubject.onNext(list);
    }

    public static Observable<Integer> observeStartShiftResult() {
        return startShiftResultSubject.hide();
    }

    public static Observable<Boolean> observeStartShiftState() {
        return ShiftManager.updateCurrentShiftSubject.hide();
    }

    public static boolean isWaitingForStartShift() {
        return waitingForStartShift;
    }

    public static void setWaitingForStartShift(boolean waiting) {
        waitingForStartShift = waiting;
    }

    public static void setStartShiftResult(int code) {
        // The flag is cleared before the result goes out, so subscribers already read
        // isWaitingForStartShift() as false.
        waitingForStartShift = false;
        startShiftResultSubject.onNext(code);
    }

    public static boolean isTryGetAndStartShift() {
        return tryGetAndStartShift;
    }

    public static void setTryGetAndStartShift(boolean trying) {
        tryGetAndStartShift = trying;
    }

    public static boolean isCanPutBalanceOnline() {
        return ServerSettings.isCanPutBalanceOnline();
    }
}
