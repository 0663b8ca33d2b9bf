package ru.zenrenix.www.Storage.Shift

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * A shift the driver may start; shiftID 0 cannot be started, -1 is the default shift.
 */
class Shift(json: JsonObject) {
    /**
     * Every key is required: a missing one makes get() return null and the constructor throw, so
     * one bad entry fails the whole list.
     */
    val shiftID: Int = json.get("id").asInt
    val name: String = json.get("name").asString
    val isNeedBuy: Boolean = json.get("needBuy").asBoolean
    val cost: Float = json.get("cost").asFloat
    val isWork: Boolean = json.get("work").asBoolean
}

/**
 * The shifts the server offers, in its order.
 */
class ShiftList(array: JsonArray) {
    /**
     * An element that is not an object throws from asJsonObject.
     */
    val shifts: ArrayList<Shift> = array.mapTo(ArrayList()) { Shift(it.asJsonObject) }

    fun size(): Int = shifts.size

    operator fun get(index: Int): Shift = shifts[index]
}
