package ru.zenrenix.www.core.presentation.notification

import android.content.BroadcastReceiver
import android.content.Context

/**
 * A receiver the main activity registers while it exists, posting what it receives as a notification.
 */
abstract class BaseNotificationReceiver(
    val activityContext: Context,
    val notificationDelegate: NotificationDelegate
) : BroadcastReceiver()
