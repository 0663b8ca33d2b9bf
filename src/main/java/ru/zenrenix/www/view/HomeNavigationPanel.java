package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * The home screen's panel: items 1 parkings (or the navigator, when the server hides parkings),
 * 2 free orders, 3 prior orders, 4 alarm. The selected item is drawn blue.
 */
public class HomeNavigationPanel extends LinearLayout {
    public interface OnPanelClickListener {
        void onClickPark();

        void onClickFree();

        void onClickPrior();

        void onClickAlarm(boolean isClickStart);
    }

    /**
     * Index i holds item i + 1.
     */
    private final Button[] buttons = new Button[4];
    private OnPanelClickListener listener;
    /**
     * Items are numbered 1 to 4, so 0 means nothing is selected.
     */
    private int selectedItem = 0;
    private boolean parkButton = true;
    private Disposable ordersDisposable;

    public HomeNavigationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int[] titles = {R.string.s_nav_park, R.string.s_nav_free, R.string.s_nav_prior, R.string.s_nav_alarm};
        for (int i = 0; i < buttons.length; i++) {
            Button button = new Button(context);
            button.setText(titles[i]);
            // Zero width with weight 1 gives the four items equal widths.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            buttons[i] = button;
        }
        buttons[0].setOnClickListener(v -> { if (listener != null) listener.onClickPark(); });
        buttons[1].setOnClickListener(v -> { if (listener != null) listener.onClickFree(); });
        buttons[2].setOnClickListener(v -> { if (listener != null) listener.onClickPrior(); });
        // A plain click passes false; the long click set in updateAlarmButton passes true.
        buttons[3].setOnClickListener(v -> { if (listener != null) listener.onClickAlarm(false); });
        // With item 0, all four items start white.
        updateSelectedItem();
    }

    /**
     * Keeps the order counts on the free and prior items current while the panel lives.
     */
    public void subject() {
        // Drops the previous subscription so that repeated calls do not stack updates.
        if (ordersDisposable != null) ordersDisposable.dispose();
        // setText must run on the main thread, hence observeOn.
        ordersDisposable = Core.updateHomeSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(update -> updateCounts());
        // Fills the counts at once instead of waiting for the first emission.
        updateCounts();
    }

    private void updateCounts() {
        buttons[1].setText(getContext().getString(R.string.s_nav_free) + " (" + Core.getOrders(-1).size() + ")");
        buttons[2].setText(getContext().getString(R.string.s_nav_prior) + " (" + Core.getOrders(-2).size() + ")");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this the counts stop updating; subject() has to be called again after reattaching.
        if (ordersDisposable != null) ordersDisposable.dispose();
    }

    /**
     * An overload, not an override: View's own setOnClickListener still exists and does not reach
     * these items.
     */
    public void setOnClickListener(OnPanelClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Only redraws; no listener is called. Values outside 1 to 4 select nothing.
     */
    public void updateSelectedItem(int item) {
        selectedItem = item;
        updateSelectedItem();
    }

    public void updateSelectedItem() {
        for (int i = 0; i < buttons.length; i++) {
            boolean selected = i + 1 == selectedItem;
            buttons[i].setBackgroundResource(selected ? R.drawable.sel_rounding_button_blue : R.drawable.sel_rounding_button_white);
            buttons[i].setTextColor(selected ? Color.WHITE : Color.BLACK);
        }
    }

    public boolean isParkButton() {
        return parkButton;
    }

    /**
     * True turns the first item into the navigator button, false back into parkings.
     */
    public void updateParkButton(boolean navigator) {
        // Only the label and the flag change; the selection stays.
        parkButton = !navigator;
        buttons[0].setText(navigator ? R.string.s_nav_map : R.string.s_nav_park);
    }

    /**
     * A long click on the alarm item raises the alarm at once, flashing the overlay; the selection
     * moves only on a plain click.
     */
    public void updateAlarmButton(AnimLongClickView topmostView) {
        // Returning true consumes the long click, so the plain click with false does not follow.
        // Calling this again replaces the listener.
        buttons[3].setOnLongClickListener(v -> {
            // The flash comes first, before the listener runs.
            if (topmostView != null) topmostView.flash();
            if (listener != null) listener.onClickAlarm(true);
            return true;
        });
    }
}
