/*
 * Turns chat data from the server into Room rows and notification payloads. Each mapper copies the
 * server id into remoteId and adds the logged-in user's id. Sender and order ids come from the
 * caller.
 */
package ru.zenrenix.www.core.presentation.controller.chatcontroller

import ru.zenrenix.www.core.data.database.entity.ChatClientIncomingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatClientOutComingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatDriverIncomingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatOperatorIncomingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatSystemIncomingMessageEntity
import ru.zenrenix.www.core.data.network.response.ChatClientHistoryMessagesResponse
import ru.zenrenix.www.core.data.network.response.ChatMessageResponse
import ru.zenrenix.www.core.data.network.response.ChatResponseOpponent
import ru.zenrenix.www.core.presentation.notification.NotificationChatMessage
import ru.zenrenix.www.core.presentation.notification.NotificationChatOpponent

/**
 * No sender column: a system row holds only the user and the text, and its key is generated.
 */
fun ChatMessageResponse.toSystemIncomingMessageEntity(userId: Int) =
    ChatSystemIncomingMessageEntity(remoteId = id, userId = userId, text = text)

/**
 * The server id becomes the primary key, so inserting the same message again collides with the
 * stored row.
 */
fun ChatMessageResponse.toOperatorIncomingMessageEntity(userId: Int, operatorId: Long) =
    ChatOperatorIncomingMessageEntity(remoteId = id, userId = userId, operatorId = operatorId, text = text)

/**
 * Keyed the same way as the operator row, with the caller's driverId.
 */
fun ChatMessageResponse.toDriverIncomingMessageEntity(userId: Int, driverId: Long) =
    ChatDriverIncomingMessageEntity(remoteId = id, userId = userId, driverId = driverId, text = text)

/**
 * Only for a message from a client: it is stored under the client's order.
 */
fun ChatMessageResponse.toClientIncomingMessageEntity(userId: Int, clientId: Long) =
    ChatClientIncomingMessageEntity(
        remoteId = id,
        userId = userId,
        clientId = clientId,
        orderId = (opponent as ChatResponseOpponent.Client).orderId,
        text = text
    )

/**
 * A history message carries neither the order nor the client, so the caller supplies both; its
 * incoming flag decides which of these two mappers applies.
 */
fun ChatClientHistoryMessagesResponse.Message.toClientIncomingMessageEntity(userId: Int, clientId: Long, orderId: Long) =
    ChatClientIncomingMessageEntity(remoteId = id, userId = userId, clientId = clientId, orderId = orderId, text = text)

fun ChatClientHistoryMessagesResponse.Message.toClientOutComingMessageEntity(userId: Int, clientId: Long, orderId: Long) =
    ChatClientOutComingMessageEntity(remoteId = id, userId = userId, clientId = clientId, orderId = orderId, text = text)

/**
 * The opponent passed in, not the response's own, names the sender in the notification.
 */
fun ChatMessageResponse.toNotificationChatMessage(opponent: NotificationChatOpponent, isCanSendMessage: Boolean) =
    NotificationChatMessage(id = id, text = text, opponent = opponent, isCanSendMessage = isCanSendMessage)
