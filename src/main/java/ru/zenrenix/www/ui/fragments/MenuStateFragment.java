/*
 * Shows the crew's status list and one button that starts or ends a shift, keeping both in step
 * with shift, authorization and connection state. On resume it subscribes to
 * ShiftManager.updateCurrentShiftSubject, which redraws the button on the main thread, and to
 * Core.observeHasGPSCoords, which can toggle the button while off shift. It also hands CrewStates
 * a listener that refills the list. On pause the shift subscription ends and the listener is
 * replaced with null. Tapping a status disables the list and sends that status id. Tapping the
 * shift button, when no order exists, either ends the shift or asks Network to prepare a start.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.view.MenuStateList;
import ru.zenrenix.www.view.SimpleButton;

/**
 * Фрагмент со списком статусов и кнопкой старта/финиша смены.
 */
public class MenuStateFragment extends CommonFragment {

    /**
     * Список статусов.
     */
    private MenuStateList menuStateList;

    /**
     * Кнопка старта/финиша смены.
     */
    private SimpleButton shiftButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_state, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        menuStateList = view.findViewById(R.id.crew_state_list);
        shiftButton = view.findViewById(R.id.shiftButton);

        // Text size comes from a dimension resource chosen by Preferences and is applied in
        // pixels, because getDimension already returns a pixel value.
        if (getContext() != null && getContext().getResources() != null) {
            shiftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(Preferences.getSingleDescriptionTextSize()));
        }
    }

    /**
     * Left empty: the views here change only through the subscriptions and the crew-state
     * listener, so the update() call in onResume does nothing of its own.
     */
    @Override
    public void update() {
    }

    @Override
    public void onResume() {
        super.onResume();

        update();
        // The null checks inside make repeated resumes reuse live subscriptions instead of
        // stacking new ones.
        initSubscribes();
        // The list is filled only when CrewStates calls this listener; onPause passes null in its
        // place so no list arrives while paused.
        CrewStates.setUpdateCrewStateListListener(updateCrewStateListListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        disposeSubscribes();
        CrewStates.setUpdateCrewStateListListener(null);
    }

    /**
     * A null disposable field means no subscription of that kind is active; a non-null field is
     * left as it is.
     */
    private void initSubscribes() {
        if (updateShiftButtonDisp == null) {
            // Emissions are delivered on the main thread because updateShiftButton changes views.
            updateShiftButtonDisp = ShiftManager.updateCurrentShiftSubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateShiftButton);
        }

        if (updateEnableShiftButtonDisp == null) {
            // This subscription is not disposed in disposeSubscribes, so it stays active across
            // pauses; onDestroyView ends it with the button it toggles, and the next resume
            // subscribes again. Its callback checks shiftButton for null because it may fire
            // when no view exists.
            updateEnableShiftButtonDisp = Core.observeHasGPSCoords()
                    .subscribe(enable -> {
                        // The GPS flag affects the button only while off shift and when the server
                        // setting allows it; in every other case only updateShiftButton sets the
                        // button's enabled state.
                        if (!ShiftManager.getOnShift() && ServerSettings.getUseFinishShiftWithoutCoords()) {
                            if (shiftButton != null) {
                                shiftButton.setEnabled(enable);
                            }
                        }
                    });
        }
    }

    @Override
    public void onDestroyView() {
        // Disposed before super so it stops before the views go away; clearing the field lets
        // initSubscribes subscribe afresh on the next resume.
        if (updateEnableShiftButtonDisp != null) {
            updateEnableShiftButtonDisp.dispose();
            updateEnableShiftButtonDisp = null;
        }
        super.onDestroyView();
    }

    private void disposeSubscribes() {
        // Resetting the field to null is what allows initSubscribes to subscribe again on the next
        // onResume.
        if (updateShiftButtonDisp != null && !updateShiftButtonDisp.isDisposed()) {
            updateShiftButtonDisp.dispose();
            updateShiftButtonDisp = null;
        }
    }

    /**
     * Списки статусов.
     */
    private final CrewStates.UpdateCrewStateListListener updateCrewStateListListener = new CrewStates.UpdateCrewStateListListener() {
        @Override
        public void update(ArrayList<CrewState> crewStates) {
            // The list accepts taps only while authorized and not disconnected, and it is rebuilt
            // from each new crewStates list.
            if (menuStateList != null) {
                menuStateList.setEnabled(Core.getSuccessAuth() && !Core.isTMDisconnected());

                menuStateList.setList(crewStates, itemView -> {
                    if (menuStateList != null) {
                        // Disabling the whole list right after a tap stops a second status from
                        // being sent; the next list update enables it again if authorized and
                        // connected.
                        menuStateList.setEnabled(false);
                    }

                    // The cast expects each item view's tag to be its CrewState.
                    CrewState crewState = (CrewState) itemView.getTag();

                    CrewStates.sendCrewState(crewState.id);
                });
            }
        }
    };

    /**
     * Измение кнопки старта/финиша смены.
     */
    private void updateShiftButton(Boolean onShift) {
        // Skipped when the view is gone or the fragment has no context, since getString and the
        // drawable lookup both need one.
        if (shiftButton != null && getContext() != null) {

            String text = getString(onShift ? R.string.menu_stop_shift : R.string.menu_start_shift);
            shiftButton.setText(text.toUpperCase());

            // The plain background stays until authorized; once authorized it is red while on
            // shift and blue while off shift.
            int backgroundId = R.drawable.sel_rounding_button;
            if (Core.getSuccessAuth()) {
                backgroundId = onShift ? R.drawable.sel_rounding_button_red : R.drawable.sel_rounding_button_blue;
            }

            if (menuStateList != null) {
                // The list is hidden only when disconnected and off shift; for example,
                // disconnected while on shift keeps it visible.
                menuStateList.setVisibility(Core.isTMDisconnected() && !onShift ? View.GONE : View.VISIBLE);
            }

            // This overrides whatever the GPS subscription set, so each shift-state emission
            // resets the button to the authorization and connection rule.
            shiftButton.setEnabled(Core.getSuccessAuth() && !Core.isTMDisconnected());

            shiftButton.setVisibility(ShiftManager.isVisibleStartFinish() ? View.VISIBLE : View.GONE);

            // getDrawable with a theme needs API 21; older devices use setBackgroundResource
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (getContext() != null && getContext().getResources() != null) {
                    shiftButton.setBackground(getContext().getResources().getDrawable(backgroundId, getContext().getTheme()));
                }
            } else {
                shiftButton.setBackgroundResource(backgroundId);
            }

            // A new listener is set on each emission so that the click uses the onShift value of
            // that emission.
            shiftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   // While an order exists the shift cannot be toggled; the user gets a toast and
                   // the button stays enabled.
                   if (Core.isExistOrder()) {
                       Core.showToast(R.string.s_shift_off_on_order);
                   } else {
                       if (onShift) {
                           // Мы на смене. То есть при клике надо закрыть смену.
                           ShiftManager.offShift();
                       } else {
                           Network.getInstance().prepareBeforeStartShift();
                       }

                       // Stays disabled until updateShiftButton runs again, so a second start or
                       // stop request cannot be sent from this button in the meantime.
                       view.setEnabled(false);
                   }
                }
            });
        }
    }

    /**
     * Null while no shift-state subscription is active.
     */
    private Disposable updateShiftButtonDisp;

    private Disposable updateEnableShiftButtonDisp;
}
