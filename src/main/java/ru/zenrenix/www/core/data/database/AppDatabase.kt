/*
 * Declares the Room database for chat messages and for the operators, drivers and clients they
 * come from. Room generates the implementation, and each abstract method returns the DAO for one
 * group of tables. The schema is version 1 and is not exported. Changing any entity therefore
 * needs a version bump and a migration, or Room will refuse to open an existing file.
 */
package ru.zenrenix.www.core.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import ru.zenrenix.www.core.data.database.dao.ClientDao
import ru.zenrenix.www.core.data.database.dao.DriverDao
import ru.zenrenix.www.core.data.database.dao.OperatorDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatClientDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatDriverDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatOperatorDao
import ru.zenrenix.www.core.data.database.dao.chat.ChatSystemDao
import ru.zenrenix.www.core.data.database.entity.ChatClientIncomingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatClientOutComingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatDriverIncomingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatOperatorIncomingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ChatSystemIncomingMessageEntity
import ru.zenrenix.www.core.data.database.entity.ClientEntity
import ru.zenrenix.www.core.data.database.entity.DriverEntity
import ru.zenrenix.www.core.data.database.entity.OperatorEntity

/**
 * The app's chat store.
 */
@Database(
    entities = [
        OperatorEntity::class, DriverEntity::class, ClientEntity::class,
        ChatSystemIncomingMessageEntity::class, ChatOperatorIncomingMessageEntity::class,
        ChatDriverIncomingMessageEntity::class, ChatClientIncomingMessageEntity::class,
        ChatClientOutComingMessageEntity::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Abstract so Room can generate the subclass; instances come from Room.databaseBuilder, not from a
 * constructor.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun operatorDao(): OperatorDao
    abstract fun driverDao(): DriverDao
    abstract fun clientDao(): ClientDao
    abstract fun chatSystemDao(): ChatSystemDao
    abstract fun chatOperatorDao(): ChatOperatorDao
    abstract fun chatDriverDao(): ChatDriverDao
    abstract fun chatClientDao(): ChatClientDao

    companion object {
        /**
         * File name the DI module opens the database under.
         */
        const val NAME = "app.db"
    }
}
