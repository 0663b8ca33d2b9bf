package ru.zenrenix.www.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.Storage.BankCard.BankCardStorage
import ru.zenrenix.www.core.presentation.notification.ChatNotificationReceiver
import ru.zenrenix.www.core.presentation.notification.FcmNotificationReceiver
import ru.zenrenix.www.core.presentation.notification.NewsNotificationReceiver
import ru.zenrenix.www.interfaces.IOnClickListener
import ru.zenrenix.www.shiftlist.StartShiftFragment
import ru.zenrenix.www.shiftlist.StartShiftResult
import ru.zenrenix.www.ui.Preferences.PreferencesAct
import ru.zenrenix.www.ui.fragments.CommonFragment
import ru.zenrenix.www.ui.fragments.HomeFragment
import ru.zenrenix.www.ui.fragments.MenuProfileFragment
import ru.zenrenix.www.ui.fragments.MenuStateFragment
import ru.zenrenix.www.ui.fragments.ParkOrdersFragment
import ru.zenrenix.www.view.BankCardAct

/**
 * The app's main screen: the home screen, the start-shift and parking-orders screens in its
 * container, and the side menu with the profile, the crew states and the menu buttons.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity(), OrderListContract, ParkingListContract {

    /**
     * Injected during super.onCreate, so they are ready when registered below.
     */
    @Inject lateinit var fcmNotificationReceiver: FcmNotificationReceiver
    @Inject lateinit var newsNotificationReceiver: NewsNotificationReceiver
    @Inject lateinit var chatNotificationReceiver: ChatNotificationReceiver

    private lateinit var drawer: DrawerLayout
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Bound to the main looper so the delayed hide touches the view on the UI thread; only the
     * message timeout is posted here.
     */
    private val messageHandler = Handler(Looper.getMainLooper())
    /**
     * What the home screen showed last, to come back to it: its list code and its parking page.
     */
    private var homeOrderListCode = 0
    private var parkingPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Core reaches this screen through this reference; onDestroy clears it only if it is still
        // this instance.
        Core.setMainActivity(this)
        drawer = findViewById(R.id.drawer)
        drawerToggle = ActionBarDrawerToggle(this, drawer, R.string.s_menu_open, R.string.s_menu_close)
        drawer.addDrawerListener(drawerToggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Called after adding the listener so the toggle icon matches the drawer's state.
        drawerToggle.syncState()

        // Each receiver registered here is unregistered in onDestroy; unregistering one never
        // registered throws.
        register(fcmNotificationReceiver, FcmNotificationReceiver.BROADCAST_FCM_ACTION)
        register(newsNotificationReceiver, NewsNotificationReceiver.BROADCAST_NEWS_ACTION)
        register(chatNotificationReceiver, ChatNotificationReceiver.BROADCAST_CHAT_ACTION)

        findViewById<View>(R.id.menuBankCards).setOnClickListener { BankCardAct.show(this) }
        findViewById<View>(R.id.menuRegistration).setOnClickListener { ConditionOfAdmissionAct.show(this) }
        findViewById<View>(R.id.menuSettings).setOnClickListener { PreferencesAct.show(this, false) }

        // Only on a fresh start: after recreation the fragment manager restores these fragments,
        // and replacing them would discard the restored ones.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.menu_profile_container, MenuProfileFragment())
                .replace(R.id.menu_state_container, MenuStateFragment())
                .commit()
            home()
        }
        // Asked on every creation, also after rotation; nothing is asked when all are granted.
        requestPermissions()
    }

    private fun register(receiver: BroadcastReceiver, action: String) {
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps other apps from
        // sending these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, IntentFilter(action))
        }
    }

    private fun requestPermissions() {
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The notification permission exists only from API 33; earlier versions need no runtime
        // grant to post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        val missing = permissions.filter { Core.notPermission(it) }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        // The bank cards screen asked to add a card before it closed.
        if (BankCardStorage.needAddCard) {
            // Cleared before adding so a second onResume does not add another card.
            BankCardStorage.needAddCard = false
            BankCardStorage.getInstance().addBankCard()
        }
        // Refreshed on each resume, as login can change while other screens are open.
        updateMenuButtons()
    }

    override fun onDestroy() {
        unregisterReceiver(fcmNotificationReceiver)
        unregisterReceiver(newsNotificationReceiver)
        unregisterReceiver(chatNotificationReceiver)
        // Another MainActivity may already be registered in Core; the reference is cleared only if
        // it is still this one.
        if (Core.getMainActivity() === this) Core.setMainActivity(null)
        super.onDestroy()
    }

    /**
     * The toggle takes the home button to open or close the drawer.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    /**
     * Order matters: an open drawer closes first, then the screen may use the key, then any other
     * screen goes home, and only home leaves.
     */
    override fun onBackPressed() {
        val current = currentFragment()
        when {
            drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
            // The screen handled the key; nothing more happens.
            current is CommonFragment && current.backKeyDown() -> Unit
            current != null && current !is HomeFragment -> home()
            else -> super.onBackPressed()
        }
    }

    private fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_container)

    private fun show(fragment: Fragment, tag: String) {
        // Not added to the back stack; onBackPressed does the back navigation instead.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment, tag).commit()
        drawer.closeDrawer(GravityCompat.START)
    }

    /**
     * Shows the home screen with the list or parking page it showed last.
     */
    fun home() {
        // A new fragment each time; the saved list code and page let it reopen where it was.
        show(HomeFragment().apply {
            arguments = Bundle().apply {
                putInt("homeParkId", homeOrderListCode)
                putInt("parkingPageNum", parkingPage)
            }
        }, HomeFragment.TAG_HOME)
    }

    fun showStartShift() {
        show(StartShiftFragment(), StartShiftFragment.TAG_SELECT_SHIFT)
    }

    /**
     * The start-shift request finished: the choice closes, an error is told.
     */
    fun onStartShiftResult(code: Int) {
        (supportFragmentManager.findFragmentByTag(StartShiftFragment.TAG_SELECT_SHIFT) as? StartShiftFragment)?.update()
        if (!StartShiftResult.isSuccesStartShift(code)) {
            // valueOf turns the code into its StartShiftResult name for the message.
            Core.showToast(getString(R.string.s_start_shift_error, StartShiftResult.valueOf(code).name))
        }
        // Home follows even after an error, so the shift screen always closes.
        home()
    }

    /**
     * Shows the orders of a parking.
     */
    fun orderList(parkId: Int): Boolean {
        // Set before showing, since ParkOrdersFragment reads the id from this static and not from
        // arguments.
        ParkOrdersFragment.selectedParkingId = parkId
        show(ParkOrdersFragment(), ParkOrdersFragment.TAG_PARK_ORDERS)
        // Always true, so a caller can report the tap as handled.
        return true
    }

    /**
     * Bank cards while the server keeps them for a logged-in driver; registration before a login.
     */
    fun updateMenuButtons() {
        // Bank cards need a login and a server limit above zero.
        findViewById<View>(R.id.menuBankCards).visibility =
            if (Core.getSuccessAuth() && ServerSettings.getMaxBankCards() > 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.menuRegistration).visibility = if (Core.getSuccessAuth()) View.GONE else View.VISIBLE
    }

    /**
     * Tells in the title bar that an order is in progress.
     */
    fun setNavigationToOrderIfNeed() {
        supportActionBar?.subtitle = if (Core.isExistOrder()) getString(R.string.s_order_in_progress) else null
    }

    /**
     * seconds is how long the message stays, e.g. 5 hides it after 5000 ms; a tap hides it at once
     * and calls listener, if any.
     */
    fun showMessage(text: String, seconds: Int, listener: IOnClickListener?) {
        val messageView = findViewById<TextView>(R.id.messageView)
        messageView.text = text
        messageView.visibility = View.VISIBLE
        messageView.setOnClickListener {
            messageView.visibility = View.GONE
            listener?.onClick()
        }
        // A new message cancels the previous hide, so an older timer cannot hide this one early.
        messageHandler.removeCallbacksAndMessages(null)
        messageHandler.postDelayed({ messageView.visibility = View.GONE }, seconds * 1000L)
    }

    override fun showingHomeOrderList(code: Int) {
        // Remembered so home() can reopen the same list.
        homeOrderListCode = code
    }

    override fun showingParkingList(pageIndex: Int) {
        parkingPage = pageIndex
    }
}
