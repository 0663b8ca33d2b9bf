/*
 * Posts system notifications. Each call first makes sure the channel for its type exists, then
 * builds a notification with a fresh id. It adds the optional expanded text, large icon and tap
 * intent before posting.
 */
package ru.zenrenix.www.core.presentation.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicInteger
import ru.zenrenix.www.R

class NotificationDelegateImpl(private val context: Context) : NotificationDelegate {

    companion object {
        /**
         * Shared by every instance, so one notification never replaces another.
         */
        private val lastNotificationId = AtomicInteger()
    }

    override fun showNotification(
        title: String,
        text: String,
        description: String?,
        largeIcon: Drawable?,
        intent: Intent?,
        type: NotificationType
    ) {
        // Creating an existing channel again changes at most its name, so doing it on every post
        // is cheap and keeps the channel present; the channel id is the enum constant's name.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(type.name, context.getString(type.channelName), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // The same id is also the PendingIntent request code, so the tap intents of two
        // notifications do not overwrite each other.
        val id = lastNotificationId.incrementAndGet()
        val builder = NotificationCompat.Builder(context, type.name)
            .setSmallIcon(R.drawable.icon1)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
        description?.let { builder.setStyle(NotificationCompat.BigTextStyle().bigText(it)) }
        largeIcon?.let { builder.setLargeIcon(it.toBitmap()) }
        intent?.let {
            builder.setContentIntent(
                PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
        }
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }

    private fun Drawable.toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        // Bounds must be set before drawing, or the drawable paints nothing into the bitmap.
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        draw(Canvas(bitmap))
        return bitmap
    }
}
