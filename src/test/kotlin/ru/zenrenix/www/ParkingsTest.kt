package ru.zenrenix.www

import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.taxiserver.TaxiServerStub

@RunWith(RobolectricTestRunner::class)
class ParkingsTest {
    private var server: TaxiServerStub? = null

    @After
    fun tearDown() {
        server?.stop()
    }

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
