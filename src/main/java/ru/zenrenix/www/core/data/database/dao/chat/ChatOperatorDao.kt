/*
 * Stores operator messages keyed by the server's message id; the lookup by that id finds one row
 * or none.
 */
package ru.zenrenix.www.core.data.database.dao.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ru.zenrenix.www.core.data.database.entity.ChatOperatorIncomingMessageEntity

@Dao
interface ChatOperatorDao {

    /**
     * Null when that server message was never stored.
     */
    @Query("SELECT * FROM chat_operator_incoming_messages WHERE remoteId = :remoteId")
    fun getIncomingMessage(remoteId: Long): ChatOperatorIncomingMessageEntity?

    @Insert
    fun insertIncomingMessage(message: ChatOperatorIncomingMessageEntity)
}
