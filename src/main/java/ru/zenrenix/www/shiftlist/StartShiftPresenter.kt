/*
 * Runs the shift-start flow between a view and ShiftManager. The constructor subscribes to Core's
 * shift list stream. attachView then stores the view, sets the try-to-start flag and asks Network
 * for the list, so each list that arrives reaches showList. A list of exactly one working or
 * default (-1) shift starts without asking, and any other list goes to the view. detach clears the
 * flag unless a shift is running, removes pending delayed starts and disposes the subscription.
 */
package ru.zenrenix.www.shiftlist

import android.os.Handler

import io.reactivex.disposables.CompositeDisposable

import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.Storage.Shift.ShiftList
import ru.zenrenix.www.Storage.Shift.ShiftManager

class StartShiftPresenter {
    private val sendStartShiftHandler = Handler()
    private var compositeDisposable = CompositeDisposable()
    private var shiftView: StartShiftContract? = null
    private var lastShiftId = 0
    private var lastNeedBuy = false

    fun attachView(view: StartShiftContract) {
        shiftView = view
        Core.setTryGetAndStartShift(true)
        Network.getInstance().sendShiftForSelect()
    }

    // A single working (or default) shift is started without asking the user
    private fun showList(shiftList: ShiftList) = if (shiftList.size() == 1 && (shiftList[0].isWork || shiftList[0].shiftID == -1)) {
        // An automatic start always passes needBuy false.
        if (ServerSettings.useFinishShiftWithoutCoords) {
            // With useFinishShiftWithoutCoords the start is delayed 3000 ms; detach removes the
            // posted runnable.
            sendStartShiftHandler.postDelayed({startShift(false, shiftList[0].shiftID)}, 3000)
        } else startShift(false, shiftList[0].shiftID)
    } else shiftView?.showList(shiftList)

    /**
     * Records the requested ID and buy flag, then either buys and starts or only starts through
     * ShiftManager.
     */
    fun startShift(needBuy: Boolean, shiftId: Int) {
        lastShiftId = shiftId
        lastNeedBuy = needBuy
        if (needBuy) ShiftManager.buyAndStartShift(shiftId)
        else ShiftManager.startShift(shiftId)
    }

    fun detach() {
        if (!ShiftManager.onShift) Core.setTryGetAndStartShift(false)
        sendStartShiftHandler.removeCallbacksAndMessages(null)
        compositeDisposable.clear()
    }

    init {
        compositeDisposable.add(Core.getShiftList().subscribe { showList(it) })
    }
}
