/*
 * Shows the authorized user's saved bank cards and lets the user delete one or ask to add a new
 * one. onCreate fills the adapter from BankCardStorage's cached list and subscribes to its
 * deleted-cards subject. It then clears the storage's last error, asks the storage to reload the
 * cards, and renders once. Later renders come from update, which is called by the subject and by
 * the storage while this activity is its listener, between onResume and onPause. update chooses
 * between a status text and the card list, and needGetBankCards forces the status text on the
 * first render even when a cached list exists.
 */
package ru.zenrenix.www.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Accounts.BankCardAdapter
import ru.zenrenix.www.Storage.BankCard.BankCard
import ru.zenrenix.www.Storage.BankCard.BankCardStorage
import ru.zenrenix.www.interfaces.UpdateListener
import ru.zenrenix.www.utils.DialogMsg

class BankCardAct : AppCompatActivity(), View.OnClickListener, UpdateListener {

    lateinit var bankCardsAdapter: BankCardAdapter

    /**
     * This is set in onCreate and cleared by the first update. As a result, the first render shows
     * the status text instead of the cached list, and the next update shows the list if it is
     * non-empty.
     */
    private var needGetBankCards: Boolean = false
    private var bankCardsObserver: Disposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.hide()
        setContentView(R.layout.bank_card)

        // The delete callback is passed as a function reference so each card row can report which
        // card was tapped.
        bankCardsAdapter = BankCardAdapter(::bankCardDeleteClicked)
        bankCardsAdapter.setBankCardList(BankCardStorage.getInstance().getAuthBankCardList())

        val addCardButton: AppCompatButton = findViewById(R.id.addBankCardButton)
        addCardButton.setOnClickListener {
            // No card is added here. The flag is left on the storage and the activity closes, so
            // code outside this activity can act on it.
            BankCardStorage.needAddCard = true
            finish()
        }

        // Subscribed for the life of the activity and disposed in onDestroy; update() touches
        // views, so results are delivered on the main thread.
        bankCardsObserver = BankCardStorage.deletedBankCardsSubject
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { update() }

        findViewById<RecyclerView>(R.id.recyclerViewBankCards).apply {
            layoutManager = LinearLayoutManager(this@BankCardAct, RecyclerView.VERTICAL, false)
        }
        findViewById<RecyclerView>(R.id.recyclerViewBankCards).adapter = bankCardsAdapter

        // The button shows only when online top-up is allowed, authentication succeeded and the
        // storage allows another card. If any of these is false, the button is GONE.
        val needShowAddButton =
                Core.isCanPutBalanceOnline() && Core.getSuccessAuth() && BankCardStorage.getInstance().isCanAddCard()
        findViewById<AppCompatButton>(R.id.addBankCardButton).visibility =
                if (needShowAddButton) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.imageViewBack).setOnClickListener(this)

        needGetBankCards = true
        // Clearing the error before the request keeps an error from an earlier load from showing
        // up as this load's status text.
        BankCardStorage.getInstance().resetLastError()
        BankCardStorage.getInstance().requestBankCards()
        update()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while the activity is resumed, so storage callbacks that
        // arrive while it is paused do not reach update. The subject subscription still calls
        // update in that state.
        BankCardStorage.getInstance().setBankCardListener(this)
    }

    override fun onPause() {
        super.onPause()
        BankCardStorage.getInstance().setBankCardListener(null)
    }

    override fun onDestroy() {
        // Disposing ends the subscription, so the subject stops calling update once the activity
        // is destroyed.
        bankCardsObserver?.dispose()
        super.onDestroy()
    }

    private fun bankCardDeleteClicked(bankCard: BankCard) {
        // Nothing changes until the user answers. The confirm or cancel choice is handled by the
        // listener built for this specific card.
        val dialog = DialogMsg(this)
        dialog.showMessageWithOkAndCancel(R.string.s_delete_my_bank_card, "", R.string.btn_del, R.string.s_cancel,
                DeleteBankCardListener(bankCard))
    }

    override fun onClick(v: View) {
        when (v.id) {
            ru.taxi.id358.R.id.imageViewBack -> {
                finish()
            }
        }
    }

    /**
     * The list is reloaded from storage on every call. When the list is empty, or on the first
     * call after onCreate, the status text replaces the list. For example, three cached cards at
     * onCreate still give the status text first, and the next call with three cards shows the
     * list.
     */
    override fun update() {
        bankCardsAdapter.setBankCardList(BankCardStorage.getInstance().getAuthBankCardList())
        if (bankCardsAdapter.bankCardList!!.size == 0 || needGetBankCards) {
            findViewById<TextView>(R.id.textWaiting).apply {
                visibility = View.VISIBLE
                // A payment system error and an empty list have their own texts; any other value
                // shows the waiting message.
                text = when (BankCardStorage.getInstance().getLastError()) {
                    BankCardStorage.ERROR_PAY_SYSTEM -> {
                        Core.getString(R.string.s_pay_system_error)
                    }
                    BankCardStorage.ERROR_EMPTY_LIST -> {
                        Core.getString(R.string.s_bank_cards_list_empty)
                    }
                    else -> Core.getString(R.string.waitMessage)
                }
            }
            findViewById<RecyclerView>(R.id.recyclerViewBankCards).visibility = View.GONE
            // Clearing the flag here means only the first render is forced into the status branch.
            needGetBankCards = false
        } else {
            findViewById<TextView>(R.id.textWaiting).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerViewBankCards).apply {
                visibility = View.VISIBLE
                // The adapter already holds the list set at the top of update, so this call only
                // redraws the rows.
                adapter?.notifyDataSetChanged()
            }
        }
    }

    companion object {
        @JvmStatic
        fun show(context:Context):Boolean{
            // Returns false instead of throwing when the activity cannot be started, so callers
            // can check whether it opened.
            return try {
                context.startActivity(Intent(context, BankCardAct::class.java))
                true
            } catch (ex: ActivityNotFoundException) {
                false
            }
        }
    }
}
