/*
 * Shows a list of selectable users in a RecyclerView and reports taps to a listener. setItems
 * replaces the whole list and redraws every row. Each bind fills the name and the optional group
 * label, hides the divider under the last row, and registers the holder as click handler. The
 * handler looks the user up by the holder's current adapter position.
 */
package com.branetro.ui.userselection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import au.com.branetro.R

class UserAdapter(context: Context, private val listener: OnItemClickListener) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private var items: List<SelectableUser> = emptyList()

    fun setItems(items: List<SelectableUser>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun getItem(position: Int): SelectableUser {
        return items[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.list_item_owner, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])

        val divider: View = holder.itemView.findViewById(R.id.divider)
        // Only the last row hides its divider, and rows are recycled, so the else branch restores
        // visibility that an earlier bind may have cleared.
        if (position == items.size - 1) {
            divider.visibility = View.INVISIBLE
        } else {
            divider.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, item: SelectableUser, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        fun bind(user: SelectableUser) {
            val textView: TextView = itemView.findViewById(R.id.text)
            val groupTextView: TextView = itemView.findViewById(R.id.group)
            textView.text = user.displayName
            groupTextView.text = user.group
            // GONE rather than INVISIBLE, so rows without a group take no space for the label.
            groupTextView.visibility = if (user.group != null) View.VISIBLE else View.GONE
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is read when the tap happens, not captured at bind time, so it reflects
            // moves made since the bind.
            val user: SelectableUser = getItem(adapterPosition)
            listener.onItemClick(v, user, adapterPosition)
        }

    }
}
