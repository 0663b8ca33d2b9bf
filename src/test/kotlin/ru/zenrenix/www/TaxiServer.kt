package ru.zenrenix.www

import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.gson.JsonObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.zenrenix.www.ui.MainActivity
import stubs.taxiserver.TaxiServerStub

/**
 * A test against the taxi-server stand-in, which is stopped after each test.
 */
abstract class WithTaxiServer {
    protected var server: TaxiServerStub? = null

    @After
    fun stopServer() {
        server?.stop()
    }
}

/**
 * Starts the taxi-server stand-in from its seed (changed by [change]) and points the app's
 * connection settings at it.
 */
fun startTaxiServer(password: String = "secret", change: JsonObject.() -> Unit = {}): TaxiServerStub {
    // The port is only known once the stub has started, so the settings are written after start.
    val server = TaxiServerStub(TaxiServerStub.seed().apply(change)).start()
    // commit writes synchronously, so the settings are stored before the activity reads them.
    PreferenceManager.getDefaultSharedPreferences(Core.getApplication()).edit()
        .putString("server_host", "127.0.0.1")
        .putString("server_port", server.port.toString())
        .putString("login", "driver")
        .putString("password", password)
        .commit()
    return server
}

/**
 * Runs the main looper until [condition] holds, while the link's thread delivers.
 */
fun waitUntil(condition: () -> Boolean) {
    // A 30 s limit turns a hang into a failure.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        // Idling runs the work the network thread posted to the main looper. The sleep gives that
        // thread time between checks.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/**
 * The launcher activity, started as the system starts it, once the app has logged in.
 */
fun launchLoggedIn(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // setup() returns before login completes, and callers rely on the auth flag being set.
    waitUntil { Core.getSuccessAuth() }
    return controller
}

/**
 * The shown view whose text is [text].
 */
fun android.app.Activity.viewWithText(text: String): android.view.View {
    val views = ArrayList<android.view.View>()
    window.decorView.findViewsWithText(views, text, android.view.View.FIND_VIEWS_WITH_TEXT)
    // findViewsWithText also matches substrings regardless of case, hence the exact check. first
    // throws when no shown view matches.
    return views.first { it.isShown && (it as android.widget.TextView).text.toString() == text }
}

/**
 * Clicks a list item, laying the list out first as a shown screen would.
 */
fun androidx.recyclerview.widget.RecyclerView.clickItem(position: Int, viewId: Int = android.view.View.NO_ID) {
    // Without measure and layout there are no view holders, and findViewHolderForAdapterPosition
    // returns null.
    val spec = android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY)
    measure(spec, spec)
    layout(0, 0, 1080, 1080)
    val item = findViewHolderForAdapterPosition(position)!!.itemView
    (if (viewId == android.view.View.NO_ID) item else item.findViewById(viewId)).performClick()
}
