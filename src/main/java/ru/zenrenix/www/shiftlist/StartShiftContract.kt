/*
 * Lets the shift-start presenter hand a received shift list to its view.
 */
package ru.zenrenix.www.shiftlist

import ru.zenrenix.www.Storage.Shift.ShiftList

interface StartShiftContract {
    fun showList(list: ShiftList?)
}
