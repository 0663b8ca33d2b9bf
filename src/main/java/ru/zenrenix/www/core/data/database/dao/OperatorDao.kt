/*
 * Finds an operator row by name or inserts one, in a single transaction, giving operator messages
 * one stable local id.
 */
package ru.zenrenix.www.core.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import ru.zenrenix.www.core.data.database.entity.OperatorEntity

@Dao
abstract class OperatorDao {

    /**
     * The unique name index allows at most one match; null sends getOperatorInstance on to insert.
     */
    @Query("SELECT * FROM operators WHERE name = :name LIMIT 1")
    protected abstract fun findOperator(name: String): OperatorEntity?

    @Insert
    protected abstract fun insertOperator(operator: OperatorEntity): Long

    /**
     * The operator with this name, stored first if new.
     */
    @Transaction
    open fun getOperatorInstance(name: String): OperatorEntity =
        findOperator(name) ?: OperatorEntity(id = insertOperator(OperatorEntity(name = name)), name = name)
}
