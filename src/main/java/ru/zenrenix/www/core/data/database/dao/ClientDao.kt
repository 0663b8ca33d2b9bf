/*
 * Finds a client row by name and server id, inserting it the first time it is seen, so chat
 * messages can point at one stored client.
 */
package ru.zenrenix.www.core.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import ru.zenrenix.www.core.data.database.entity.ClientEntity

@Dao
abstract class ClientDao {

    /**
     * Uses the same pair as the unique name and remoteId index on clients, so at most one row
     * matches.
     */
    @Query("SELECT * FROM clients WHERE name = :name AND remoteId = :remoteId LIMIT 1")
    protected abstract fun findClient(name: String, remoteId: Long): ClientEntity?

    @Insert
    protected abstract fun insertClient(client: ClientEntity): Long

    /**
     * The client with this name and server id, stored first if new.
     */
    @Transaction
    open fun getClientInstance(name: String, remoteId: Long): ClientEntity =
        findClient(name, remoteId)
            ?: ClientEntity(id = insertClient(ClientEntity(name = name, remoteId = remoteId)), name = name, remoteId = remoteId)
}
