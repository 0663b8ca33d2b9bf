/*
 * Tests starting a shift against the stub taxi server. Pressing the start button lists the shifts.
 * Choosing one opens a confirmation dialog, and its positive answer buys and starts the shift or
 * just starts it. chooseShift covers the waiting, the tap, the message check and the confirmation,
 * so each test only presses the button first. resultCodes checks the code mapping without a
 * server.
 */
package ru.zenrenix.www

import android.content.DialogInterface
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.zenrenix.www.Storage.Shift.ShiftManager
import ru.zenrenix.www.shiftlist.StartShiftResult
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.view.HomeNavigationPanel

@RunWith(RobolectricTestRunner::class)
class ShiftTest : WithTaxiServer() {
    private fun MainActivity.startShiftButton() = findViewById<TextView>(R.id.button)

    private fun MainActivity.chooseShift(position: Int, question: String) {
        // The list fills asynchronously from the server, so the tap waits for both seeded shifts.
        // clickItem lays the list out first, so a view holder exists at the position.
        waitUntil { findViewById<RecyclerView>(R.id.recyclerViewShifts)?.adapter?.itemCount == 2 }
        findViewById<RecyclerView>(R.id.recyclerViewShifts).clickItem(position)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(question, (dialog.findViewById<TextView>(android.R.id.message)).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aChosenShiftIsBoughtOrStarted() {
        server = startTaxiServer()
        val activity = launchLoggedIn().get()
        waitUntil { activity.startShiftButton()?.text == " Start shift " }
        activity.startShiftButton().performClick()
        waitUntil { activity.findViewById<TextView>(R.id.textTopInfo)?.text == "100.00" }
        assertEquals(ContextCompat.getColor(activity, R.color.green_button), activity.findViewById<TextView>(R.id.textTopInfo).currentTextColor)

        activity.chooseShift(0, "Buy and start the shift \"Day\"?")
        // The server refuses to buy the first shift, and its reason appears in a toast. The button
        // must then be enabled again, with the local state still off shift, before the second
        // attempt.
        waitUntil { ShadowToast.getTextOfLatestToast() == "The shift was not started: DriverIsLowBalance" }
        waitUntil { activity.startShiftButton()?.isEnabled == true }
        assertFalse(ShiftManager.getOnShift())

        activity.startShiftButton().performClick()
        activity.chooseShift(1, "Start the shift \"Free day\"?")
        waitUntil { activity.findViewById<HomeNavigationPanel>(R.id.nav_panel)?.isShown == true }
        assertTrue(server!!.state.get("onShift").asBoolean)
    }

    @Test
    fun theOnlyWorkingShiftStartsWithoutAsking() {
        server = startTaxiServer {
            // This seed replaces the default shifts with one working shift, so no list or dialog
            // is involved.
            add("shifts", JsonParser.parseString("""[{"id":5,"name":"Night","needBuy":false,"cost":0,"work":true}]"""))
        }
        val activity = launchLoggedIn().get()
        waitUntil { activity.startShiftButton()?.text == " Start shift " }
        activity.startShiftButton().performClick()
        waitUntil { ShiftManager.getOnShift() }
        assertTrue(server!!.state.get("onShift").asBoolean)
    }

    @Test
    fun resultCodes() {
        // Out-of-range codes map to Unknown, but only some count as start errors: 99 does, while
        // -3 and 0 do not.
        assertEquals(StartShiftResult.Unknown, StartShiftResult.valueOf(99))
        assertEquals(StartShiftResult.Unknown, StartShiftResult.valueOf(-3))
        assertTrue(StartShiftResult.isErrorStartShift(99))
        assertFalse(StartShiftResult.isErrorStartShift(-3))
        assertFalse(StartShiftResult.isErrorStartShift(0))
        assertTrue(StartShiftResult.isNoCoordsResult(14))
        assertTrue(StartShiftResult.isErrorStartFixedShift(22))
    }
}
