/*
 * Inserts system messages only; each one gets a new local key, so repeats are all kept.
 */
package ru.zenrenix.www.core.data.database.dao.chat

import androidx.room.Dao
import androidx.room.Insert
import ru.zenrenix.www.core.data.database.entity.ChatSystemIncomingMessageEntity

@Dao
interface ChatSystemDao {

    @Insert
    fun insertIncomingMessage(message: ChatSystemIncomingMessageEntity)
}
