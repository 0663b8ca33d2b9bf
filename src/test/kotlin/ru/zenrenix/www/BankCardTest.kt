/*
 * Drives the bank card screen against a test taxi server. It covers listing cards, deleting one
 * through the confirmation dialog, the empty list with its add button, and the payment error shown
 * when the server fails. Each test starts its own server and waits on the UI with waitUntil.
 */
package ru.zenrenix.www

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.zenrenix.www.view.BankCardAct

@RunWith(RobolectricTestRunner::class)
class BankCardTest : WithTaxiServer() {
    /**
     * Reads the status line that shows the wait, empty and error texts.
     */
    private fun BankCardAct.waitingText() = findViewById<TextView>(R.id.textWaiting).text.toString()

    @Test
    fun cardsAreListedAndDeleted() {
        server = startTaxiServer()
        val main = launchLoggedIn().get()
        val menuButton = main.findViewById<View>(R.id.menuBankCards)
        waitUntil { menuButton.visibility == View.VISIBLE }
        // a card screen closed before is not updated any more
        val closed = Robolectric.buildActivity(BankCardAct::class.java).setup()
        val closedList = closed.get().findViewById<RecyclerView>(R.id.recyclerViewBankCards)
        waitUntil { closedList.adapter!!.itemCount == 2 }
        closed.pause().stop().destroy()
        menuButton.performClick()
        // Builds the card screen from the intent the menu button started, so it gets the same
        // extras as in the app.
        val cards = Robolectric.buildActivity(BankCardAct::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Checked right after setup, before the server has answered.
        assertEquals("Please wait…", cards.waitingText())

        val list = cards.findViewById<RecyclerView>(R.id.recyclerViewBankCards)
        waitUntil { list.visibility == View.VISIBLE && list.adapter!!.itemCount == 2 }
        list.clickItem(0, R.id.buttonDeleteCard)
        // Presses OK on the newest alert dialog, which is the deletion confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter!!.itemCount == 1 }
        // The deletion must reach the server state, not only the list.
        assertEquals(1, server!!.state.getAsJsonArray("bankCards").size())
        assertEquals(2, closedList.adapter!!.itemCount)
    }

    @Test
    fun emptyListAddingACardAndPaymentErrors() {
        // The server is seeded with an empty card array to reach the empty-list text.
        server = startTaxiServer { add("bankCards", JsonArray()) }
        val mainController = launchLoggedIn()
        val cardsController = Robolectric.buildActivity(BankCardAct::class.java).setup()
        val cards = cardsController.get()
        waitUntil { cards.waitingText() == "The list of bank cards is empty" }

        // The main screen stays paused while the card screen is in front and resumes after that
        // screen finishes. The payment error toast is awaited only after the resume.
        mainController.pause()
        val add = cards.findViewById<View>(R.id.addBankCardButton)
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        assertTrue(cards.isFinishing)
        mainController.resume()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Payment system error" }

        server!!.stop()
        // A fresh server with payError set. Waiting for a new successful login keeps the next
        // screen from loading before the client is logged in again.
        server = startTaxiServer { addProperty("payError", true) }
        waitUntil { Core.getSuccessAuth() }
        val failed = Robolectric.buildActivity(BankCardAct::class.java).setup().get()
        waitUntil { failed.waitingText() == "Payment system error" }
    }
}
