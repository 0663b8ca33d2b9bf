package ru.zenrenix.www.Storage.Accounts

import com.google.gson.JsonObject

/**
 * The driver's accounts; the main one holds the balance the taxi server reports.
 */
object AccountsStorage {
    class Account(val amount: Float)

    var mainAccount: Account? = null
        private set

    fun update(message: JsonObject) {
        // Null until a message with "balance" arrives; a message without it keeps the last
        // account.
        if (message.has("balance")) mainAccount = Account(message.get("balance").asFloat)
    }
}
