package ru.zenrenix.www.core.presentation.notification

import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * description has a default, but later parameters do not, so a caller can leave it out only by
 * naming the arguments after it.
 */
interface NotificationDelegate {

    /**
     * Posts a notification on the channel of [type]; [description], when given, is shown expanded in
     * place of [text], and [intent] is the activity a tap opens.
     */
    fun showNotification(
        title: String,
        text: String,
        description: String? = null,
        largeIcon: Drawable?,
        intent: Intent?,
        type: NotificationType
    )
}
