/*
 * Covers the app's first screen in three connection states: no stored settings, a login that
 * succeeds against the stub server, and a stored password of "wrong" that the server refuses. Each
 * screen is observed through view texts and the global auth flag.
 */
package ru.zenrenix.www

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.ui.Preferences.PreferencesAct

@RunWith(RobolectricTestRunner::class)
class StartTest : WithTaxiServer() {
    @Test
    fun withoutSettingsHomeAsksForTheConnectionData() {
        // No server is started, so the connection preferences are empty and the no-connection
        // prompt is shown.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.tv_text) != null }

        assertEquals("No connection", activity.findViewById<TextView>(R.id.tv_text).text)
        val message = activity.findViewById<TextView>(R.id.messageView)
        assertEquals("Fill in the connection data in the settings", message.text)
        message.performClick()
        // The shadow records the started intent instead of launching it, so the preferences
        // activity is checked by class name.
        assertEquals(PreferencesAct::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logsInToTheServer() {
        server = startTaxiServer()
        val activity = launchLoggedIn().get()
        waitUntil { activity.findViewById<TextView>(R.id.button)?.text == " Start shift " }
        assertTrue(activity.findViewById<TextView>(R.id.button).isEnabled)
    }

    @Test
    fun aWrongPasswordShowsTheServersRefusal() {
        server = startTaxiServer(password = "wrong")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.tv_text)?.text == "Wrong login or password" }
        // Besides the refusal text, the global auth flag must stay false.
        assertTrue(!Core.getSuccessAuth())
    }
}
