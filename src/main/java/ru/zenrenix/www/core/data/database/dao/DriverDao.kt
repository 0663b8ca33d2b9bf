/*
 * Finds a driver row by name or inserts one, inside one transaction, so a driver's messages share
 * one stored id.
 */
package ru.zenrenix.www.core.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import ru.zenrenix.www.core.data.database.entity.DriverEntity

@Dao
abstract class DriverDao {

    /**
     * Name is unique in drivers, so this returns that row or null.
     */
    @Query("SELECT * FROM drivers WHERE name = :name LIMIT 1")
    protected abstract fun findDriver(name: String): DriverEntity?

    @Insert
    protected abstract fun insertDriver(driver: DriverEntity): Long

    /**
     * The driver with this name, stored first if new.
     */
    @Transaction
    open fun getDriverInstance(name: String): DriverEntity =
        findDriver(name) ?: DriverEntity(id = insertDriver(DriverEntity(name = name)), name = name)
}
