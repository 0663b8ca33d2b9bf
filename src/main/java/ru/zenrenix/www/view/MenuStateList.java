/*
 * Builds one tappable line per crew state. All lines share a single click listener that finds its
 * state through the view's tag, and every line's enabled state follows the list's.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CrewState;

/**
 * The crew states in the menu, one line each, tagged with its CrewState; the current one in bold.
 */
public class MenuStateList extends LinearLayout {
    public MenuStateList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setList(ArrayList<CrewState> crewStates, View.OnClickListener listener) {
        // Each call replaces the lines, so a new set of states never piles onto an old one.
        removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.menu_item_padding);
        for (CrewState crewState : crewStates) {
            TextView item = new TextView(getContext());
            item.setText(crewState.name);
            item.setPadding(padding, padding, padding, padding);
            item.setTypeface(crewState.current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            item.setTag(crewState);
            item.setOnClickListener(listener);
            // New lines copy the list's own enabled state, so a disabled list stays disabled when
            // it is refilled.
            item.setEnabled(isEnabled());
            addView(item);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A ViewGroup's setEnabled does not reach its children, so each line is set here.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setEnabled(enabled);
    }
}
