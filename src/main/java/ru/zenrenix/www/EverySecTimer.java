package ru.zenrenix.www;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls {@link #onTick()} on the main thread every period, starting one period after {@link #start()}.
 */
public abstract class EverySecTimer {
    private final int periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean launched = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, periodMs);
            onTick();
        }
    };

    public EverySecTimer(int periodMs) {
        this.periodMs = periodMs;
    }

    public abstract void onTick();

    /**
     * A second call while running changes nothing.
     */
    public void start() {
        if (launched) return;
        launched = true;
        handler.postDelayed(tick, periodMs);
    }

    public boolean isLaunched() {
        return launched;
    }
}
