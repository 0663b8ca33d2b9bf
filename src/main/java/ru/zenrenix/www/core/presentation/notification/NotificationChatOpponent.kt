package ru.zenrenix.www.core.presentation.notification

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Who wrote a chat message, as the notification names them; ids are the stored rows' ids.
 */
sealed class NotificationChatOpponent : Parcelable {

    abstract val name: String

    @Parcelize
    data class System(override val name: String) : NotificationChatOpponent()

    @Parcelize
    data class Operator(override val name: String) : NotificationChatOpponent()

    /**
     * Only Driver and Client carry a stored row id; Client also keeps the server's client id.
     */
    @Parcelize
    data class Driver(val id: Long, override val name: String) : NotificationChatOpponent()

    @Parcelize
    data class Client(val id: Long, override val name: String, val remoteId: Long) : NotificationChatOpponent()
}
