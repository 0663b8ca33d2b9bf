package ru.zenrenix.www.core.data.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Chat messages of the logged-in driver ([userId]); [remoteId] is the server's message id.
 * System messages are kept as they come, so they get an own key.
 */
@Entity(tableName = "chat_system_incoming_messages")
data class ChatSystemIncomingMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val remoteId: Long,
    val userId: Int,
    val text: String
)

/**
 * The server id is the key. Room's default insert aborts with a constraint error on an id already
 * stored, so an id must be checked before it goes in again.
 */
@Entity(tableName = "chat_operator_incoming_messages")
data class ChatOperatorIncomingMessageEntity(
    @PrimaryKey val remoteId: Long,
    val userId: Int,
    val operatorId: Long,
    val text: String
)

/**
 * Keyed by server id as well, so a second insert of one id fails.
 */
@Entity(tableName = "chat_driver_incoming_messages")
data class ChatDriverIncomingMessageEntity(
    @PrimaryKey val remoteId: Long,
    val userId: Int,
    val driverId: Long,
    val text: String
)

/**
 * Client messages belong to an order; the same server id may come once in each direction.
 */
@Entity(tableName = "chat_client_incoming_messages", indices = [Index("remoteId")])
data class ChatClientIncomingMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val remoteId: Long,
    val userId: Int,
    val clientId: Long,
    val orderId: Long,
    val text: String
)

/**
 * remoteId is indexed for the IN lookups but not unique; keeping it unique falls to the callers.
 */
@Entity(tableName = "chat_client_outcoming_messages", indices = [Index("remoteId")])
data class ChatClientOutComingMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val remoteId: Long,
    val userId: Int,
    val clientId: Long,
    val orderId: Long,
    val text: String
)
