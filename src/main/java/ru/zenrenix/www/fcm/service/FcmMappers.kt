/*
 * Turns the string key-value payload of a WorkManager Data object into a typed FcmServiceMessage,
 * chosen by the type key, and then into the NotificationFcmMessage that the notification layer
 * shows. The first mapper returns null when a required field is missing or, for news, when the
 * date does not parse. The second covers every branch of the sealed hierarchy and fills generic
 * titles from string resources.
 */
package ru.zenrenix.www.fcm.service

import android.content.Context
import androidx.work.Data
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import ru.zenrenix.www.R
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage.NotificationFcmMessageChat
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage.NotificationFcmMessageNews
import ru.zenrenix.www.core.presentation.notification.NotificationFcmMessage.NotificationFcmMessageUnknown
import ru.zenrenix.www.fcm.service.FcmServiceMessage.FcmServiceMessageChat
import ru.zenrenix.www.fcm.service.FcmServiceMessage.FcmServiceMessageNews
import ru.zenrenix.www.fcm.service.FcmServiceMessage.FcmServiceMessageUnknown

@Suppress("UNCHECKED_CAST")
fun Data.toFcmServiceMessage(context: Context): FcmServiceMessage? {
    // Every value is read as a String, and a key missing from the payload gives null through the
    // lookups below.
    val values = keyValueMap as Map<String, String>
    return when (values[TYPE]) {
        "driver_news" -> {
            // News needs header, body and a parseable change_time; if any of the three is missing,
            // the whole message is dropped.
            val title = values[HEADER]
            val text = values[BODY]
            val date = getLocalDateTime(values[NEWS_DATE])
            if (title != null && text != null && date != null) {
                FcmServiceMessageNews(
                    title = title,
                    text = text,
                    date = date,
                )
            } else {
                null
            }
        }
        "driver_message" -> {
            // A chat message needs only msg; without it the result is null.
            values[MSG]
                ?.let { message ->
                    FcmServiceMessageChat(
                        text = message
                    )
                }
        }
        "driver_poll" -> {
            // A poll becomes an untyped message whose title is the msg text and whose body is
            // empty.
            values[MSG]
                ?.let { message ->
                    FcmServiceMessageUnknown(
                        title = message,
                        text = ""
                    )
                }
        }
        "driver_order_message" -> {
            // An order message needs both header and msg, otherwise the result is null.
            val title = values[HEADER]
            val text = values[MSG]
            if (title != null && text != null) {
                FcmServiceMessageUnknown(
                    title = title,
                    text = text,
                )
            } else {
                null
            }
        }
        else -> {
            // The title falls back from header to msg to the s_new_message resource, so it is
            // never null.
            val title = values[HEADER] ?: values[MSG] ?: context.getString(R.string.s_new_message)
            // Without a header the message text already serves as the title
            val text = if (values[HEADER] == null) {
                ""
            } else {
                // With a header, the text comes from msg and then from body. Example: header A,
                // body B and no msg give title A and text B; no header and msg Hi give title Hi
                // and empty text.
                values[MSG] ?: values[BODY]
            }

            // The result is null only when a header exists but neither msg nor body does; with no
            // header the text is empty and the message is kept.
            if (text != null) {
                FcmServiceMessageUnknown(
                    title = title,
                    text = text,
                )
            } else {
                null
            }
        }
    }
}

/**
 * News and chat take their visible title from the news and s_new_message resources, and the news
 * headline moves to newsTitle; untyped messages keep their own title and text.
 */
fun FcmServiceMessage.toNotificationFcmMessage(context: Context): NotificationFcmMessage =
    when (this) {
        is FcmServiceMessageNews -> NotificationFcmMessageNews(
            title = context.getString(R.string.news),
            newsTitle = title,
            newsText = text,
            newsDate = date
        )
        is FcmServiceMessageChat -> NotificationFcmMessageChat(
            title = context.getString(R.string.s_new_message),
            text = text,
        )
        is FcmServiceMessageUnknown -> NotificationFcmMessageUnknown(
            title = title,
            text = text,
        )
    }

/**
 * A missing value gives null, and runCatching turns any parse failure into null as well.
 */
private fun getLocalDateTime(date: String?): LocalDateTime? =
    date
        ?.runCatching { LocalDateTime.parse(this, DateTimeFormatter.ofPattern(DATE_FORMAT)) }
        ?.getOrNull()

/**
 * Local date and time to whole seconds, without a fraction or an offset; a string with
 * milliseconds or a zone suffix fails to parse.
 */
private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

/**
 * Payload keys read by toFcmServiceMessage.
 */
private const val HEADER = "header"
private const val MSG = "msg"
private const val NEWS_DATE = "change_time"
private const val BODY = "body"
private const val TYPE = "type"
