/*
 * Shows shifts in a RecyclerView using the platform's two-line list row, and each tap hands the
 * bound shift to the onClick callback. The adapter keeps the caller's list itself, not a copy, so
 * clear empties that list too.
 */
package ru.zenrenix.www.Storage.Shift

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.zenrenix.www.utils.Utils

/**
 * The shift list: the name, and the cost of a shift that must be bought.
 */
class ShiftListAdapter(
    private val shifts: ArrayList<Shift>,
    private val onClick: (Shift) -> Unit
) : RecyclerView.Adapter<ShiftListAdapter.ShiftViewHolder>() {

    class ShiftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val cost: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ShiftViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: ShiftViewHolder, position: Int) {
        val shift = shifts[position]
        holder.name.text = shift.name
        // A shift that needs no purchase gets an empty cost line; setting it every time keeps a
        // recycled row from showing an old price.
        holder.cost.text = if (shift.isNeedBuy) Utils.amnt2Str(shift.cost) else ""
        holder.itemView.setOnClickListener { onClick(shift) }
    }

    override fun getItemCount() = shifts.size

    fun clear() {
        shifts.clear()
        notifyDataSetChanged()
    }
}
