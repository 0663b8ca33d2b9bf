/*
 * A RecyclerView adapter for the saved bank cards. The whole list is swapped through
 * setBankCardList, which rebinds every row. Each row's delete control hands its card to
 * onDeleteClick, and the adapter itself never removes anything.
 */
package ru.zenrenix.www.Storage.Accounts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.BankCard.BankCard

/**
 * The saved bank cards, each with a delete control that calls back with its card.
 */
class BankCardAdapter(private val onDeleteClick: (BankCard) -> Unit) :
    RecyclerView.Adapter<BankCardAdapter.BankCardViewHolder>() {

    /**
     * Null until the first setBankCardList. getItemCount then returns 0, so onBindViewHolder never
     * reads it while it is null.
     */
    var bankCardList: List<BankCard>? = null
        private set

    fun setBankCardList(list: List<BankCard>) {
        // The list is kept by reference, not copied here.
        bankCardList = list
        notifyDataSetChanged()
    }

    class BankCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.textCardNumber)
        val delete: View = view.findViewById(R.id.buttonDeleteCard)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BankCardViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.bank_card_item, parent, false)
    )

    override fun onBindViewHolder(holder: BankCardViewHolder, position: Int) {
        val bankCard = bankCardList!![position]
        holder.number.text = bankCard.number
        // The click handler captures the card bound at this moment, and rebinding the holder
        // replaces it.
        holder.delete.setOnClickListener { onDeleteClick(bankCard) }
    }

    override fun getItemCount() = bankCardList?.size ?: 0
}
