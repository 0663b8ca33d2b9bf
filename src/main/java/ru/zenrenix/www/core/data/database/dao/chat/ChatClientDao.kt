/*
 * Reads and writes an order's client chat in both directions; lookups by server id let callers
 * keep only the messages not yet stored before they insert.
 */
package ru.zenrenix.www.core.data.database.dao.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.zenrenix.www.core.data.database.entity.ChatClientIncomingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatClientOutComingMessageEntity

@Dao
interface ChatClientDao {

    /**
     * Matches on remoteId alone, across every driver and order; remoteId is indexed here but not
     * unique.
     */
    @Query("SELECT * FROM chat_client_incoming_messages WHERE remoteId = :remoteId LIMIT 1")
    fun getIncomingMessage(remoteId: Long): ChatClientIncomingMessageEntity?

    @Insert
    fun insertIncomingMessage(message: ChatClientIncomingMessageEntity)

    /**
     * Those of [ids] already stored for this driver, client and order.
     */
    @Query(
        "SELECT * FROM chat_client_incoming_messages WHERE userId = :userId AND clientId = :clientId " +
            "AND orderId = :orderId AND remoteId IN (:ids)"
    )
    fun getIncomingMessages(userId: Int, clientId: Long, orderId: Long, ids: List<Long>): List<ChatClientIncomingMessageEntity>

    /**
     * Same filter as the incoming lookup, applied to the driver's own sent messages.
     */
    @Query(
        "SELECT * FROM chat_client_outcoming_messages WHERE userId = :userId AND clientId = :clientId " +
            "AND orderId = :orderId AND remoteId IN (:ids)"
    )
    fun getOutComingMessages(userId: Int, clientId: Long, orderId: Long, ids: List<Long>): List<ChatClientOutComingMessageEntity>

    /**
     * Plain inserts with generated keys: a message inserted twice is stored twice, so filter it
     * against the lookups first.
     */
    @Insert
    fun insertIncomingMessages(messages: List<ChatClientIncomingMessageEntity>)

    @Insert
    fun insertOutComingMessages(messages: List<ChatClientOutComingMessageEntity>)
}
