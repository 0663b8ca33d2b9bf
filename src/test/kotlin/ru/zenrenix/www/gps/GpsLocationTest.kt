package ru.zenrenix.www.gps

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.preference.PreferenceManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.WithTaxiServer
import ru.zenrenix.www.misc.LocationProvider
import stubs.taxiserver.TaxiServerStub
import java.util.concurrent.TimeUnit.SECONDS

/** GPS through the manager the app creates at its start (Core.init), fixes fed to the shadow LocationManager. */
@RunWith(RobolectricTestRunner::class)
class GpsLocationTest : WithTaxiServer() {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun grantAndConnect() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        looper.idleFor(1, SECONDS) // the manager retries connecting each second until granted
    }

    /**
     * Only players that reached STARTED count as sounds played.
     */
    private fun sounds() = players.filter { it.state == ShadowMediaPlayer.State.STARTED }.map { it.sourceResId }

    private fun fix(lon: Double, provider: String = LocationManager.GPS_PROVIDER, bearing: Float? = null, accuracy: Float = 10f) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(provider).apply {
            longitude = lon
            latitude = 55.75
            speed = 10f
            this.accuracy = accuracy
            bearing?.let { setBearing(it) }
            // Stamped with the current elapsed time, as a live fix would be.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Delivers the fix to the listener on the main looper.
        looper.idle()
    }

    private fun waitFor(what: () -> Boolean) {
        // 1000 tries of 10 ms, about 10 s, then the assert fails.
        repeat(1000) {
            if (what()) return
            looper.idle()
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    /** Idles [seconds], then waits until the stand-in holds [count] gps lines and returns the last one. */
    private fun sentAfter(seconds: Long, count: Int): JsonObject {
        // The send timer runs on the looper's clock, so idling by seconds advances it.
        looper.idleFor(seconds, SECONDS)
        waitFor { server!!.gpsLog.size >= count }
        val log = server!!.gpsLog
        // Exactly count: an extra line would mean a fix went out that should have been held or
        // dropped.
        assertEquals(count, log.size)
        return log[count - 1]
    }

    @Test
    fun coordinatesReachTheServerByTheSendingRules() {
        val seed = TaxiServerStub.seed()
        val driver = seed["driver"].asJsonObject
        server = TaxiServerStub(seed).start()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server_host", "127.0.0.1").putString("server_port", server!!.port.toString())
            .putString("login", driver["login"].asString).putString("password", driver["password"].asString).commit()
        waitFor { Core.getSuccessAuth() }
        // useAGPS false is what makes the network fix below get dropped.
        ServerSettings.update(JsonParser.parseString("""{"newCoords":true,"useAGPS":false}""").asJsonObject)

        // the first fix goes out on the next tick: 10 m/s as 36 km/h, no bearing as -1
        fix(37.600)
        var sent = sentAfter(1, 1)
        assertEquals(37.6, sent["lon"].asDouble, 1e-4)
        assertEquals(55.75, sent["lat"].asDouble, 1e-4)
        assertEquals(36.0, sent["speed"].asDouble, 1e-6)
        assertEquals(-1.0, sent["bearing"].asDouble, 1e-6)
        assertEquals(LocationProvider.standardGPS.constantValue, sent["provider"].asInt)

        // a fix close by is not sent before 10 s have passed; then the held fix is
        fix(37.601, bearing = 90f)
        // 8 s of looper time plus 300 ms of real time let a premature send arrive before the count
        // is checked.
        looper.idleFor(8, SECONDS)
        Thread.sleep(300)
        assertEquals(1, server!!.gpsLog.size)
        // 3 more seconds, 11 in all, pass the 10 s mark, and the held fix goes out.
        sent = sentAfter(3, 2)
        assertEquals(37.601, sent["lon"].asDouble, 1e-4)
        assertEquals(90.0, sent["bearing"].asDouble, 1e-6)

        // a turn of 10 degrees waits, one of 45 goes out at once
        fix(37.602, bearing = 100f)
        // 100 is only 10 degrees from the sent 90, so it is held. 135 is 45 from 90 and goes out
        // on the next tick.
        looper.idleFor(2, SECONDS)
        fix(37.603, bearing = 135f)
        assertEquals(135.0, sentAfter(1, 3)["bearing"].asDouble, 1e-6)

        // a network fix (AGPS off) and a fix worse than 1000 m are dropped; a far fix goes out at once
        fix(37.700, provider = LocationManager.NETWORK_PROVIDER, bearing = 135f)
        looper.idleFor(1, SECONDS)
        fix(37.750, bearing = 135f, accuracy = 1500f)
        looper.idleFor(1, SECONDS)
        // 37.8 is far from the last sent 37.603, so it goes out at once.
        fix(37.800, bearing = 135f)
        assertEquals(37.8, sentAfter(1, 4)["lon"].asDouble, 1e-4)
    }

    @Test
    fun lostSignalSoundsAndNotifiesThenANewFixSounds() {
        fix(37.600)
        assertEquals(listOf(R.raw.sound_new_location), sounds())

        // the window after the fix's window is empty: the lost signal follows 30 s after it
        looper.idleFor(55, SECONDS)
        // At 55 s there is still no lost-signal sound or toast; by 91 s both have come.
        assertEquals(1, sounds().size)
        assertNull(ShadowToast.getTextOfLatestToast())
        looper.idleFor(36, SECONDS)
        assertEquals(R.raw.sound_lose_location, sounds().last())
        assertEquals(app.getString(R.string.s_location_lost), ShadowToast.getTextOfLatestToast())

        // A fix after the loss plays the new-location sound again.
        fix(37.601)
        assertEquals(R.raw.sound_new_location, sounds().last())
    }

    @Test
    fun withoutPlayServicesTheGoogleSourceAsksForAnUpdate() {
        // Reset first, so a true afterwards can only come from turning the setting on without Play
        // services.
        Core.needUpdateGoogleService = false
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_google_service", true).commit()
        looper.idle()
        assertTrue(Core.needUpdateGoogleService)
    }
}
