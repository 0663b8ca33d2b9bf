/*
 * Keeps the driver's rating in a singleton; update copies it from a driver JSON object and tells
 * the one registered listener.
 */
package ru.zenrenix.www.Storage.Priority

import com.google.gson.JsonObject
import ru.zenrenix.www.interfaces.UpdateValueListener

/**
 * The driver's rating from the taxi server; 0 means none.
 */
object PriorityStorage {
    var rating: Float = 0f
        private set
    private var updateRatingValueListener: UpdateValueListener? = null

    fun setUpdateRatingValueListener(listener: UpdateValueListener?) {
        updateRatingValueListener = listener
    }

    fun update(driver: JsonObject) {
        // With no rating field the old value stays and no one is notified.
        if (!driver.has("rating")) return
        rating = driver.get("rating").asFloat
        updateRatingValueListener?.update(rating)
    }
}
