/*
 * Screen that lists the shifts the user can pick and confirms the choice before one starts. When
 * the view is created, the fragment makes a presenter, attaches itself to it, shows the main
 * account balance and opens a waiting dialog. The presenter later calls showList, which closes the
 * dialog and fills the RecyclerView, or shows a "no shift" message. Picking a shift asks for
 * confirmation, then hands the shift ID and buy flag to the presenter and waits again. The waiting
 * dialog sits in a companion field, so all instances share it, and onDetach cancels it and
 * detaches the presenter.
 */
package ru.zenrenix.www.shiftlist

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Accounts.AccountsStorage
import ru.zenrenix.www.Storage.Shift.Shift
import ru.zenrenix.www.Storage.Shift.ShiftList
import ru.zenrenix.www.Storage.Shift.ShiftListAdapter
import ru.zenrenix.www.ui.MainActivity
import ru.zenrenix.www.ui.fragments.CommonFragment
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Utils

class StartShiftFragment : CommonFragment(), View.OnClickListener, StartShiftContract {
    var adapter: ShiftListAdapter? = null
    var presenterStart: StartShiftPresenter? = null
    /**
     * Both colours are read from the application context when the fragment is constructed, so they
     * are ready before it is attached.
     */
    private val colorGreen: Int = ContextCompat.getColor(Core.getApplication(), R.color.green_button)
    private val colorRed: Int = ContextCompat.getColor(Core.getApplication(), R.color.red)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shift_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenterStart = StartShiftPresenter().also { it.attachView(this) }
        requireView().findViewById<AppCompatImageView>(R.id.imageViewBack).setOnClickListener(this)
        val textSelected = requireView().findViewById<TextView>(R.id.textTop)
        textSelected.text = Core.getString(R.string.s_selected_shift)
        val account = AccountsStorage.mainAccount
        if (account != null) {
            requireView().findViewById<TextView>(R.id.textTopInfo).text = Utils.amnt2Str(account.amount.toFloat())
            // A balance of 0 or more is green and a negative one is red; for example, -5 shows
            // red.
            requireView().findViewById<TextView>(R.id.textTopInfo).setTextColor(if (account.amount >= 0) colorGreen else colorRed)
        } else {
            // With no main account, the balance field is hidden rather than left blank.
            requireView().findViewById<TextView>(R.id.textTopInfo).visibility = View.GONE
        }
        // This dialog stays open until showList, update or onDetach cancels it.
        showWaiting()
    }

    override fun showList(list: ShiftList?) {
        waitingStartShiftDialog?.cancel()
        // A null or empty list only shows a message and leaves the RecyclerView as it was.
        if (list == null || list.size() == 0) {
            Core.showMessage(R.string.s_not_shift)
        } else if (view != null) {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewShifts)?.also { view ->
                view.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
                adapter = ShiftListAdapter(list.shifts) { shiftItemClicked(it) }
                view.adapter = adapter
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.imageViewBack) {
            (requireActivity() as MainActivity).home()
        }
    }

    private fun shiftItemClicked(shift: Shift) {
        // A shift with ID 0 is ignored, so clicking it does nothing.
        if (shift.shiftID == 0) return
        val shiftName = "\"${shift.name}\""
        // The buy wording is used only when buying is needed and the cost is non-zero; a free
        // shift that needs buying gets the plain text, but isNeedBuy is still passed to
        // startShift.
        val message: String = if (shift.isNeedBuy && shift.cost != 0f) {
            Core.getString(R.string.s_confirm_buy_and_selected_shift, shiftName)
        } else {
            Core.getString(R.string.s_confirm_selected_shift, shiftName)
        }
        DialogMsg(context).showMessageWithOkAndCancel(R.string.s_confirm_selected, message) { result ->
            if (result) {
                presenterStart?.startShift(shift.isNeedBuy, shift.shiftID)
                showWaiting()
                view?.findViewById<RecyclerView>(R.id.recyclerViewShifts)?.also {
                    (it.adapter as? ShiftListAdapter)?.clear()
                }
            } else super.backKeyDown()
        }
    }

    /**
     * An update from outside only closes the waiting dialog.
     */
    override fun update() {
        waitingStartShiftDialog?.cancel()
    }

    /**
     * After this, the presenter's pending delayed start and list subscription no longer reach this
     * fragment.
     */
    override fun onDetach() {
        super.onDetach()
        cancelWaitingShiftDialog()
        presenterStart?.detach()
    }

    private fun cancelWaitingShiftDialog() {
        waitingStartShiftDialog?.cancel()
        waitingStartShiftDialog = null
    }

    private fun showWaiting() {
        if (context != null) {
            // Without a context, no dialog is made and the shared field keeps its previous dialog.
            waitingStartShiftDialog = ProgressDialog(context).apply {
                setMessage(Core.getString(R.string.waitMessage))
                show()
            }
        }
    }

    companion object {
        var waitingStartShiftDialog: ProgressDialog? = null
        const val TAG_SELECT_SHIFT = "TAG_SELECT_SHIFT"
    }
}
