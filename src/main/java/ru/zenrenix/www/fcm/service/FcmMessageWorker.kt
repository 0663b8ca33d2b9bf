/*
 * Runs as a WorkManager task that reads a push payload from its input data and maps it through
 * toFcmServiceMessage and toNotificationFcmMessage. When the main activity exists, it hands the
 * message to FcmNotificationReceiver by an in-app broadcast. Otherwise it builds a system
 * notification itself, with an icon and a tap intent chosen by message kind. In both cases an
 * incoming-message sound follows. The work runs on the main thread and reads the activity state
 * through MyActivityLifecycleCallbacks, obtained from a Hilt entry point.
 */
package ru.zenrenix.www.fcm.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.zenrenix.www.R
import ru.zenrenix.www.core.presentation.extensions.getDrawableFromVector
import ru.zenrenix.www.core.presentation.notification.FcmNotificationReceiver
import ru.zenrenix.www.core.presentation.notification.NotificationDelegateImpl
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage.NotificationFcmMessageChat
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage.NotificationFcmMessageNews
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage.NotificationFcmMessageUnknown
import ru.zenrenix.www.core.presentation.notification.NotificationType
import ru.zenrenix.www.fcmmessage.presentation.FcmMessageActivity
import ru.zenrenix.www.media.SoundEvents
import ru.zenrenix.www.media.SoundWrapper
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.utils.MyActivityLifecycleCallbacks

class FcmMessageWorker(
    private val context: Context,
    params: WorkerParameters,
) : RxWorker(context, params) {

    /**
     * Pulled from the application's Hilt component through an entry point, because the worker is
     * built from only a context and parameters.
     */
    private val fcmProvider: FcmProvider = EntryPointAccessors.fromApplication(
        context.applicationContext,
        FcmProvider::class.java
    )

    private val activityLifecycleCallbacks: MyActivityLifecycleCallbacks = fcmProvider.activityLifecycleCallbacks

    /**
     * Used only when no main activity exists, to post the system notification.
     */
    private val notificationDelegate = NotificationDelegateImpl(context.applicationContext)

    /**
     * A payload that maps to no message skips both delivery and sound; a mapped one ends with
     * success after the notification and the sound.
     */
    override fun createWork(): Single<Result> {
        return Single
            .fromCallable {
                inputData
                    .toFcmServiceMessage(context)
                    ?.let { serviceMessage ->
                        serviceMessage.toNotificationFcmMessage(context)
                            .let { notificationMessage ->
                                if (isApplicationStarted()) {
                                    // The running app receives the message through its receiver,
                                    // and no notification is posted here.
                                    sendBroadcastShowNotification(notificationMessage)
                                } else {
                                    showNotification(notificationMessage)
                                }
                            }
                        // The sound plays after either delivery path.
                        playIncomingMessageSound()
                    }
            }
            .map { Result.success() }
    }

    /**
     * RxWorker subscribes createWork on this scheduler, so the mapping, the blocking check and the
     * notification all run on the main thread.
     */
    override fun getBackgroundScheduler(): Scheduler = AndroidSchedulers.mainThread()

    private fun isApplicationStarted(): Boolean {
        // blockingFirst waits for the observable's first value, so this call blocks until the
        // lifecycle callbacks report whether the main activity exists.
        return activityLifecycleCallbacks.observeIsMainActivityExist()
            .blockingFirst()
    }

    /**
     * A null permission lets any receiver in the package get the broadcast without holding a
     * permission.
     */
    private fun sendBroadcastShowNotification(notificationMessage: NotificationFcmMessage) {
        // The package keeps the message inside the app.
        Intent(FcmNotificationReceiver.BROADCAST_FCM_ACTION).setPackage(context.packageName)
            .also { intent -> intent.putExtra(FcmNotificationReceiver.BROADCAST_FCM_ARGUMENT, notificationMessage) }
            .also { intent -> context.sendBroadcast(intent, null) }
    }

    private fun showNotification(notificationMessage: NotificationFcmMessage) {
        // The news flag is computed once and drives the icon, the tap target and the body text
        // below.
        val isNewsNotification = notificationMessage is NotificationFcmMessageNews
        val logo = when {
            // SRC_ATOP tints the news icon with colorDark and keeps the drawable's shape.
            isNewsNotification -> context.getDrawableFromVector(R.drawable.ic_news)?.apply {
                colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(context, R.color.colorDark),
                    BlendModeCompat.SRC_ATOP
                )
            }
            notificationMessage is NotificationFcmMessageChat -> context.getDrawableFromVector(R.drawable.ic_chat)
            else -> context.getDrawableFromVector(R.drawable.icon1)
        }
        val targetActivityIntent = when {
            // Tapping a news notification opens FcmMessageActivity with the headline, text and
            // date, marked as started in a new task; NO_HISTORY keeps it off the back stack once
            // the user leaves it.
            isNewsNotification -> Intent(context.applicationContext, FcmMessageActivity::class.java).apply {
                val news = notificationMessage as NotificationFcmMessageNews
                putExtra(FcmMessageActivity.ARGUMENT_MESSAGE_TITLE, news.newsTitle)
                putExtra(FcmMessageActivity.ARGUMENT_MESSAGE_TEXT, news.newsText)
                putExtra(FcmMessageActivity.ARGUMENT_MESSAGE_DATE, news.newsDate)
                putExtra(FcmMessageActivity.ARGUMENT_IS_ACTIVITY_STARTED_FROM_NEW_TASK, true)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
            }
            else -> Intent(context.applicationContext, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TASK clears the existing task before MainActivity starts.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }
        notificationDelegate.showNotification(
            title = notificationMessage.title,
            text = when {
                // For news the title is the generic news resource, so the headline goes in the
                // body and newsText is shown only after tapping.
                isNewsNotification -> (notificationMessage as NotificationFcmMessageNews).newsTitle
                notificationMessage is NotificationFcmMessageChat -> notificationMessage.text
                else -> (notificationMessage as NotificationFcmMessageUnknown).text
            },
            largeIcon = logo,
            intent = targetActivityIntent,
            type = NotificationType.FCM
        )
    }

    private fun playIncomingMessageSound() {
        SoundWrapper.getInstance().playEvent(SoundEvents.Message)
    }
}
