package ru.zenrenix.www.ui.fragments

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import ru.zenrenix.www.Core

/**
 * The orders of the parking the driver tapped, kept current while shown.
 */
class ParkOrdersFragment : OrderListFragment() {
    private var ordersDisposable: Disposable? = null

    /**
     * Reads the static id MainActivity.orderList sets, so it follows the last tap rather than
     * arguments.
     */
    override fun getParkId() = selectedParkingId

    override fun onResume() {
        super.onResume()
        // Subscribed only while resumed and disposed in onPause, so a paused screen gets no
        // updates.
        ordersDisposable = Core.updateHomeSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { update() }
    }

    override fun onPause() {
        super.onPause()
        ordersDisposable?.dispose()
    }

    companion object {
        const val TAG_PARK_ORDERS = "TAG_PARK_ORDERS"
        /**
         * Shared by every instance and kept only as long as the process lives.
         */
        var selectedParkingId: Int = 0
    }
}
