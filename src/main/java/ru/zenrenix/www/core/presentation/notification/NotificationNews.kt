/*
 * Parcelable news title and importance flag, carried in intents.
 */
package ru.zenrenix.www.core.presentation.notification

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NotificationNews(
    val title: String,
    val isImportant: Boolean
) : Parcelable
