/*
 * Shows the driver's profile: name, car number, crew, car details, a referral code with a share
 * button, and a rating bar with its value. All of it is filled in update(), which runs on resume
 * and whenever PriorityStorage or DriverInfo call back through UpdateValueListener. Those
 * listeners are set only between onResume and onPause.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.MenuProfilePanel;

public class MenuProfileFragment extends CommonFragment implements UpdateValueListener {
    MenuProfilePanel menuProfilePanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.ll_profile).setOnClickListener(this);
        menuProfilePanel = view.findViewById(R.id.menu_profile_panel);
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
        // Registered after the first update and cleared in onPause, so callbacks only reach a
        // resumed fragment.
        PriorityStorage.INSTANCE.setUpdateRatingValueListener(this);
        DriverInfo.setUpdateDriverInfoListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PriorityStorage.INSTANCE.setUpdateRatingValueListener(null);
        DriverInfo.setUpdateDriverInfoListener(null);
    }

    @Override
    public void update() {

        // No view yet, or none any more, means nothing to fill.
        if(getView() == null) return;
        LinearLayout ll_profile = getView().findViewById(R.id.ll_profile);

        DriverInfo item = Core.getTaximeterData().getDrvInfo();
        setTextInTextView(ll_profile.findViewById(R.id.title), item.getDrvName());
        setTextInTextView(ll_profile.findViewById(ru.taxi.id358.R.id.textCarNumber), DriverInfo.carGosnumber);

        // The crew string needs the activity; without it the car and crew rows are hidden instead.
        if(getActivity() != null) {
            setTextInTextView(ll_profile.findViewById(R.id.crew), getActivity().getString(R.string.crew).concat(": ").concat(DriverInfo.crewCode));
            SpannableStringBuilder driverInfoForPanel = item.getInfoForPanel(getActivity());
            // The car row is hidden when the panel text is empty.
            setViewVisibility(R.id.car, !driverInfoForPanel.toString().isEmpty());
            setTextInTextView(ll_profile.findViewById(R.id.car), driverInfoForPanel.toString());
        }
        else {
            setViewVisibility(R.id.car, false);
            setViewVisibility(R.id.crew, false);
        }

        // The code is bolded and put after the "my code" title. When the code is empty both the
        // code and the share icon are hidden, though the text is still set.
        SpannableStringBuilder builder = new SpannableStringBuilder(DriverInfo.refCode);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builderTitle = new SpannableStringBuilder(Core.getString(R.string.s_my_code));
        setViewVisibility(R.id.refCode, !DriverInfo.refCode.isEmpty());
        setViewVisibility(R.id.imageViewShare, !DriverInfo.refCode.isEmpty());
        setTextInTextView(ll_profile.findViewById(R.id.refCode), builderTitle.append(": ").append(builder));
        // The listener is set again on every update, so it always shares the current code as plain
        // text through a chooser.
        ll_profile.findViewById(R.id.imageViewShare).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, DriverInfo.refCode);
            startActivity(Intent.createChooser(intent, Core.getString(R.string.s_share)));
        });


        float ratingValue = PriorityStorage.INSTANCE.getRating();
        RatingBar ratingBar = ll_profile.findViewById(R.id.ratingBar);
        ratingBar.setRating(PriorityStorage.INSTANCE.getRating());

        String value =" (".concat(Utils.flt2Str(PriorityStorage.INSTANCE.getRating())).concat(")");
        setTextInTextView(ll_profile.findViewById(R.id.ratingValue), value);
        // A rating of 0 or less hides both the bar and the value in brackets.
        setViewVisibility(R.id.ratingValue, ratingValue > 0);
        setViewVisibility(R.id.ratingBar, ratingValue > 0);

        if (this.menuProfilePanel != null) {
            this.menuProfilePanel.update(getActivity());
        }
    }

    @Override
    public void update(Object data) {
        update();
    }
}
