/*
 * Lays out parking lots as pages of buttons in a ViewPager, with the grid size taken from
 * Preferences for the current screen rotation. A page index may come from the parkingPageNum
 * argument and is selected on resume. While resumed it listens to Core.updateParkingSubject. It
 * rebuilds the adapter when the number of lots changes and otherwise refreshes the buttons in
 * place. Tapping a lot records its id for ParkOrdersFragment and reports the current page to the
 * activity. It then requests the lot's info from the server and opens that lot's order list in
 * MainActivity.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.ParkingListContract;
import ru.zenrenix.www.utils.Logger;

/**
 * Фрагмент со списком открытых стоянок.
 */
    public class ParkFragment extends CommonFragment  {

    ViewPager viewPager;

    /**
     * Данные о стоянках для viewPager
     */
    ParkingAdapter parkingAdapter;
    /**
     * Rows and columns of buttons per page, refilled by setDisplayParams before each adapter build
     * or refresh.
     */
    private int parkRowCount = 0;
    private int parkColCount = 0;

    /**
     * -1 means no page was given in the arguments, so onResume leaves the pager where it is.
     */
    private int pageNum = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Logger.info("onCreateView "+getClass());
        return inflater.inflate(R.layout.fragment_park, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.viewPagerParking);
        if (getArguments() != null) {
            // If arguments exist without this key, getInt returns 0, so the first page is selected
            // on resume.
            pageNum = getArguments().getInt("parkingPageNum");
        }
        // Must run before the adapter is built, because the adapter takes the row and column
        // counts.
        setDisplayParams();
        parkingAdapter = new ParkingAdapter(getContext(), parkRowCount, parkColCount, parkButtonListener);
        viewPager.setAdapter(parkingAdapter);
        // The counter is refreshed here and again on every page selection.
        updatePageCounter();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePageCounter();
            }
        });

        parkingAdapter.notifyDataSetChanged();
    }

    private void setDisplayParams() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Rotations 0 and 180 take the portrait row and column counts; any other rotation takes
        // the landscape ones.
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                parkRowCount = Preferences.getPortParkRows();
                parkColCount = Preferences.getPortParkCols();
                break;
            default:
                parkRowCount = Preferences.getLandParkRows();
                parkColCount = Preferences.getLandParkCols();
                break;
        }
    }

    private void updateViewPager() {
        setDisplayParams();
        // Compares the adapter's button count with Core.getParkingList().size(); for example, 12
        // buttons against 13 lots forces a rebuild, while 12 against 12 takes the in-place path.
        if (parkingAdapter.getParkButtonsList() == null || (parkingAdapter.getParkButtonsList().size() != Core.getParkingList().size())) {
            //Если адаптер не обновляли или количество стоянок изменилось, то пересоздаем адаптер
            parkingAdapter = new ParkingAdapter(getContext(), parkRowCount, parkColCount, parkButtonListener);
            viewPager.setAdapter(parkingAdapter);
        } else {
            //если количество стоянок не изменилось, то ускоренно обновляем кнопки
            parkingAdapter.updateParkButtons();
            parkingAdapter.notifyDataSetChanged();
        }
        updatePageCounter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Jumps only when a page was given and the pager is elsewhere; false skips the scroll
        // animation.
        if (pageNum != -1 && viewPager.getCurrentItem() != pageNum) {
            viewPager.setCurrentItem(pageNum, false);
        }
        // Created on resume and disposed in onPause, so parking updates reach the pager only while
        // resumed; they are delivered on the main thread because updateViewPager can replace the
        // adapter.
        if(parkingViewPagerObserver == null) {
            parkingViewPagerObserver = Core.updateParkingSubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(v -> updateViewPager());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(parkingViewPagerObserver != null && !parkingViewPagerObserver.isDisposed()) {
            parkingViewPagerObserver.dispose();
            parkingViewPagerObserver = null;
        }
    }

    /**
     * Обработчик клика по кнопке стоянки
     */
    private View.OnClickListener parkButtonListener = v -> {
        Button parkButton = (Button) v;
        // The cast expects each park button's tag to be its ParkingItem.
        final ParkingItem parkingItem = (ParkingItem) parkButton.getTag();

        ParkOrdersFragment.Companion.setSelectedParkingId(parkingItem.id);
        // Passes the current page index to the activity, which acts on it only if it implements
        // ParkingListContract.
        setShowParkingOrders(viewPager.getCurrentItem());

        showParksDialog(parkingItem);
    };

    /**
     * Обработчка клика кнопок при нажатии на кнопку стоянки у фрагмента со стоянками
     *
     * @param parkingItem запись в Core.parkingList
     */
    private void showParksDialog(ParkingItem parkingItem) {
        // The info request is sent even with no activity attached; only opening the order list
        // needs the activity.
        Network.getInstance().sendParkInfoReq(parkingItem.id);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).orderList(parkingItem.id);
        }
    }

    @Override
    public void update() {
        //обновление отсюда не используется
    }

    /**
     * Обновление счетчика страниц
     */
    private void updatePageCounter() {
        // Without a view there is no counter to update.
        if (getView() == null) {
            return;
        }

        TextView textView = getView().findViewById(R.id.textCounter);

        // Shown only with more than one page, numbered from 1; for example, current item 2 of 5
        // pages shows the s_page text followed by 3/5.
        if (parkingAdapter.getCount() > 1 && getContext() != null) {
            textView.setText(getContext().getString(R.string.s_page) + (viewPager.getCurrentItem() + 1) + "/" + parkingAdapter.getCount());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void setShowParkingOrders(int pageIndex) {
        if (getActivity() != null && getActivity() instanceof ParkingListContract) {
            ((ParkingListContract) getActivity()).showingParkingList(pageIndex);
        }
    }

    /**
     * Null while not subscribed; onResume checks it to avoid a second subscription.
     */
    private Disposable parkingViewPagerObserver;
}
