/*
 * A Parcelable sealed hierarchy of FCM payloads carried in broadcast extras. Every subtype has a
 * title, which is used as the notification title. The news subtype adds a headline, body and date,
 * while the chat and unknown subtypes carry plain text.
 */
package ru.zenrenix.www.core.presentation.notification

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.time.LocalDateTime

sealed class NotificationFcmMessage : Parcelable {

    abstract val title: String

    @Parcelize
    data class NotificationFcmMessageNews(
        override val title: String,
        val newsTitle: String,
        val newsText: String,
        val newsDate: LocalDateTime
    ) : NotificationFcmMessage()

    @Parcelize
    data class NotificationFcmMessageChat(
        override val title: String,
        val text: String
    ) : NotificationFcmMessage()

    @Parcelize
    data class NotificationFcmMessageUnknown(
        override val title: String,
        val text: String
    ) : NotificationFcmMessage()
}
