/*
 * Runs the home screen against a test server. One test restarts the server with one setting
 * changed at a time and checks the text each driver state shows. The others check the navigation
 * panel while on shift. loginWith stops the old server and waits for a new login before the screen
 * is read.
 */
package ru.zenrenix.www

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.ui.NewPhotoListAct
import ru.zenrenix.www.view.HomeNavigationPanel

@RunWith(RobolectricTestRunner::class)
class HomeTest : WithTaxiServer() {
    private fun loginWith(change: JsonObject.() -> Unit) {
        server?.stop()
        server = startTaxiServer(change = change)
        waitUntil { Core.getSuccessAuth() }
    }

    private fun MainActivity.homeText() = findViewById<TextView>(R.id.tv_text).text.toString()

    @Test
    fun eachStateOfTheDriverHasItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Sets blockUntil one hour (3,600,000 ms) ahead; only the prefix is checked, since the
        // rest of the text depends on the clock.
        loginWith { getAsJsonObject("driver").addProperty("blockUntil", System.currentTimeMillis() + 3_600_000) }
        waitUntil { activity.homeText().startsWith("Blocked. Until unlock: ") }

        loginWith { addProperty("currentState", 3) }
        waitUntil { activity.homeText() == "Blocked by the dispatcher" }

        loginWith { getAsJsonObject("settings").addProperty("useFinishShiftWithoutCoords", true) }
        waitUntil { activity.homeText() == "Waiting for location" }

        loginWith { getAsJsonObject("settings").addProperty("canStartShift", false) }
        waitUntil { activity.homeText() == "No shift" }

        loginWith { add("photoExam", JsonParser.parseString("""{"needPlan":true,"angles":[{"id":1,"name":"Front"}]}""")) }
        waitUntil { activity.findViewById<TextView>(R.id.button).text == " Start photo " }
        activity.findViewById<TextView>(R.id.button).performClick()
        // Tapping the photo exam button must open the new photo list screen.
        assertEquals(NewPhotoListAct::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun onShiftThePanelSwitchesListsAndComesBackFromTheAlarm() {
        server = startTaxiServer { addProperty("onShift", true) }
        val controller = launchLoggedIn()
        val activity = controller.get()
        val panel = activity.findViewById<HomeNavigationPanel>(R.id.nav_panel)
        // Waiting for the parking pager as well makes sure the home content is built before the
        // panel is used.
        waitUntil { panel.isShown && activity.findViewById<View>(R.id.viewPagerParking) != null }

        // Children 1 to 3 are the free, prior and alarm buttons, which are items 2 to 4 of the
        // panel.
        panel.getChildAt(1).performClick()
        waitUntil { activity.findViewById<ListView>(R.id.listOrders)?.adapter?.getItem(0) == "Lenina 1, 300" }
        panel.getChildAt(2).performClick()
        waitUntil { activity.findViewById<ListView>(R.id.listOrders)?.adapter?.getItem(0) == "Mira 5, at 18:00, 450" }

        panel.getChildAt(3).performClick()
        waitUntil { server!!.state.get("alarms")?.asInt == 1 }
        // The alarm button selects item 4 while the alarm is on. After a pause and resume the
        // panel goes back to item 3, the prior orders picked before the alarm.
        assertEquals(4, panel.selectedItem)
        controller.pause().resume()
        assertEquals(3, panel.selectedItem)

        // once restored, the item the driver picks next stays
        panel.getChildAt(1).performClick()
        controller.pause().resume()
        assertEquals(2, panel.selectedItem)
    }

    @Test
    fun withoutParkingsTheParkItemOpensTheNavigator() {
        server = startTaxiServer {
            addProperty("onShift", true)
            getAsJsonObject("settings").addProperty("dontShowParks", true)
        }
        val activity = launchLoggedIn().get()
        val panel = activity.findViewById<HomeNavigationPanel>(R.id.nav_panel)
        waitUntil { panel.isShown && activity.findViewById<View>(R.id.listOrders) != null }
        // With dontShowParks, updateParkButton(true) relabels the first button with the navigator
        // text.
        assertEquals("Map", (panel.getChildAt(0) as TextView).text)

        // Free orders are picked first; the fallback check at the end expects the panel back on
        // that item, 2.
        panel.getChildAt(1).performClick()
        panel.getChildAt(0).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The navigator button starts a VIEW intent with a geo: URI.
        assertTrue(intent.data.toString().startsWith("geo:"))

        // no map app: the panel goes back to the free orders
        shadowOf(activity.application).checkActivities(true)
        panel.getChildAt(0).performClick()
        waitUntil { panel.selectedItem == 2 }
    }
}
