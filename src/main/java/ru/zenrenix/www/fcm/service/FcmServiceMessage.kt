/*
 * Typed push messages that toFcmServiceMessage produces: news with title, text and date, chat with
 * text only, and an untyped fallback with title and text.
 */
package ru.zenrenix.www.fcm.service

import java.time.LocalDateTime

sealed class FcmServiceMessage {

    data class FcmServiceMessageNews(
        val title: String,
        override val text: String,
        val date: LocalDateTime,
    ) : FcmServiceMessage()

    data class FcmServiceMessageChat(
        override val text: String,
    ) : FcmServiceMessage()

    class FcmServiceMessageUnknown(
        val title: String,
        override val text: String,
    ) : FcmServiceMessage()

    abstract val text: String
}
