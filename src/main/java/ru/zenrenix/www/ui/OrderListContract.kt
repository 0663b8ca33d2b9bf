package ru.zenrenix.www.ui

/**
 * Told which list the home screen shows: -1 free orders, -2 prior orders, 0 parkings or a status screen.
 */
interface OrderListContract {
    /**
     * MainActivity keeps the code for home() to restore.
     */
    fun showingHomeOrderList(code: Int)
}

/**
 * Told the parking page whose orders are opened, to come back to it.
 */
interface ParkingListContract {
    fun showingParkingList(pageIndex: Int)
}
