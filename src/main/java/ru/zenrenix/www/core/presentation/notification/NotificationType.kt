package ru.zenrenix.www.core.presentation.notification

import androidx.annotation.StringRes
import ru.zenrenix.www.R

/**
 * Each kind of notification is posted on its own channel, named for the user in the system settings.
 */
enum class NotificationType(@StringRes val channelName: Int) {
    /**
     * The enum name is the channel id, so renaming a constant posts on a new channel.
     */
    FCM(R.string.notification_channel_fcm),
    NEWS(R.string.notification_channel_news),
    CHAT(R.string.notification_channel_chat)
}
