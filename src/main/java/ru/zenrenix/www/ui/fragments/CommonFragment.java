package ru.zenrenix.www.ui.fragments;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's screens: child fragments go through myFragmentManager, the back key is offered
 * to the screen before the activity, and update() redraws it with current data.
 */
public class CommonFragment extends Fragment implements View.OnClickListener {
    protected FragmentManager myFragmentManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set at attach, so it is null before then; the methods below check for that.
        myFragmentManager = getChildFragmentManager();
    }

    /**
     * True when the back key was used here: by default a child back stack entry is popped.
     */
    public boolean backKeyDown() {
        // False when nothing is stacked, leaving the key to the activity.
        if (myFragmentManager != null && myFragmentManager.getBackStackEntryCount() > 0) {
            myFragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Offers the back key to the shown child screen.
     */
    public boolean backKeyDownCurrentFragment() {
        if (myFragmentManager == null) return false;
        // Only visible CommonFragment children are asked; the first that uses the key ends the
        // loop.
        for (Fragment fragment : myFragmentManager.getFragments()) {
            if (fragment instanceof CommonFragment && fragment.isVisible() && ((CommonFragment) fragment).backKeyDown()) return true;
        }
        return false;
    }

    /**
     * Does nothing by default; screens with data override it.
     */
    public void update() {
    }

    /**
     * Screens that listen to their own views override this.
     */
    @Override
    public void onClick(View view) {
    }

    public void setViewVisibility(View view, boolean visible) {
        // A null view is ignored.
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setViewVisibility(int id, boolean visible) {
        // Does nothing before the view is created or after it is destroyed.
        if (getView() != null) setViewVisibility(getView().findViewById(id), visible);
    }

    public void replaceFragment(int containerId, Fragment fragment, String tag) {
        // Not on the back stack, so backKeyDown does not undo it.
        myFragmentManager.beginTransaction().replace(containerId, fragment, tag).commit();
    }

    public void setTextInTextView(View view, CharSequence text) {
        // A view that is not a TextView is left as it is.
        if (view instanceof TextView) ((TextView) view).setText(text);
    }
}
