package ru.zenrenix.www.core.data.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The people chat messages come from, found or created by what the server tells of them.
 */
@Entity(tableName = "operators", indices = [Index(value = ["name"], unique = true)])
data class OperatorEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val name: String)

@Entity(tableName = "drivers", indices = [Index(value = ["name"], unique = true)])
data class DriverEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val name: String)

/**
 * Unique on name and server id together, so one name with another id is a separate row.
 */
@Entity(tableName = "clients", indices = [Index(value = ["name", "remoteId"], unique = true)])
data class ClientEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0, val name: String, val remoteId: Long)
