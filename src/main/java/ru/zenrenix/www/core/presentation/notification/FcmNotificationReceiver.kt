/*
 * Turns a broadcast carrying a parcelled FCM message into a shown notification. onReceive reads
 * the message from the BROADCAST_FCM_ARGUMENT extra, then picks an icon and body text by message
 * subtype. For news messages only, it also builds an intent that opens FcmMessageActivity with the
 * news title, text and date. Everything is then passed to notificationDelegate.showNotification,
 * tagged NotificationType.FCM.
 */
package ru.zenrenix.www.core.presentation.notification

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import javax.inject.Inject
import ru.zenrenix.www.R
import ru.zenrenix.www.core.presentation.extensions.getDrawableFromVector
import ru.zenrenix.www.fcmmessage.presentation.FcmMessageActivity

class FcmNotificationReceiver @Inject constructor(
    context: Context,
    notificationDelegate: NotificationDelegate
) : BaseNotificationReceiver(context, notificationDelegate) {

    companion object {
        const val BROADCAST_FCM_ACTION = "BROADCAST_FCM_ACTION"
        const val BROADCAST_FCM_ARGUMENT = "BROADCAST_FCM_ARGUMENT"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without this extra is ignored, and no notification is shown.
        val fcmMessage = intent.getParcelableExtra<NotificationFcmMessage>(BROADCAST_FCM_ARGUMENT) ?: return
        val icon = when (fcmMessage) {
            is NotificationFcmMessage.NotificationFcmMessageNews -> {
                // Only the news icon is tinted, with colorDark drawn over it using SRC_ATOP; if
                // getDrawableFromVector returns null, no tint is applied and a null icon is passed
                // on.
                context.getDrawableFromVector(R.drawable.ic_news)?.apply {
                    colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(context, R.color.colorDark),
                        BlendModeCompat.SRC_ATOP
                    )
                }
            }
            is NotificationFcmMessage.NotificationFcmMessageChat -> {
                context.getDrawableFromVector(R.drawable.ic_chat)
            }
            is NotificationFcmMessage.NotificationFcmMessageUnknown -> {
                context.getDrawableFromVector(R.drawable.icon1)
            }
        }
        // Chat and unknown messages get no intent, so showNotification receives null for them.
        val intent = if (fcmMessage is NotificationFcmMessage.NotificationFcmMessageNews) {
            Intent(activityContext, FcmMessageActivity::class.java).apply {
                putExtra(
                    FcmMessageActivity.ARGUMENT_MESSAGE_TITLE, fcmMessage.newsTitle
                )
                putExtra(
                    FcmMessageActivity.ARGUMENT_MESSAGE_TEXT, fcmMessage.newsText
                )
                putExtra(
                    FcmMessageActivity.ARGUMENT_MESSAGE_DATE, fcmMessage.newsDate
                )
                putExtra(
                    FcmMessageActivity.ARGUMENT_IS_ACTIVITY_STARTED_FROM_NEW_TASK, false
                )
                // With CLEAR_TOP, if FcmMessageActivity is already in the task, the activities
                // above it are finished instead of a new copy being stacked; NO_ANIMATION
                // suppresses the transition.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
        } else null
        // The notification title is always fcmMessage.title; the body is the news headline for
        // news and the message's own text for the other subtypes.
        val text = when (fcmMessage) {
            is NotificationFcmMessage.NotificationFcmMessageNews -> fcmMessage.newsTitle
            is NotificationFcmMessage.NotificationFcmMessageChat -> fcmMessage.text
            is NotificationFcmMessage.NotificationFcmMessageUnknown -> fcmMessage.text
        }
        // The description argument is null, so unlike the news receiver, no multi-line expanded
        // text is supplied.
        notificationDelegate.showNotification(
            fcmMessage.title, text, null, icon, intent, NotificationType.FCM
        )
    }
}
