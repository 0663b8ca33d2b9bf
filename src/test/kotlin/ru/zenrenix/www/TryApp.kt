/*
 * Starts a taxi server stub and a registration server, and writes the connection data through the
 * settings screen's preference fragment. It then launches the main activity and waits until it is
 * logged in with its button shown. Finally it prints the visible texts of the home screen and then
 * of the opened side menu, and stops both servers.
 */
package ru.zenrenix.www

import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.ui.Preferences.PreferencesAct
import stubs.registration.RegistrationServer
import stubs.taxiserver.TaxiServerStub

/**
 * Not a test: the README's try of the app. It starts both stand-ins on 127.0.0.1, types the
 * connection data into the settings screen, starts the launcher activity and prints what it shows.
 * Run: mvn -B test -Dtest=TryApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class TryApp {
    @Test
    fun run() {
        val taxiServer = TaxiServerStub(TaxiServerStub.seed()).start()
        val registration = RegistrationServer()
        val registrationUrl = registration.start()

        val settings = Robolectric.buildActivity(PreferencesAct::class.java).setup().get()
        // Setting an EditTextPreference's text persists it to the shared preferences the launcher
        // reads. The first fragment must be the preference screen, and the !! fails for any key
        // that screen lacks.
        val screen = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        mapOf("server_host" to "127.0.0.1", "server_port" to taxiServer.port.toString(), "login" to "driver",
            "password" to "secret", "registration_url" to registrationUrl).forEach { (key, value) ->
            screen.findPreference<EditTextPreference>(key)!!.text = value
        }
        settings.finish()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { Core.getSuccessAuth() && activity.findViewById<View>(R.id.button)?.isShown == true }
        println("Logged in: ${Core.getSuccessAuth()}")
        val texts = ArrayList<CharSequence>()
        // Depth-first walk over the view tree. A view that is not VISIBLE is skipped together with
        // its whole subtree, and only non-blank TextView texts are kept.
        fun collect(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text)
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        println("Home screen:")
        texts.forEach { println("  $it") }
        // The drawer opens without animation, so the settings item becomes shown once the looper
        // idles.
        activity.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START, false)
        waitUntil { activity.findViewById<View>(R.id.menuSettings).isShown }
        texts.clear()
        // Only the menu's container is walked, so home screen texts are not printed again.
        collect(activity.findViewById<View>(R.id.menu_profile_container).parent as View)
        println("Side menu:")
        texts.forEach { println("  $it") }
        taxiServer.stop()
        registration.stop()
    }
}
