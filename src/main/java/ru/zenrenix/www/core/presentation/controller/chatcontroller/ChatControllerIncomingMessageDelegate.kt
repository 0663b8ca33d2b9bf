/*
 * Stores chat messages pushed by the chat network and, for each newly stored incoming message,
 * broadcasts a notification and plays a sound. observeIncomingMessages passes each message to
 * handleIncomingMessage, which writes it to the table for its opponent kind and reports the
 * opponent and whether a reply is allowed; only then does handleNotification decide whether to
 * show anything. observeClientHistoryMessages saves batches of client history, split into incoming
 * and outgoing, skipping messages whose remote id is already stored. getIsStartShift copies the
 * shift state into isStartShift, which handleNotification reads. Nothing runs until the returned
 * observables are subscribed.
 */
package ru.zenrenix.www.core.presentation.controller.chatcontroller

import android.content.Context
import android.content.Intent

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Optional

import javax.inject.Inject

import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.core.data.database.dao.ClientDao
import ru.zenrenix.www.core.data.database.dao.DriverDao
import ru.zenrenix.www.core.data.database.dao.OperatorDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatClientDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatDriverDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatOperatorDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatSystemDao
import ru.zenrenix.www.core.data.network.ChatNetwork
import ru.zenrenix.www.core.data.network.response.ChatClientHistoryMessagesResponse
import ru.zenrenix.www.core.data.network.response.ChatMessageResponse
import ru.zenrenix.www.core.data.network.response.ChatResponseOpponent
import ru.zenrenix.www.core.data.usersource.UserSource
import ru.zenrenix.www.core.presentation.notification.ChatNotificationReceiver
import ru.zenrenix.www.core.presentation.notification.NotificationChatMessage
import ru.zenrenix.www.core.presentation.notification.NotificationChatOpponent
import ru.zenrenix.www.media.SoundEvents
import ru.zenrenix.www.media.SoundWrapper

class ChatControllerIncomingMessageDelegate
    @Inject constructor(
        private val context: Context,
        network: Network,
        private val chatSystemDao: ChatSystemDao,
        private val chatOperatorDao: ChatOperatorDao,
        private val chatDriverDao: ChatDriverDao,
        private val chatClientDao: ChatClientDao,
        private val operatorDao: OperatorDao,
        private val driverDao: DriverDao,
        private val clientDao: ClientDao,
        private val userSource: UserSource
    ) {

    // Written on the main thread by getIsStartShift and read in handleNotification. It stays false
    // until the shift-state stream emits, so notifications are not held back by the shift before
    // that.
    private var isStartShift = false
    private val chatNetwork: ChatNetwork = network.chatNetwork

    fun observeIncomingMessages(): Observable<Unit> {
        // The resulting Observable never emits items; it only completes or errors. An error while
        // handling any message ends the whole stream, so later messages are not processed.
        return chatNetwork.observeMessage()
            .flatMapCompletable { response ->
                handleIncomingMessage(response)
                    .flatMapCompletable { optional ->
                        if (optional.isPresent) {
                            // The second value says whether the notification lets the user reply.
                            val (notificationOpponent, isCanSendMessage) = optional.get()
                            handleNotification(response, notificationOpponent, isCanSendMessage)
                        } else Completable.complete()
                    }
            }
            .toObservable()
    }

    fun observeClientHistoryMessages(): Observable<Unit> {
        return chatNetwork.observeClientHistoryMessages()
            .flatMapCompletable { response -> handleClientHistoryMessages(response) }
            .toObservable()
    }

    // Despite its name it returns no shift value: the Observable emits nothing and exists only to
    // keep isStartShift updated while subscribed.
    fun getIsStartShift(): Observable<Boolean> {
        return Core.observeStartShiftState()
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { isStartShift ->
                Completable.fromAction {
                    this.isStartShift = isStartShift
                }
            }
            .toObservable()
    }

    // The incoming and outgoing halves use separate DAO tables but the same lock, so each half's
    // read-filter-insert runs without interleaving with other writers that lock chatClientDao.
    private fun handleClientHistoryMessages(response: ChatClientHistoryMessagesResponse): Completable {
        return Completable.fromAction {
            val userId = userSource.user.id
            val orderId = response.orderId
            val clientInstance = clientDao.getClientInstance(response.client.name, response.client.remoteId)
            val clientId = clientInstance.id

            var messages = response.messages.filter { it.isIncoming }
            if (messages.isNotEmpty()) {
                val ids = messages.map { it.id }

                // Locks the same DAO object as the client branch of handleIncomingMessage. Without
                // it both paths could see a message as missing and insert it twice.
                synchronized(chatClientDao) {
                    val savedIncomingMessages = chatClientDao.getIncomingMessages(userId, clientId, orderId, ids)

                    val savedIncomingMessagesRemoteIds = savedIncomingMessages.map { it.remoteId }

                    // Drops messages already saved. For example, response ids 5, 6 and 7 with
                    // saved remote id 6 leave 5 and 7 to insert.
                    messages = messages.filter { !savedIncomingMessagesRemoteIds.contains(it.id) }
                    val newIncomingMessages = messages
                        .map { entity ->
                            entity.toClientIncomingMessageEntity(userId, clientId, orderId) }

                    // An empty list skips the insert call when every message was already saved.
                    if (newIncomingMessages.isNotEmpty()) {
                        chatClientDao.insertIncomingMessages(newIncomingMessages)
                    }
                }
            }

            // Reassigning messages reuses the variable for the outgoing half; its ids are checked
            // against the outgoing table, not the incoming one.
            messages = response.messages.filter { !it.isIncoming }
            if (messages.isNotEmpty()) {
                val ids = messages.map { it.id }

                synchronized(chatClientDao) {
                    val savedOutgoingMessages = chatClientDao.getOutComingMessages(userId, clientId, orderId, ids)

                    val savedOutgoingMessagesRemoteIds = savedOutgoingMessages.map { it.remoteId }

                    messages = messages.filter { !savedOutgoingMessagesRemoteIds.contains(it.id) }
                    val newOutgoingMessages = messages.map { item -> item.toClientOutComingMessageEntity(userId, clientId, orderId) }

                    if (newOutgoingMessages.isNotEmpty()) {
                        chatClientDao.insertOutComingMessages(newOutgoingMessages)
                    }
                }
            }
        }
    }

    // Wraps the nullable pair in Optional because an RxJava 2 Single cannot emit null; an empty
    // Optional makes observeIncomingMessages skip the notification.
    private fun handleIncomingMessage(response: ChatMessageResponse): Single<Optional<Pair<NotificationChatOpponent, Boolean>>> {
        return Single.fromCallable {
            val userId = userSource.user.id
            // null when the message has already been stored
            val pair: Pair<NotificationChatOpponent, Boolean>? = when (response.opponent) {
                is ChatResponseOpponent.System -> {
                    // System messages are inserted with no existence check, so each arrival yields
                    // a notification, and false means no reply is offered.
                    chatSystemDao.insertIncomingMessage(response.toSystemIncomingMessageEntity(userId))

                    val opponentName = context.getString(R.string.opponent_name_system)
                    NotificationChatOpponent.System(name = opponentName) to false
                }

                is ChatResponseOpponent.Operator -> {
                    // The opponent's record is looked up by name before the lock, and its id is
                    // stored with the message.
                    val operator = operatorDao.getOperatorInstance(response.opponent.name)
                    synchronized(chatOperatorDao) {
                        // Duplicate detection uses only the message's remote id. A second delivery
                        // of the same id returns null, so no notification repeats.
                        val isInsertion = chatOperatorDao.getIncomingMessage(response.id) == null

                        if (isInsertion) {
                            chatOperatorDao.insertIncomingMessage(response.toOperatorIncomingMessageEntity(
                                userId,
                                operator.id
                            ))

                            val opponentName = context.getString(R.string.opponent_name_disp)
                            NotificationChatOpponent.Operator(name = opponentName) to true
                        } else null
                    }
                }

                is ChatResponseOpponent.Driver -> {
                    // Same flow as the operator branch, but the notification carries the driver's
                    // id and name.
                    val driver = driverDao.getDriverInstance(response.opponent.name)
                    synchronized(chatDriverDao) {
                        val isInsertion = chatDriverDao.getIncomingMessage(response.id) == null

                        if (isInsertion) {
                            chatDriverDao.insertIncomingMessage(response.toDriverIncomingMessageEntity(userId, driver.id))

                            NotificationChatOpponent.Driver(
                                id = driver.id,
                                name = response.opponent.name
                            ) to ServerSettings.isDriverMessages()
                        } else null
                    }
                }

                is ChatResponseOpponent.Client -> {
                    // Clients are looked up by both name and remote id, matching the lookup in
                    // handleClientHistoryMessages.
                    val client = clientDao.getClientInstance(
                        response.opponent.name,
                        response.opponent.remoteId)

                    synchronized(chatClientDao) {
                        val isInsertion = chatClientDao.getIncomingMessage(response.id) == null

                        if (isInsertion) {
                            chatClientDao.insertIncomingMessage(response.toClientIncomingMessageEntity(userId, client.id))

                            NotificationChatOpponent.Client(
                                id = client.id,
                                name = response.opponent.name,
                                remoteId = response.opponent.remoteId
                            ) to true
                        } else null
                    }
                }
            }
            Optional.ofNullable(pair)
        }
    }

    private fun handleNotification(
        response: ChatMessageResponse,
        notificationOpponent: NotificationChatOpponent,
        isCanSendMessage: Boolean
    ): Completable {
        return Completable.fromAction {
            // Driver messages obey only the user's new-message preference. Other opponents notify
            // when response.id is positive or the shift has not started: id 0 during a shift is
            // silent, while id 0 before a shift is shown.
            val isHandleNotification = if (notificationOpponent is NotificationChatOpponent.Driver)
                isNotifyDriverIncomingMessage()
            else
                (response.id > 0) || !isStartShift

            if (isHandleNotification) {
                // The broadcast and the sound happen together. When the check fails neither
                // happens, but the message stays stored.
                sendBroadcastShowNotification(response.toNotificationChatMessage(
                    notificationOpponent,
                    isCanSendMessage))

                playIncomingMessageSound()
            }
        }
    }

    private fun isNotifyDriverIncomingMessage() = Preferences.isNotificationNewMessage()

    private fun sendBroadcastShowNotification(notificationChatMessage: NotificationChatMessage) {
        // setPackage limits delivery to receivers in this app.
        Intent(ChatNotificationReceiver.BROADCAST_CHAT_ACTION).let { intent ->
            intent.setPackage(context.packageName)
            // Receivers read the extra under this key.
            intent.putExtra(ChatNotificationReceiver.BROADCAST_CHAT_ARGUMENT, notificationChatMessage)

            // An ordered broadcast reaches receivers one at a time in priority order, so a
            // receiver can stop later ones from seeing the message.
            context.sendOrderedBroadcast(intent, null)
        }
    }

    private fun playIncomingMessageSound() {
        // Runs once per shown notification, so a burst of new messages plays the sound once each.
        SoundWrapper.getInstance().playEvent(SoundEvents.Message)
    }
}
