/*
 * Logs in a driver whose seed sets onShift, waits for the page counter to show the home screen has
 * loaded, then taps the parking labelled with one order and expects exactly that order in the
 * list.
 */
package ru.zenrenix.www

import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParkingsTest : WithTaxiServer() {
    @Test
    fun aParkingTapShowsItsOrders() {
        server = startTaxiServer { addProperty("onShift", true) }
        val activity = launchLoggedIn().get()
        waitUntil { activity.findViewById<TextView>(R.id.textCounter)?.text == "page 1/2" }

        activity.viewWithText("Airport (1)").performClick()
        waitUntil { activity.findViewById<ListView>(R.id.listOrders)?.adapter?.getItem(0) == "Airport, terminal B, 900" }
        assertEquals(1, activity.findViewById<ListView>(R.id.listOrders).adapter.count)
    }
}
