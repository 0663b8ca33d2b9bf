/*
 * Tests both mapping steps of a push. The WorkManager Data map becomes an FcmServiceMessage or
 * null, and a parsed message becomes the NotificationFcmMessage that is shown. map builds the Data
 * from pairs. unknown casts the result to the unknown kind and returns its title and text, so a
 * null or any other kind fails the cast.
 */
package ru.zenrenix.www.fcm

import android.app.Application
import androidx.work.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage
import ru.zenrenix.www.fcm.service.FcmServiceMessage
import ru.zenrenix.www.fcm.service.toFcmServiceMessage
import ru.zenrenix.www.fcm.service.toNotificationFcmMessage
import java.time.LocalDateTime

/** The push data map read as a message, and the message as it is notified. */
@RunWith(RobolectricTestRunner::class)
class FcmMappersTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun map(vararg values: Pair<String, String>) =
        Data.Builder().putAll(mapOf(*values)).build().toFcmServiceMessage(app)

    private fun FcmServiceMessage?.unknown() = (this as FcmServiceMessage.FcmServiceMessageUnknown).let { it.title to it.text }

    @Test
    fun eachTypeAndItsFallbacks() {
        val date = LocalDateTime.of(2020, 1, 31, 14, 5)
        val news = map("type" to "driver_news", "header" to "Road works", "body" to "Closed", "change_time" to "2020-01-31T14:05:00")
        assertEquals(FcmServiceMessage.FcmServiceMessageNews("Road works", "Closed", date), news)
        // News needs a header and a change_time in ISO local date-time form. Without the header,
        // or with a space-separated time, the whole message is null.
        assertNull(map("type" to "driver_news", "body" to "Closed", "change_time" to "2020-01-31T14:05:00"))
        assertNull(map("type" to "driver_news", "header" to "Road works", "body" to "Closed", "change_time" to "2020-01-31 14:05"))

        assertEquals(FcmServiceMessage.FcmServiceMessageChat("Hi"), map("type" to "driver_message", "msg" to "Hi"))
        assertNull(map("type" to "driver_message"))

        // Poll and order messages both map to the unknown kind. A poll uses msg as the title with
        // empty text. An order message pairs header with msg and is null without msg.
        assertEquals("Rate us?" to "", map("type" to "driver_poll", "msg" to "Rate us?").unknown())
        assertEquals("Order 5" to "Client waits", map("type" to "driver_order_message", "header" to "Order 5", "msg" to "Client waits").unknown())
        assertNull(map("type" to "driver_order_message", "header" to "Order 5"))

        // Without a recognised type, the title is the header and the text is msg, falling back to
        // body. With no header, msg becomes the title with empty text. With neither, a default
        // title is used, and a header alone gives null.
        assertEquals("H" to "M", map("header" to "H", "msg" to "M", "body" to "B").unknown())
        assertEquals("H" to "B", map("type" to "other", "header" to "H", "body" to "B").unknown())
        assertNull(map("header" to "H"))
        assertEquals("M" to "", map("msg" to "M", "body" to "B").unknown())
        assertEquals("New message" to "", map().unknown())

        // Only news and chat get a resource title ("News", "New message"); the unknown kind keeps
        // its own pair.
        assertEquals(NotificationFcmMessage.NotificationFcmMessageNews("News", "Road works", "Closed", date), news!!.toNotificationFcmMessage(app))
        assertEquals(NotificationFcmMessage.NotificationFcmMessageChat("New message", "Hi"),
            map("type" to "driver_message", "msg" to "Hi")!!.toNotificationFcmMessage(app))
        assertEquals(NotificationFcmMessage.NotificationFcmMessageUnknown("H", "M"), map("header" to "H", "msg" to "M")!!.toNotificationFcmMessage(app))
    }
}
