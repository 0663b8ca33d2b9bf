/*
 * Unpacks the parcelled NotificationChatMessage from the broadcast intent and hands it to the
 * notification delegate on the chat channel, with no expanded text and no tap action.
 */
package ru.zenrenix.www.core.presentation.notification

import android.content.Context
import android.content.Intent
import javax.inject.Inject
import ru.zenrenix.www.R
import ru.zenrenix.www.core.presentation.extensions.getDrawableFromVector

/**
 * Last in the ordered chat broadcast: posts the message a chat screen did not take, titled with the
 * opponent's name.
 */
class ChatNotificationReceiver @Inject constructor(
    context: Context,
    notificationDelegate: NotificationDelegate
) : BaseNotificationReceiver(context, notificationDelegate) {

    companion object {
        /**
         * The sender must use this action and this extra key; an intent without the extra is
         * ignored.
         */
        const val BROADCAST_CHAT_ACTION = "BROADCAST_CHAT_ACTION"
        const val BROADCAST_CHAT_ARGUMENT = "BROADCAST_CHAT_ARGUMENT"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val chatMessage = intent.getParcelableExtra<NotificationChatMessage>(BROADCAST_CHAT_ARGUMENT) ?: return
        // The icon is loaded through the onReceive context argument, not activityContext.
        notificationDelegate.showNotification(
            chatMessage.opponent.name,
            chatMessage.text,
            null,
            context.getDrawableFromVector(R.drawable.ic_chat),
            null,
            NotificationType.CHAT
        )
    }
}
