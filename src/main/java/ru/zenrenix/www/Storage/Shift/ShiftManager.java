package ru.zenrenix.www.Storage.Shift;

import io.reactivex.subjects.BehaviorSubject;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.shiftlist.StartShiftResult;
import ru.zenrenix.www.ui.MainActivity;

/**
 * Whether the driver is on shift, and the requests that start and finish it.
 */
public class ShiftManager {
    public static boolean onShift = false;
    /**
     * Gives a new subscriber the current state at once.
     */
    public static final BehaviorSubject<Boolean> updateCurrentShiftSubject = BehaviorSubject.createDefault(false);

    public static boolean getOnShift() {
        return onShift;
    }

    public static void setOnShift(boolean on) {
        // onShift is set before either event, so a subscriber that reads getOnShift sees the new
        // value.
        onShift = on;
        updateCurrentShiftSubject.onNext(on);
        Core.updateHomeSubject.onNext(true);
    }

    public static boolean isVisibleStartFinish() {
        return ServerSettings.isVisibleStartFinish();
    }

    public static void startShift(int shiftId) {
        // The flag is set before the request goes out, so an answer arriving on another thread
        // finds it already set.
        Core.setWaitingForStartShift(true);
        Network.getInstance().sendStartShift(shiftId, false);
    }

    public static void buyAndStartShift(int shiftId) {
        Core.setWaitingForStartShift(true);
        Network.getInstance().sendStartShift(shiftId, true);
    }

    public static void offShift() {
        Network.getInstance().sendOffShift();
    }

    /**
     * The server's answer to a start: a success puts the driver on shift.
     */
    public static void onStartShiftResult(int code) {
        // A failed start leaves onShift as it was. The code is stored and passed to the activity
        // either way, and the activity may be absent.
        if (StartShiftResult.Companion.isSuccesStartShift(code)) setOnShift(true);
        Core.setStartShiftResult(code);
        MainActivity activity = Core.getMainActivity();
        if (activity != null) activity.onStartShiftResult(code);
    }
}
