/*
 * Shows either a single styled button or a plain text line, chosen by whether a click listener was
 * supplied. setButton and setText only store values; they take effect when update() runs, which
 * onViewCreated does once. A subscription to Core.observeStartShiftResult is made when the
 * fragment object is built and ends in onDestroy. It enables the button only for results that
 * StartShiftResult.Companion.isErrorStartShift flags and disables it for every other result.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.shiftlist.StartShiftResult;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.SimpleButton;

public class OneButtonFragment extends CommonFragment implements UpdateListener {

    private String viewText = "";
    /**
     * Drawable resource id for the button background; 0 in text mode, where it is not applied.
     */
    private int drawable = 0;

    /**
     * A non-null listener puts update() in button mode; null puts it in text mode.
     */
    private View.OnClickListener onClickListener = null;

    private SimpleButton button;
    private TextView text;

    public void setButton(String text, int id, View.OnClickListener listener) {
        viewText = text;
        drawable = id;
        onClickListener = listener;
    }

    /**
     * Clearing the listener and drawable switches update() to text mode.
     */
    public void setText(String text) {
        viewText = text;
        drawable = 0;
        onClickListener = null;
    }

    /**
     * Subscribed at construction, before any view exists, so the callback checks button for null;
     * it lives until onDestroy, across any re-creation of the view.
     */
    private Disposable startShiftResultDisposable = Core.observeStartShiftResult().subscribe(result -> {
        if (button != null) {
            button.setEnabled(StartShiftResult.Companion.isErrorStartShift(result));
        }
    }, e -> {
        Logger.error("observeStartShift" + e.getMessage());
    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one_button, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        button = view.findViewById(R.id.button);
        text = view.findViewById(R.id.tv_text);

        update();
    }

    @Override
    public void update() {
        // Must run only after onViewCreated, since button and text are used here without null
        // checks.
        if (onClickListener != null) {
            // Pads the label with one space on each side, e.g. Start becomes " Start ".
            String str = String.format(" %s ", viewText);
            button.setText(str);

            // With blocking on, the button is disabled while a shift start is awaited or being
            // fetched; without it, the button is always enabled here.
            if (ServerSettings.needBlockingStartShiftButton()) {
                button.setEnabled(!Core.isWaitingForStartShift() && !Core.isTryGetAndStartShift());
            } else {
                button.setEnabled(true);
            }

            // getDrawable with a theme needs API 21; older devices fall back to
            // setBackgroundResource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (getContext() != null && getContext().getResources() != null) {
                    button.setBackground(getContext().getResources().getDrawable(drawable, getContext().getTheme()));
                }
            } else {
                button.setBackgroundResource(drawable);
            }

            button.setOnClickListener(onClickListener);
            button.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            text.setText(viewText);

            button.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }

        // Applied in both modes, though in text mode the button is hidden.
        if (getContext() != null && getContext().getResources() != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(Preferences.getSingleDescriptionTextSize()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (startShiftResultDisposable != null) {
            startShiftResultDisposable.dispose();
        }
    }
}
