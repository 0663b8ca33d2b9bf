/*
 * Feeds chat JSON to the app, either as lines the stub taxi server pushes after login or by
 * handing them straight to the chat network object. It then checks database rows, chat broadcasts
 * or notifications, and sounds played. A MediaPlayer create listener records every player, so
 * messageSounds counts plays of the message sound. The tests pin down the duplicate rules: a
 * repeated operator id is stored and notified once, repeated system messages are kept each time,
 * and client messages already in a history are not notified again.
 */
package ru.zenrenix.www.chat

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Shift.ShiftManager
import ru.zenrenix.www.core.data.database.AppDatabase
import ru.zenrenix.www.core.presentation.notification.NotificationChatMessage
import ru.zenrenix.www.core.presentation.notification.NotificationChatOpponent
import ru.zenrenix.www.launchLoggedIn
import ru.zenrenix.www.startTaxiServer
import ru.zenrenix.www.WithTaxiServer
import ru.zenrenix.www.waitUntil
import java.util.concurrent.CopyOnWriteArrayList

/** Chat messages pushed by the taxi server, stored and notified by the app's chat controller. */
@RunWith(RobolectricTestRunner::class)
class IncomingChatTest : WithTaxiServer() {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()

    @Before
    fun recordSounds() {
        // Gives every media source a duration and no preparation delay, so the shadow players can
        // be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    private fun messageSounds() = players.count { it.sourceResId == R.raw.sound_message }

    /**
     * Rows of a table of the app's database, 0 before the app creates it. Read only, so that this
     * connection never changes the journal mode under the app's own.
     */
    private fun rows(table: String): Long = runCatching {
        SQLiteDatabase.openDatabase(app.getDatabasePath(AppDatabase.NAME).path, null, SQLiteDatabase.OPEN_READONLY)
            .use { DatabaseUtils.queryNumEntries(it, table) }
    }.getOrDefault(0)

    /** What the chat controller asked to notify, in order. */
    private fun broadcasts(): List<NotificationChatMessage> = shadowOf(app).broadcastIntents
        .filter { it.action == "BROADCAST_CHAT_ACTION" }
        .map { it.getParcelableExtra<NotificationChatMessage>("BROADCAST_CHAT_ARGUMENT")!! }

    /** Network hands the chat lines of the link to ChatNetwork on the main thread. */
    private fun push(vararg lines: String) = lines.forEach {
        // The command name picks the handler: "chat" goes to onMessage, and any other command goes
        // to onClientHistory.
        Network.getInstance().chatNetwork.let { chat ->
            val json = JsonParser.parseString(it).asJsonObject
            if (json["cmd"].asString == "chat") chat.onMessage(json) else chat.onClientHistory(json)
        }
    }

    @Test
    fun anOperatorMessageIsStoredAndNotifiedOnce() {
        server = startTaxiServer()
        launchLoggedIn()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only the CHAT channel is counted, so other notifications from the logged-in app don't
        // affect the sizes.
        fun chat() = nm.allNotifications.filter { it.channelId == "CHAT" }
        val operator = """{"cmd":"chat","id":17,"text":"Go to Lenina 1","from":"operator","name":"Anna"}"""

        server!!.push(operator)
        waitUntil { chat().size == 1 && messageSounds() == 1 }
        // The repeated id 17 adds nothing. After it and the system message there are exactly two
        // notifications, two sounds and one operator row.
        server!!.push(operator)
        server!!.push("""{"cmd":"chat","id":18,"text":"Shift ends at 20:00","from":"system"}""")
        waitUntil { chat().size == 2 && messageSounds() == 2 }

        assertEquals(1, rows("chat_operator_incoming_messages"))
        val shown = chat().map {
            it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT)
        }.toSet()
        // Titles come from the app, not the payload: the operator message is titled Dispatcher
        // despite its name field, and the system one is titled System.
        assertEquals(setOf("Dispatcher" to "Go to Lenina 1", "System" to "Shift ends at 20:00"), shown)
    }

    @Test
    fun systemMessagesAlwaysDriverMessagesBySettingOthersByIdAndShift() {
        val system = """{"cmd":"chat","id":5,"text":"Hello","from":"system"}"""
        // Without a server the lines go straight to the chat network, so broadcasts are counted
        // instead of notifications.
        push(system, system)
        waitUntil { broadcasts().size == 2 }
        // Id 5 twice gives two broadcasts and two rows.
        assertEquals(2, rows("chat_system_incoming_messages"))

        val settings = PreferenceManager.getDefaultSharedPreferences(app)
        // With the setting off, driver message 6 is stored but not broadcast, while operator
        // message 7 still is. So only one broadcast is added, and driver rows end at 2 (ids 6 and
        // 8).
        settings.edit().putBoolean("notification_new_message", false).commit()
        push("""{"cmd":"chat","id":6,"text":"Traffic jam","from":"driver","name":"Petr"}""",
            """{"cmd":"chat","id":7,"text":"Call me","from":"operator","name":"Anna"}""")
        waitUntil { broadcasts().size == 3 }
        settings.edit().putBoolean("notification_new_message", true).commit()
        push("""{"cmd":"chat","id":8,"text":"Thanks","from":"driver","name":"Petr"}""")
        waitUntil { broadcasts().size == 4 }
        assertEquals(listOf(5L, 5L, 7L, 8L), broadcasts().map { it.id })
        assertEquals(2, rows("chat_driver_incoming_messages"))
        assertEquals(NotificationChatOpponent.Operator("Dispatcher"), broadcasts()[2].opponent)
        // A driver opponent keeps the name from the payload.
        assertEquals("Petr", broadcasts()[3].opponent.name)

        // a message without a server id notifies only off shift
        ShiftManager.setOnShift(true)
        shadowOf(Looper.getMainLooper()).idle()
        push("""{"cmd":"chat","id":0,"text":"On shift","from":"system"}""",
            """{"cmd":"chat","id":9,"text":"Positive","from":"system"}""")
        waitUntil { broadcasts().size == 5 }
        ShiftManager.setOnShift(false)
        shadowOf(Looper.getMainLooper()).idle()
        push("""{"cmd":"chat","id":0,"text":"Off shift","from":"system"}""")
        waitUntil { broadcasts().size == 6 }
        // Trace: the id-0 message sent on shift gets no broadcast, id 9 becomes the fifth
        // broadcast, and the id-0 message sent off shift becomes the sixth.
        assertEquals(listOf("Positive", "Off shift"), broadcasts().drop(4).map { it.text })
        waitUntil { messageSounds() == 6 }
    }

    @Test
    fun aClientHistorySentTwiceIsStoredOnceEachDirection() {
        // Order 5 holds two incoming messages and one outgoing. Incoming and outgoing ids are kept
        // apart, so id 1 exists in both directions.
        val history = """{"cmd":"clientHistory","orderId":5,"client":{"name":"Oleg","id":77},"messages":[
            {"id":1,"text":"Where are you?","incoming":true},{"id":2,"text":"At the door","incoming":true},
            {"id":1,"text":"Coming","incoming":false}]}"""
        push(history, history, """{"cmd":"clientHistory","orderId":6,"client":{"name":"Oleg","id":77},
            "messages":[{"id":3,"text":"Thanks","incoming":true}]}""")
        // Three incoming rows (ids 1, 2 and 3) and one outgoing row show that the second copy of
        // the history added nothing.
        waitUntil { rows("chat_client_incoming_messages") == 3L }
        assertEquals(1, rows("chat_client_outcoming_messages"))

        // a live client message already in the history is not notified again
        push("""{"cmd":"chat","id":2,"text":"At the door","from":"client","name":"Oleg","clientId":77,"orderId":5}""",
            """{"cmd":"chat","id":4,"text":"Hurry","from":"client","name":"Oleg","clientId":77,"orderId":5}""")
        waitUntil { broadcasts().size == 1 }
        assertEquals("Hurry", broadcasts()[0].text)
        assertEquals(4, rows("chat_client_incoming_messages"))
        // Both orders name client id 77, which is stored once.
        assertEquals(1, rows("clients"))
    }
}
