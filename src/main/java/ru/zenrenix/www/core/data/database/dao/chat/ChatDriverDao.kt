/*
 * Stores messages from other drivers, keyed by the server's message id.
 */
package ru.zenrenix.www.core.data.database.dao.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.zenrenix.www.core.data.database.entity.ChatDriverIncomingMessageEntity

@Dao
interface ChatDriverDao {

    /**
     * remoteId is the primary key, so this finds at most one row.
     */
    @Query("SELECT * FROM chat_driver_incoming_messages WHERE remoteId = :remoteId")
    fun getIncomingMessage(remoteId: Long): ChatDriverIncomingMessageEntity?

    @Insert
    fun insertIncomingMessage(message: ChatDriverIncomingMessageEntity)
}
