/*
 * Runs FcmMessageWorker through a test WorkManager with the Data a push would carry. It checks
 * posted notifications, message sounds, the notification's tap intent and the activity that intent
 * opens. With MainActivity set up, the notification comes through the app-package broadcast, and
 * its tap intent lacks the new-task flag. The last test sends the unread-news broadcast directly
 * and checks how titles are grouped, counted and shortened.
 */
package ru.zenrenix.www.fcm

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import ru.zenrenix.www.R
import ru.zenrenix.www.core.presentation.notification.FcmNotificationReceiver
import ru.zenrenix.www.core.presentation.notification.NewsNotificationReceiver
import ru.zenrenix.www.core.presentation.notification.NotificationNews
import ru.zenrenix.www.fcm.service.FcmMessageWorker
import ru.zenrenix.www.fcmmessage.presentation.FcmMessageActivity
import ru.zenrenix.www.news.presentation.NewsActivity
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.viewWithText
import ru.zenrenix.www.waitUntil
import java.util.concurrent.CopyOnWriteArrayList

/** Push messages run by WorkManager as the push service enqueues them, and the unread-news broadcast. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the notification icons, so their tint can be read
class PushMessageTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
    /**
     * Read again on each access, so it includes notifications posted since the last read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private val news = arrayOf("type" to "driver_news", "header" to "Road works", "body" to "Lenina street is closed",
        "change_time" to "2020-01-31T14:05:00")

    @Before
    fun setUp() {
        // The test WorkManager must be installed before any getInstance call. The synchronous
        // executor runs each work item right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    private fun runPush(vararg data: Pair<String, String>): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(FcmMessageWorker::class.java)
            .setInputData(Data.Builder().putAll(mapOf(*data)).build()).build()
        val workManager = WorkManager.getInstance(app)
        // result.get() blocks until the request is enqueued. waitUntil then idles the main looper
        // and polls until the state is SUCCEEDED, FAILED or CANCELLED.
        workManager.enqueue(request).result.get()
        waitUntil { workManager.getWorkInfoById(request.id).get().state.isFinished }
        return workManager.getWorkInfoById(request.id).get().state
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    /**
     * savedIntent is the Intent the PendingIntent wraps, so its component and extras can be read
     * without sending it.
     */
    private fun Notification.tapIntent(): Intent = shadowOf(contentIntent).savedIntent

    /** The colour in the middle of the large icon (the vector's one solid shape). */
    private fun Notification.iconColour() = (getLargeIcon().loadDrawable(app) as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun newsWithoutTheAppPostsANotificationThatOpensTheMessage() {
        assertEquals(WorkInfo.State.SUCCEEDED, runPush(*news))

        val notification = notifications.single()
        assertEquals("FCM", notification.channelId)
        assertEquals("News", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Road works", notification.text(Notification.EXTRA_TEXT))
        assertEquals(1, players.count { it.sourceResId == R.raw.sound_message })

        val intent = notification.tapIntent()
        assertEquals(FcmMessageActivity::class.java.name, intent.component!!.className)
        // Started without the app, the tap intent asks for a new task. The activity built from it
        // shows the header, the body and the change time as day.month.year hours:minutes.
        assertTrue(intent.getBooleanExtra(FcmMessageActivity.ARGUMENT_IS_ACTIVITY_STARTED_FROM_NEW_TASK, false))
        val activity = Robolectric.buildActivity(FcmMessageActivity::class.java, intent).setup().get()
        assertEquals("Road works", activity.findViewById<TextView>(R.id.textMessageTitle).text.toString())
        assertEquals("Lenina street is closed", activity.findViewById<TextView>(R.id.textMessageText).text.toString())
        assertEquals("31.01.2020 14:05", activity.findViewById<TextView>(R.id.textMessageDate).text.toString())
    }

    @Test
    fun unparsablePushesSucceedWithoutANotification() {
        assertEquals(WorkInfo.State.SUCCEEDED, runPush("type" to "driver_message"))
        // A chat push without msg and a news push with a non-ISO change_time both map to null. The
        // worker still succeeds, posts nothing and plays nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, runPush(*news.sliceArray(0..2), "change_time" to "31.01.2020"))
        assertTrue(notifications.isEmpty())
        assertTrue(players.isEmpty())
    }

    @Test
    fun withTheMainActivityOpenItsReceiverPostsTheNews() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        runPush(*news)
        // The notification comes from the broadcast receiver, not the worker, so it is awaited.
        waitUntil { notifications.isNotEmpty() }

        val notification = notifications.single()
        assertEquals("Road works", notification.text(Notification.EXTRA_TEXT))
        // The default is true, so only an explicit false passes.
        assertFalse(notification.tapIntent().getBooleanExtra(FcmMessageActivity.ARGUMENT_IS_ACTIVITY_STARTED_FROM_NEW_TASK, true))
        assertEquals(ContextCompat.getColor(app, R.color.colorDark), notification.iconColour())
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.single { it.action == FcmNotificationReceiver.BROADCAST_FCM_ACTION }.`package`)
    }

    @Test
    fun unreadNewsListsImportantTitlesFirstAndAtMostFour() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fun send(vararg titles: Pair<String, Boolean>) = app.sendBroadcast(Intent(NewsNotificationReceiver.BROADCAST_NEWS_ACTION)
            .setPackage(app.packageName)
            .putParcelableArrayListExtra(NewsNotificationReceiver.BROADCAST_NEWS_ARGUMENT,
                ArrayList(titles.map { NotificationNews(it.first, it.second) })))

        send("a" to false, "b" to true, "c" to false, "d" to true, "e" to false, "f" to false)
        // The second list has no important titles, and its six entries repeat one. The plain
        // notification shows five titles, lists the first four and ends with an ellipsis. The
        // important one, from the first list, lists b and d.
        send("a" to false, "b" to false, "c" to false, "a" to false, "d" to false, "e" to false)
        waitUntil { notifications.size == 2 }

        val (important, plain) = notifications.partition { it.text(Notification.EXTRA_TITLE).contains("important") }
            .let { it.first.single() to it.second.single() }
        assertEquals("2 unread important news", important.text(Notification.EXTRA_TITLE))
        assertEquals("b, d", important.text(Notification.EXTRA_TEXT))
        // The collapsed text joins titles with commas, and the expanded text with line breaks.
        assertEquals("b\nd", important.text(Notification.EXTRA_BIG_TEXT))
        assertEquals("5 unread news", plain.text(Notification.EXTRA_TITLE))
        assertEquals("a, b, c, d, ...", plain.text(Notification.EXTRA_TEXT))
        assertEquals(ContextCompat.getColor(app, R.color.colorDark), plain.iconColour())

        assertEquals(NewsActivity::class.java.name, plain.tapIntent().component!!.className)
        // viewWithText throws unless a shown view reads "News", so this line checks that the tap
        // opens the news screen.
        Robolectric.buildActivity(NewsActivity::class.java, plain.tapIntent()).setup().get().viewWithText("News")
    }
}
