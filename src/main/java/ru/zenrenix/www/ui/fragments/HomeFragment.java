/*
 * Hosts a single child screen in R.id.fragment_home_container and a bottom navigation panel, and
 * chooses which child to show: the park list, the free-order list, the prior-order list, or a
 * one-button fragment for blocked, offline, no-shift or photo-exam states. The choice depends on
 * shift, driver availability, block, auth, GPS and photo-exam state read from Core, ShiftManager,
 * ServerSettings and PhotoStorage. The choice is made on first creation, on onResume, on update()
 * and on Core's Rx subjects. Panel items are numbered 1 park or map, 2 free, 3 prior, 4 alarm.
 * Children are looked up by tag before replacing, so the one already shown is not swapped again.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewPhotoListAct;
import ru.zenrenix.www.ui.OrderListContract;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.HomeNavigationPanel;

public class HomeFragment extends CommonFragment
{
    public static final String TAG_HOME = "FRAGMENT_HOME";
    private static final String TAG_ORDER_LIST_FREE = "FRAGMENT_ORDER_LIST_FREE";
    /**
     * Park id that stands for the free-order list. It is negative, unlike park ids, so the check
     * parkId < 0 in onViewCreated means an order list was showing, and orders() sends it here
     * instead of to MainActivity.
     */
    private static final int free_code = -1;
    private static final String TAG_ORDER_LIST_PRIOR = "FRAGMENT_ORDER_LIST_PRIOR";
    /**
     * Park id that stands for the prior-order list, handled like free_code.
     */
    private static final int prior_code = -2;
    private static final String TAG_PARK = "FRAGMENT_PARK";
    private static final String TAG_WRONG_AUTH = "TAG_WRONG_AUTH";
    private static final String TAG_BLOCK = "TAG_BLOCK";
    private static final String TAG_START_SHIFT = "TAG_START_SHIFT";
    private static final String TAG_NO_SHIFT = "TAG_NO_SHIFT";
    private static final String TAG_PHOTO_EXAM = "TAG_PHOTO_EXAM";

    HomeNavigationPanel homeNavPanel;

    ParkFragment parkFragment;
    OrderListFragment orderListFragmentFree;
    OrderListFragment orderListFragmentPrior;
    OneButtonFragment oneButtonFragment;

    /**
     * Panel item selected before the alarm button was pressed, restored once in onResume. A value
     * of 0 means there is nothing to restore.
     */
    private int prevItemIdAlarm = 0;
    /**
     * Panel item selected before the map was opened from button 1. onCancel and onResume restore
     * it, and 0 means there is nothing to restore.
     */
    private int prevItemIdMap = 0;
    /**
     * Id of the list last shown: 0 for park or one-button, -1 free, -2 prior. It is read from the
     * arguments and overwritten by setShowOrderList.
     */
    private int parkId = 0;
    /**
     * Page of the park list, passed on to ParkFragment as "parkingPageNum".
     */
    private int pageNum = 0;

    /**
     * Holds the subscriptions made in initSubscribers until onDestroy disposes them.
     */
    private CompositeDisposable compositeDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a host activity the method returns here and none of the fields below are set.
        if (getActivity() == null) {
            Logger.error("Not found Main Activity: HomeFragment");
            return;
        }
        compositeDisposable = new CompositeDisposable();
        initSubscribers();

        // Fresh child instances are made on each view creation; the two order lists differ only by
        // the sentinel id they are given.
        parkFragment = new ParkFragment();
        orderListFragmentFree = new OrderListFragment();
        orderListFragmentPrior = new OrderListFragment();
        orderListFragmentFree.setParkId(free_code);
        orderListFragmentPrior.setParkId(prior_code);

        if(getArguments() != null) {
            parkId = getArguments().getInt("homeParkId");
            pageNum = getArguments().getInt("parkingPageNum");
        }

        homeNavPanel = view.findViewById(R.id.nav_panel);
        homeNavPanel.subject();
        homeNavPanel.setOnClickListener(new HomeNavigationPanel.OnPanelClickListener() {
            @Override
            public void onClickPark() {
                if(ServerSettings.isDontShowParks()) {
                    // The previous item is kept only if it is not already 1, so a second tap does
                    // not overwrite it with 1 and lose the item to go back to.
                    if(homeNavPanel.getSelectedItem() != 1) prevItemIdMap = homeNavPanel.getSelectedItem();
                    // When parks are hidden, button 1 opens the navigator map instead of the park
                    // list, and cancelling the map puts the old selection back.
                    NavigatorManager.setOnMapListener(new NavigatorManager.OnMapListener() {
                        @Override
                        public void onCancel() {
                            homeNavPanel.updateSelectedItem(prevItemIdMap);
                        }
                    });
                    NavigatorManager.startNavigator(getActivity(), null, false, Enums.OrderState.None);
                } else {
                    park();
                }
                // Item 1 is marked selected in both branches.
                homeNavPanel.updateSelectedItem(1);
            }

            @Override
            public void onClickFree() {
                freeOrders();
                homeNavPanel.updateSelectedItem(2);
            }

            @Override
            public void onClickPrior() {
                prior();
                homeNavPanel.updateSelectedItem(3);
            }

            @Override
            public void onClickAlarm(boolean isClickStart) {
                // Same remembering as for the map, so onResume can leave the alarm item after
                // returning.
                if(homeNavPanel.getSelectedItem() != 4) prevItemIdAlarm = homeNavPanel.getSelectedItem();
                Core.alarm();
                // Item 4 is marked only when isClickStart is false.
                if(!isClickStart)homeNavPanel.updateSelectedItem(4);
            }
        });

        // A child already in the container, for example one restored by the fragment manager,
        // means no new one must be added.
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);

        if(savedInstanceState == null && fragment == null) {
            FragmentTransaction ft = myFragmentManager.beginTransaction();
            // Off shift or driver not available leads to the one-button screen. The list branches
            // go through replaceFragment, so ft carries a child only in this branch.
            if(!ShiftManager.getOnShift() || !Core.driverIsAvailable()) {
                String tag = prepareOneButtonAndGetTag();
                ft.add(R.id.fragment_home_container, oneButtonFragment, tag);
            }
            else {
                // A negative parkId from the arguments means an order list was showing, so the
                // same list is shown again.
                if (parkId < 0) {
                    updateOrderListItems();
                } else {
                    if (ServerSettings.isDontShowParks()) {
                        freeOrders();
                        homeNavPanel.updateSelectedItem(2);
                    } else {
                        park();
                        homeNavPanel.updateSelectedItem(1);
                    }
                }
            }
            ft.commit();

            // With empty connection settings, shows a message (10 passed to showMessage) whose
            // click opens the preferences screen.
            if(Preferences.isEmptyNetworkPreference()) {
                Core.showMessage(Core.getString(R.string.fill_data_for_connection), 10, new IOnClickListener() {
                    @Override
                    public void onClick() {
                        if(Core.getMainActivity() != null) PreferencesAct.show(Core.getMainActivity(), true);
                    }
                });
            }
        }
        else {
            // Restored path: the panel selection is matched to the restored child's tag. The park
            // and one-button tags leave the selection unchanged.
            if (fragment != null && fragment.getTag() != null) {
                if (fragment.getTag().equals(TAG_ORDER_LIST_FREE)) {
                    homeNavPanel.updateSelectedItem(2);
                } else if (fragment.getTag().equals(TAG_ORDER_LIST_PRIOR)) {
                    homeNavPanel.updateSelectedItem(3);
                }
            }
        }
        updateAlarmButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here and put back into the panel in onActivityCreated.
        outState.putInt("homeNavPanelItem", homeNavPanel.getSelectedItem());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            int item = savedInstanceState.getInt("homeNavPanelItem");
            homeNavPanel.updateSelectedItem(item);
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) super.getActivity();
    }

    @Override
    public boolean backKeyDown() {
        // The parent's handling runs first; the current child is asked only when it returns false.
        return super.backKeyDown() || backKeyDownCurrentFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
        Logger.info("onResume Home " + myFragmentManager.getFragments() + " " + fragment);
        if (fragment != null) {
            // Detaching and attaching rebuilds the child's view before update() refreshes its
            // data.
            myFragmentManager.beginTransaction().detach(fragment).attach(fragment).commit();
            fragment.update();
        }

        // Map is applied after alarm, so it wins when both are set. Both are then cleared so they
        // are restored only once.
        if (prevItemIdAlarm != 0)
            homeNavPanel.updateSelectedItem(prevItemIdAlarm);
        if (prevItemIdMap != 0)
            homeNavPanel.updateSelectedItem(prevItemIdMap);
        prevItemIdAlarm = 0;
        prevItemIdMap = 0;

        // Registered only while resumed; onPause clears it.
        PhotoStorage.getInstance().setListener(this, null);
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        PhotoStorage.getInstance().setListener(null, null);
    }

    @Override
    public void update() {
        // Also reached from Core.updateHomeSubject: it refreshes the child first, then this
        // fragment's own panel and buttons.
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
        if (fragment != null) {
            fragment.update();
        }
        updateUI();
    }

    @Override
    public void onDestroy() {
        // Disposed before super, so no subject callback runs update on a destroyed fragment.
        compositeDisposable.dispose();
        super.onDestroy();
    }


    private void updateUI() {
        updateHomeFragment();
        updateAlarmButton();
        if(homeNavPanel != null) {
            homeNavPanel.updateSelectedItem();
        }
    }

    /**
     * Lists are shown only when no photo exam is pending, the driver is on shift and the driver is
     * available; otherwise the panel is hidden and the one-button screen is shown.
     */
    private void updateHomeFragment() {
        if (!PhotoStorage.getInstance().isNeedPlanOrExpress() && ShiftManager.getOnShift() && Core.driverIsAvailable()) {
            // Lists are re-chosen only when leaving the hidden or one-button state, so a list
            // already on screen is not replaced on every update.
            if (homeNavPanel.getVisibility() != View.VISIBLE || isShowOneButtonFragment()) {
                setViewVisibility(homeNavPanel, true);
                setViewVisibility(R.id.cardViewNav, true);

                if (ServerSettings.isDontShowParks()) {
                    freeOrders();
                } else {
                    park();
                }
            }
            updateSpecItem();
        } else {
            // INVISIBLE, unlike GONE, keeps the panel's layout space.
            homeNavPanel.setVisibility(View.INVISIBLE);
            setViewVisibility(R.id.cardViewNav, false);
            updateOneButtonFragment();
        }
        getMainActivity().updateMenuButtons();
        getMainActivity().setNavigationToOrderIfNeed();
    }

    /**
     * Keeps button 1 and the selection consistent with the parks setting. Example: parks hidden,
     * item 1 selected and the panel still showing a park button leads to a jump to the free list
     * (item 2).
     */
    private void updateSpecItem() {
        if(ServerSettings.isDontShowParks()) {
            //если на кнопке Парковка
            if(homeNavPanel.getSelectedItem() == 1 && homeNavPanel.isParkButton()) {
                homeNavPanel.updateSelectedItem(2);
                freeOrders();
            }
            else if(homeNavPanel.getSelectedItem() != 2) {
                //или навигационный фрагмент
                CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
                if (fragment != null && fragment.getTag() != null) {
                    if (fragment.getTag().equals(TAG_ORDER_LIST_FREE)) {
                        homeNavPanel.updateSelectedItem(2);
                    }
                }
            }
            homeNavPanel.updateParkButton(true);
        }
        else if(!homeNavPanel.isParkButton()) {
            homeNavPanel.updateParkButton(false);
        }
    }

    /**
     * Decides the one-button screen and returns its tag, setting oneButtonFragment as a side
     * effect. Order: a block gives TAG_BLOCK; otherwise, with auth, a connection and coordinates
     * (when the setting requires them), it gives photo exam, then the start-shift button, then the
     * no-shift text. Anything else gives "" and leaves oneButtonFragment unchanged. A failed auth,
     * connection or location check gives TAG_WRONG_AUTH.
     */
    private String prepareOneButtonAndGetTag() {
        String tag;
        //если Драйвер заблокирован
        if(Core.getDriverBlock() || Core.isCrewBlocked()) {
            String str;
            getMainActivity().updateMenuButtons();
            if(Core.getDriverBlock()) str = getString(R.string.s_until_lockout, Utils.sec2String(Core.getDriverBlockRemainderSec()));
            else str = Core.getCurrentCrewStateText();

            oneButtonFragment = getOneButtonFragmentByTag(TAG_BLOCK);
            oneButtonFragment.setText(str);
            tag = TAG_BLOCK;
        }
        else {
            String str = "";
            // When getUseFinishShiftWithoutCoords is true, GPS coordinates are also required here.
            if(Core.getSuccessAuth() && !Core.isTMDisconnected() && (!ServerSettings.getUseFinishShiftWithoutCoords() || Core.getHasGPSCoords())) {
                if (PhotoStorage.getInstance().isNeedPlanOrExpress()) {
                    oneButtonFragment = getOneButtonFragmentByTag(TAG_PHOTO_EXAM);
                    oneButtonFragment.setButton(getString(R.string.s_start_photo), R.drawable.sel_rounding_button_blue, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NewPhotoListAct.show(getContext());
                        }
                    });
                    tag = TAG_PHOTO_EXAM;
                }
                else if(!ShiftManager.getOnShift() && ServerSettings.isCanStartShift()) {
                    oneButtonFragment = getOneButtonFragmentByTag(TAG_START_SHIFT);
                    oneButtonFragment.setButton(getString(R.string.menu_start_shift), R.drawable.sel_rounding_button_blue, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Network.getInstance().prepareBeforeStartShift();
                            // Disabling the button stops repeated start-shift requests when the
                            // server asks for it.
                            if(ServerSettings.needBlockingStartShiftButton()) view.setEnabled(false);
                        }
                    });
                    tag = TAG_START_SHIFT;
                }
                else if(!ShiftManager.getOnShift()) {
                    oneButtonFragment = getOneButtonFragmentByTag(TAG_NO_SHIFT);
                    oneButtonFragment.setText(getString(R.string.s_no_shift));
                    tag = TAG_NO_SHIFT;
                }
                else {
                    // An empty tag means no one-button screen applies; updateOneButtonFragment
                    // then does nothing.
                    tag = "";
                }
            }
            else {
                // нет соединения с сервером или нет координат
                oneButtonFragment = getOneButtonFragmentByTag(TAG_WRONG_AUTH);
                if(ServerSettings.getUseFinishShiftWithoutCoords() && !Core.getHasGPSCoords()) {
                    str = getString(R.string.s_waiting_get_location);
                }
                else {
                    // An empty server error text falls back to the generic no-connection string.
                    str = Core.getWrongAuthText().isEmpty() ? getString(R.string.no_connecting) : Core.getWrongAuthText();
                }
                oneButtonFragment.setText(str);
                tag = TAG_WRONG_AUTH;
            }
        }
        return tag;
    }

    /**
     * Reuses a fragment already added under this tag, so it is updated in place instead of
     * duplicated.
     */
    private OneButtonFragment getOneButtonFragmentByTag(final String tag) {
        OneButtonFragment fragment = (OneButtonFragment) myFragmentManager.findFragmentByTag(tag);
        if(fragment == null) fragment = new OneButtonFragment();
        return fragment;
    }

    /**
     * The park list is added only if absent. Its page comes from pageNum, and the recorded list id
     * becomes 0 because it is not an order list.
     */
    private void park() {
        Logger.info( "park");
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_PARK);
        if(fragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("parkingPageNum", pageNum);
            parkFragment.setArguments(bundle);

            replaceFragment(R.id.fragment_home_container, parkFragment, TAG_PARK);
            setShowOrderList(0);
        }
    }

    /**
     * If a fragment with the chosen tag is already shown it is refreshed in place; otherwise the
     * prepared one replaces the container's content.
     */
    private void updateOneButtonFragment() {
        String tag = prepareOneButtonAndGetTag();
        if(!tag.equals("") && oneButtonFragment != null) {
            final OneButtonFragment fragment = (OneButtonFragment) myFragmentManager.findFragmentByTag(tag);
            if(fragment == null) {
                replaceFragment(R.id.fragment_home_container, oneButtonFragment, tag);
                setShowOrderList(0);
            }
            else {
                if(oneButtonFragment != null) {
                    oneButtonFragment.update();
                    setShowOrderList(0);
                }
            }
        }
    }

    private boolean isShowOneButtonFragment() {
        Fragment fragment = myFragmentManager.findFragmentById(R.id.fragment_home_container);
        return fragment instanceof OneButtonFragment;
    }

    /**
     * Always returns true so orders() can pass the result on.
     */
    private boolean freeOrders() {
        Logger.info( "freeOrders");
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_FREE);
        if(fragment == null) {
            replaceFragment(R.id.fragment_home_container, orderListFragmentFree, TAG_ORDER_LIST_FREE);
            setShowOrderList(free_code);
        }
        return true;
    }

    private boolean prior() {
        Logger.info( "prior");
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_PRIOR);
        if(fragment == null) {
            replaceFragment(R.id.fragment_home_container, orderListFragmentPrior, TAG_ORDER_LIST_PRIOR);
            setShowOrderList(prior_code);
        }
        return true;
    }

    /**
     * Dispatch: -1 and -2 switch the lists inside this fragment; any other id is handed to
     * MainActivity.orderList.
     */
    public boolean orders(int parkId) {
        if(parkId == free_code) return freeOrders();
        else if(parkId == prior_code) return prior();
        else return getMainActivity().orderList(parkId);
    }

    private void updateAlarmButton() {
        // May run before the view exists or after it is gone, hence the guards.
        if(homeNavPanel != null && getView() != null) {
            AnimLongClickView topmostView = getView().findViewById(R.id.topmostView);
            homeNavPanel.updateAlarmButton(topmostView);
        }
    }

    private void updateOrderListItems() {
        if(parkId == prior_code) {
            homeNavPanel.updateSelectedItem(3);
            prior();
        }
        else {
            homeNavPanel.updateSelectedItem(2);
            freeOrders();
        }
    }

    /**
     * Records the shown id (0, -1 or -2) and tells the activity when it implements
     * OrderListContract.
     */
    private void setShowOrderList(int parkId) {
        this.parkId = parkId;
        if (getActivity() != null && getActivity() instanceof OrderListContract) ((OrderListContract) getActivity()).showingHomeOrderList(parkId);
    }

    /**
     * The two Core subjects are observed on the main thread. The GPS observable has no scheduler
     * set, so its callback runs on the thread that emits.
     */
    private void initSubscribers() {
        compositeDisposable.addAll(
            Core.updateHomeSubject.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(upd -> {
                    update();
                }),
            Core.driverBlockSubject.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(block -> {
                    updateOneButtonFragment();
                }),
            Core.observeHasGPSCoords().subscribe(hasCoords -> {
                    // Stores the flag so prepareOneButtonAndGetTag sees it. The refresh is only
                    // needed off shift with the coordinates rule on, where the
                    // waiting-for-location text depends on it.
                    Core.setHasGPSCoords(hasCoords);
                    if(!ShiftManager.getOnShift() && ServerSettings.getUseFinishShiftWithoutCoords()) {
                        updateHomeFragment();
                    }
                },
                throwable -> Logger.error("observeHasGPSCoords")
            )
        );
    }
}
