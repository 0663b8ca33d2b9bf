package ru.zenrenix.www.core.presentation.notification

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * An incoming chat message to notify of; [id] is the server's message id.
 */
@Parcelize
data class NotificationChatMessage(
    val id: Long,
    val text: String,
    val opponent: NotificationChatOpponent,
    val isCanSendMessage: Boolean
) : Parcelable
