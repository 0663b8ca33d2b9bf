package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An overlay over the home screen that flashes once when the alarm is raised by a long click.
 */
public class AnimLongClickView extends View {
    private static final long FLASH_MS = 600;

    public AnimLongClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void flash() {
        // Reset first, because the previous flash leaves alpha at 0.
        setAlpha(1f);
        setVisibility(VISIBLE);
        // GONE at the end takes the overlay out of layout and touch handling until the next flash.
        animate().alpha(0f).setDuration(FLASH_MS).withEndAction(() -> setVisibility(GONE)).start();
    }
}
