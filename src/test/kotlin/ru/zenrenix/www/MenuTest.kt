/*
 * Checks the side menu against a test server. It covers the driver's profile block and its share
 * action, the crew state list, and the shift button, including when a location is needed to start
 * a shift.
 */
package ru.zenrenix.www

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.zenrenix.www.Location.GPSLocationManager
import ru.zenrenix.www.view.MenuStateList

@RunWith(RobolectricTestRunner::class)
class MenuTest : WithTaxiServer() {
    /**
     * Reads a child TextView's text by id as a plain string.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theProfileShowsTheDriver() {
        server = startTaxiServer()
        val activity = launchLoggedIn().get()
        val profile = activity.findViewById<View>(R.id.ll_profile)
        waitUntil { profile.text(R.id.title) == "Ivan Petrov" }
        assertEquals("A123BC 77", profile.text(R.id.textCarNumber))
        assertEquals("Crew: 15", profile.text(R.id.crew))
        assertEquals("Kia Rio, white", profile.text(R.id.car))
        assertEquals("My code: IVAN15", profile.text(R.id.refCode))
        assertEquals(" (4.5)", profile.text(R.id.ratingValue))
        profile.findViewById<View>(R.id.imageViewShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing opens a chooser, and the wrapped intent must carry the driver's code as its
        // text.
        assertEquals("IVAN15", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        // A pushed driver update with rating 0 and a blank code must hide the rating bar, the
        // rating value and the share icon.
        server!!.push("""{"cmd":"driver","rating":0,"refCode":""}""")
        waitUntil { profile.findViewById<View>(R.id.ratingBar).visibility == View.GONE }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.ratingValue).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.imageViewShare).visibility)
    }

    @Test
    fun aTappedCrewStateBecomesCurrent() {
        server = startTaxiServer()
        val activity = launchLoggedIn().get()
        val list = activity.findViewById<MenuStateList>(R.id.crew_state_list)
        // The list must be filled and enabled before the tap.
        waitUntil { list.childCount == 3 && list.isEnabled }

        list.getChildAt(1).performClick()
        // Right after a tap the whole list is disabled until the server answers, and MenuStateList
        // passes this on to every line.
        assertFalse(list.isEnabled)
        waitUntil { list.isEnabled }
        // The second line maps to state 2 on the server, and its text turns bold as the new
        // current state.
        assertEquals(2, server!!.state.get("currentState").asInt)
        assertEquals(Typeface.DEFAULT_BOLD, (list.getChildAt(1) as TextView).typeface)
    }

    @Test
    fun theShiftButtonFinishesAShiftButNotDuringAnOrder() {
        server = startTaxiServer { addProperty("onShift", true) }
        val activity = launchLoggedIn().get()
        val button = activity.findViewById<TextView>(R.id.shiftButton)
        waitUntil { button.text == "FINISH SHIFT" && button.isEnabled }
        // On shift the button is red; createdFromResId names the drawable the background was built
        // from.
        assertEquals(R.drawable.sel_rounding_button_red, shadowOf(button.background).createdFromResId)

        server!!.push("""{"cmd":"order","exist":true}""")
        waitUntil { Core.isExistOrder() }
        button.performClick()
        // The toast is checked right after the click, with no wait, so the refusal happens without
        // a server round trip.
        assertEquals("The shift cannot be changed during an order", ShadowToast.getTextOfLatestToast())

        server!!.push("""{"cmd":"order","exist":false}""")
        waitUntil { !Core.isExistOrder() }
        button.performClick()
        waitUntil { button.text == "START SHIFT" }
        // Finishing the shift reaches the server state, and the button turns back to blue START
        // SHIFT.
        assertEquals(false, server!!.state.get("onShift").asBoolean)
        assertEquals(R.drawable.sel_rounding_button_blue, shadowOf(button.background).createdFromResId)
    }

    @Test
    fun offShiftTheLocationEnablesTheShiftButtonWhileTheMenuLives() {
        // The test expects this setting to tie the start button to hasGPSCoordsSubject.
        server = startTaxiServer { getAsJsonObject("settings").addProperty("useFinishShiftWithoutCoords", true) }
        val controller = launchLoggedIn()
        val button = controller.get().findViewById<TextView>(R.id.shiftButton)
        waitUntil { button.text == "START SHIFT" }
        GPSLocationManager.hasGPSCoordsSubject.onNext(false)
        // Each emission changes the button at once, with no wait.
        assertFalse(button.isEnabled)
        GPSLocationManager.hasGPSCoordsSubject.onNext(true)
        assertTrue(button.isEnabled)

        controller.pause().stop().destroy()
        GPSLocationManager.hasGPSCoordsSubject.onNext(false)
        // After the activity is destroyed, a false emission leaves the button enabled, so the
        // subscription must end with the menu.
        assertTrue(button.isEnabled)
    }
}
